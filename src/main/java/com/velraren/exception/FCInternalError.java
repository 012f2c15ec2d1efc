package com.velraren.exception;

/** @brief generic internal error exception class thrown by the FC runtime
 *  when something breaks that should not do.
 */
public class FCInternalError extends FCException
{
	/**
	 * Serialized form version; keep it stable across compatible changes.
	 */
	private static final long serialVersionUID = -555312868999583343L;

	public FCInternalError()
	{
		// Overrides the base default so getCode() reports an internal error.
		_code = FCExceptionCodes._INTERNAL_ERROR;
	}

	public FCInternalError(String string)
	{
		super(string);
		_code = FCExceptionCodes._INTERNAL_ERROR;
	}
}
