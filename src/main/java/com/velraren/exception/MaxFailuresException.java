package com.velraren.exception;

/** @brief Exception thrown when a context has exceeded the maximum number of
 *  failures.
 */
public class MaxFailuresException extends FCException
{
    /**
     * Serialized form version; keep it stable across compatible changes.
     */
    private static final long serialVersionUID = -9201687039263072547L;

    public MaxFailuresException()
    {
        // raiseRemoteException never produces this type; only direct construction sets
        // _MAX_FAILURES.
        _code = FCExceptionCodes._MAX_FAILURES;
    }

    public MaxFailuresException(String string)
    {
        super(string);
        _code = FCExceptionCodes._MAX_FAILURES;
    }
}
