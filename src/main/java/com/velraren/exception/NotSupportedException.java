package com.velraren.exception;

/** @brief Exception indicating operation or request will not ever be supported.
 */
public class NotSupportedException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -677037713676356280L;

	public NotSupportedException()
	{
		// Overrides the base default so getCode() reports an unsupported request.
		_code = FCExceptionCodes._NOT_SUPPORTED;
	}

	public NotSupportedException(String string)
	{
		super(string);
		_code = FCExceptionCodes._NOT_SUPPORTED;
	}

}
