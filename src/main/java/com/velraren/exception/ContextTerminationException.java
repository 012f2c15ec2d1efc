package com.velraren.exception;

/** @brief Exception indicating that execution of a context should be stopped.
 */
public class ContextTerminationException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -2464616227601544516L;

	public ContextTerminationException()
	{
		// Both constructors set the same code so callers can branch on getCode().
		_code = FCExceptionCodes._CONTEXT_TERMINATION;
	}

	public ContextTerminationException(String string)
	{
		super(string);
		_code = FCExceptionCodes._CONTEXT_TERMINATION;
	}
}
