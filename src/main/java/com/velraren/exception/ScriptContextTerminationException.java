package com.velraren.exception;

/** @brief Exception thrown by context machinery when action needed to terminate
 *  processing of an execution context.
 */
public class ScriptContextTerminationException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = 6853439677168839830L;

	public ScriptContextTerminationException()
	{
		// This code differs from _CONTEXT_TERMINATION, and raiseRemoteException never produces
		// this type.
		_code = FCExceptionCodes._SCRIPT_CONTEXT_TERMINATION;
	}

	public ScriptContextTerminationException(String string)
	{
		super(string);
		_code = FCExceptionCodes._SCRIPT_CONTEXT_TERMINATION;
	}
}
