package com.velraren.exception;

/** @brief Exception thrown by component to indicate that a transient
 * 	communications link has been closed either by the remote party, or
 *  by the local component.
 */
public class DisconnectionException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -7664844502637299254L;

	public DisconnectionException()
	{
		// Both constructors must set this code, or getCode() falls back to the base default.
		_code = FCExceptionCodes._DISCONNECTION;
	}

	public DisconnectionException(String string)
	{
		super(string);
		_code = FCExceptionCodes._DISCONNECTION;
	}
}
