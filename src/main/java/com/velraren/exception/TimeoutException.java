package com.velraren.exception;

/** @brief Exception thrown by the component when they exceed a predefined time
 *  limit for example blocking communications activity.
 */
public class TimeoutException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = 871814931659329385L;

	public TimeoutException()
	{
		// Overrides the base default so getCode() reports a timeout.
		_code = FCExceptionCodes._TIMEOUT;
	}

	public TimeoutException(String string)
	{
		super(string);
		_code = FCExceptionCodes._TIMEOUT;
	}
}
