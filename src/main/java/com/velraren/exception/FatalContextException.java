/*
 * Checked FCException whose getCode returns the context termination code, shared with
 * ContextTerminationException, so codes alone cannot tell them apart.
 */
package com.velraren.exception;

public class FatalContextException extends FCException
{
    public FatalContextException()
    {
        _code = FCExceptionCodes._CONTEXT_TERMINATION;
    }

    public FatalContextException(String string)
    {
        super(string);
        _code = FCExceptionCodes._CONTEXT_TERMINATION;
    }

    private static final long serialVersionUID = 3750562692142273043L;
}
