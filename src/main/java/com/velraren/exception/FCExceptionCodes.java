package com.velraren.exception;

/** @brief Exception and error codes which are used to carry information
 *  about the cause of an exception, for example a fatal or non fatal virtual
 *  user error or a comms failure. It is intended that the codes are mapped
 *  to the underlying exception types being used by the system employing
 *  the API.
 */
public interface FCExceptionCodes // Error codes for messages
{
	/**
	 * Native code passes these integers to raiseRemoteException, so existing values must not be
	 * renumbered.
	 */
	public static final int _ASSERT       		    = 0;
	public static final int _BAD_VALUE        	    = 1;
	public static final int _CONTEXT_TERMINATION    = 2;
	/**
	 * The nested message carries the class and method details, not the code.
	 */
	public static final int _CPP                    = 3;       	// generic CPP error code, nested message carries class / method info
	public static final int _DATA_FORMAT            = 4;
	public static final int _DISCONNECTION          = 5;
	/**
	 * Default value held by the FCException base class.
	 */
	public static final int _FCEXCEPTION            = 6;
	public static final int _EXTERNAL_DATA          = 7;
	public static final int _FATAL_COMMUNICATIONS   = 8;
	public static final int _FATAL_VIRTUAL_USER     = 9;
	public static final int _FATAL_LOGGING          = 10;
	public static final int _FILE_OPEN				= 11;
	public static final int _HTTP                   = 12;
	public static final int _INTERNAL_ERROR         = 13;
	public static final int _NO_SUCH_VALUE          = 14;
	public static final int _NOT_ALLOWED			= 15;
	public static final int _NOT_IMPLEMENTED        = 16;
	public static final int _NOT_SUPPORTED          = 17;
	public static final int _TIMEOUT                = 18;
	public static final int _JAVA                   = 19; 		// for exceptions generated in non-CPP related parts of the Java API
	public static final int _SCRIPT_CONTEXT_TERMINATION = 20;	// exception code thrown by script context
	public static final int _REMOTE 				= 21;		// indicates that a remote error has been thrown
	/**
	 * Unlike its neighbours this name has no leading underscore; refer to it exactly as spelled.
	 */
	public static final int COMMS_PROTOCOL          = 22;		// for exceptions indicating comms problem
	/**
	 * Codes 20 to 23 have no case in raiseRemoteException and reach its default branch.
	 */
	public static final int _MAX_FAILURES			= 23;	    // maximum number of failures exceeded
	/**
	 * Must equal the highest code defined above; raise it whenever a code is added.
	 */
	public static final int MAXCODE                 = 23;		// update this to highest number if adding codes;
}
