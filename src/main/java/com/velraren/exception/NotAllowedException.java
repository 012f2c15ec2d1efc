package com.velraren.exception;

/** \brief Exception indicating operation which user should not be able to
 *  carry out has been invoked.
 */
public class NotAllowedException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -4248744862333289174L;

	public NotAllowedException()
	{
		// Overrides the base default so getCode() reports a disallowed operation.
		_code = FCExceptionCodes._NOT_ALLOWED;
	}

	public NotAllowedException(String string)
	{
		super(string);
		_code = FCExceptionCodes._NOT_ALLOWED;
	}

}
