package com.velraren.exception;

/** @brief Exception generated when a value gleaned from an external source
 *  cannot be accepted into component because it does not fit within the
 *  proscribed range. Carries the data format code.
 */
public class ExternalDataException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -5769568284071321874L;

	public ExternalDataException()
	{
		// getCode() returns _DATA_FORMAT here, the same value DataFormatException reports.
		_code = FCExceptionCodes._DATA_FORMAT;
	}

	public ExternalDataException(String string)
	{
		super(string);
		_code = FCExceptionCodes._DATA_FORMAT;
	}
}
