package com.velraren.exception;

/** @brief Exception thrown when a value gleaned from an external source does
 *  not meet expectations. This can include values that do not fit within the
 *  proscribed range, or meet other criteria preset by the code.
 */
public class BadValueException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -5046917808532070902L;

	public BadValueException()
	{
		// Overrides the base default so getCode() identifies a bad value.
		_code = FCExceptionCodes._BAD_VALUE;
	}

	public BadValueException(String string)
	{
		super(string);
		_code = FCExceptionCodes._BAD_VALUE;
	}
}
