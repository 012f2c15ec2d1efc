/*
 * Plain checked exception outside FCException, so it carries no error code.
 */
package com.velraren.exception;

public class InternalError extends Exception
{
	public InternalError()
	{
	}

	public InternalError(String msg)
	{
		super(msg);
	}

	private static final long serialVersionUID = 4509328546176479037L;
}
