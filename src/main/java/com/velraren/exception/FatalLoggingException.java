/*
 * Checked FCException whose getCode returns the fatal logging code; both constructors set it,
 * replacing the base default code.
 */
package com.velraren.exception;

public class FatalLoggingException extends FCException
{
    public FatalLoggingException()
    {
        _code = FCExceptionCodes._FATAL_LOGGING;
    }

    public FatalLoggingException(String string)
    {
        super(string);
        _code = FCExceptionCodes._FATAL_LOGGING;
    }

    private static final long serialVersionUID = -167759276427203709L;
}
