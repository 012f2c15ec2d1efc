package com.velraren.exception;

/** @brief Exception thrown by component in the event of fatal communications
 *  failure.
 */
public class FatalCommunicationException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = 379350472799212691L;

	public FatalCommunicationException()
	{
		// Both constructors set this code so callers can branch on getCode().
		_code = FCExceptionCodes._FATAL_COMMUNICATIONS;
	}

	public FatalCommunicationException(String string)
	{
		super(string);
		_code = FCExceptionCodes._FATAL_COMMUNICATIONS;
	}
}
