package com.velraren.exception;

/** @brief Exception class raised when a requested file could not be opened.
 */
public class FileOpenException extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = 6754280914194272187L;

	public FileOpenException()
	{
		// Overrides the base default so getCode() reports a file open failure.
		_code = FCExceptionCodes._FILE_OPEN;
	}

	public FileOpenException(String string)
	{
		super(string);
		_code = FCExceptionCodes._FILE_OPEN;
	}
}
