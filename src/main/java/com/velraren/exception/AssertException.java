package com.velraren.exception;

/** @brief Thrown when a sanity check fails.
 */
public class AssertException extends FCException
{
	/**
	 * Serialized form version; change it only when the fields that get serialized change.
	 */
	private static final long serialVersionUID = 410661184711677343L;

	public AssertException()
	{
		// Each constructor must set the code, because the base default would otherwise report
		// _FCEXCEPTION.
		_code = FCExceptionCodes._ASSERT;
	}

	public AssertException(String string)
	{
		super(string);
		_code = FCExceptionCodes._ASSERT;
	}
}
