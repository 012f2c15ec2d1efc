package com.velraren.exception;

/** @brief Exception thrown by component to indicate that data does not have
 *  the expected format.
 */
public class DataFormatException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -7350389612495498382L;

	public DataFormatException()
	{
		// Overrides the base default so getCode() identifies malformed data.
		_code = FCExceptionCodes._DATA_FORMAT;
	}

	public DataFormatException(String string)
	{
		super(string);
		_code = FCExceptionCodes._DATA_FORMAT;
	}
}
