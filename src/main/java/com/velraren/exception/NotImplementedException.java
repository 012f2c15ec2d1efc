package com.velraren.exception;

/** @brief Exception for use when something has not yet been implemented.
 */
public class NotImplementedException extends FCException
{

	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = 8103078567532519890L;

	public NotImplementedException()
	{
		// Overrides the base default so getCode() reports an unimplemented feature.
		_code = FCExceptionCodes._NOT_IMPLEMENTED;
	}

	public NotImplementedException(String string)
	{
		super(string);
		_code = FCExceptionCodes._NOT_IMPLEMENTED;
	}

}
