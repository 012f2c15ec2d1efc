package com.valvatix.injector;

/**
 * Represents a pair of values that denotes information about a VU Listener process.
 * Namely the session and the port it is bound to.  
 */
public class SessionPort {
    /**
     * Both values are set only in the constructor.
     */
    private int _sessionID;
    private int _port;

    public SessionPort(int sessionID, int port) {
        _sessionID = sessionID;
        _port = port;
    }

    public int getSessionID() {
        return _sessionID;
    }

    public int getPort() {
        return _port;
    }
}
