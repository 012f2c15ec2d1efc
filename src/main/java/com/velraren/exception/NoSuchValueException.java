package com.velraren.exception;

/** @brief Exception class thrown when a request is made for a value which is
 *  not present.
 */
public class NoSuchValueException extends FCException
{

	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -7386170281157545563L;

	public NoSuchValueException()
	{
		// Overrides the base default so getCode() reports a missing value.
		_code = FCExceptionCodes._NO_SUCH_VALUE;
	}

	public NoSuchValueException(String string)
	{
		super(string);
		_code = FCExceptionCodes._NO_SUCH_VALUE;
	}

}
