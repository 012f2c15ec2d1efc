package com.velraren.exception;

/** @brief Base exception class of all other exceptions thrown by
 *  components. It is used as a replacement for the standard Exception
 *  class in which the exception code may be expressed.
 */
public class FCException extends Exception
{
	/**
	 * Subclasses overwrite _code in their constructors after this one runs.
	 */
	public FCException()
	{
	}

	public FCException(String string)
	{
		super(string);
	}

	/**
	 * Returns one of the FCExceptionCodes values, as set by the concrete subclass.
	 */
	public int getCode()
	{
		return _code;
	}

	private static final long serialVersionUID = 7526472295622776147L;
	/**
	 * Default for a plain FCException; every subclass shown replaces it.
	 */
	protected int _code = FCExceptionCodes._FCEXCEPTION;
}
