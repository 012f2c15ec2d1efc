package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.velraren.exception.NoSuchValueException;
import com.valvatix.messaging.SharedData;
import com.valvatix.messaging.SharedDataImpl;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
    Class to read the VU listener ports from the shared data server
    - reads the port map from the shared data server
    - makes information available to inject program
    - run in a thread and polls for changes
*/
public class VUListenerPorts implements Runnable
{
    private static final Logger logger           = LogManager.getLogger(VUListenerPorts.class);

    private static final int    DEFAULT_NUM_SESSIONS           = 500;
    private static final int    DEFAULT_PORT_MAP_READ_INTERVAL = 5;

    // members
    private volatile boolean _running;
    private String  _lastErrorMessage;
    private SharedData _sd;
    private boolean  _suspendUpdate;
    private int      _portMapReadIntervalSecs;
    private int      _maxSessionID;
    private int      _availableSessions;

    private HashMap<Integer,Integer> _sessionPortMap = new HashMap<Integer,Integer>();

    public VUListenerPorts() throws BadValueException
    {
        // init members
        _running = true;

        // single connection for shared data access
        SharedDataImpl.setMaxConnections(1);
    }

    /**
     * The loop notices the flag only after its current sleep ends.
     */
    public void signalStop() throws InterruptedException
    {
        _running = false;
    }

    // main loop
    @Override
    public void run()
    {
        while (_running)
        {
            // Retries every 10 seconds until connected. An interrupt only ends the current sleep
            // early.
            while (!openSDS()) {
                logger.error(_lastErrorMessage);
                logger.info("Retrying in 10 seconds");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    // no-op
                }
            }

            while (_running)
            {
                // suspendUpdate skips exactly one poll, then polling resumes.
                if (_suspendUpdate) {
                    _suspendUpdate = false;
                } else {
                    updateVUListeners();
                }

                try
                {
                    // Converts seconds to milliseconds, so 5 becomes 5000.
                    Thread.sleep(_portMapReadIntervalSecs * 1000);
                }
                catch (InterruptedException ex)
                {
                    // no-op
                }
            }
        }
    }

    // Open connection to the shared data server
    private boolean openSDS()
    {
        String host = "127.0.0.1";
        int port = 5099;
        _portMapReadIntervalSecs = DEFAULT_PORT_MAP_READ_INTERVAL;

        String sdServer = System.getenv("SDSERVER");
        if (sdServer != null) {
            String[] tokens = sdServer.split(":");
            if (tokens.length == 1) {
                host = tokens[0];
            } else if (tokens.length == 2) {
                host = tokens[0];
                port = Integer.parseInt(tokens[1]);
            }
        }

        _sd = new SharedDataImpl(host, port);
        try {
            try {
                // If the server has no interval, the default of 5 seconds set above is kept.
                _portMapReadIntervalSecs = _sd.getInt("PortMapReadInterval", 0);
            } catch (NoSuchValueException ex) {
                // no-op
            }
        } catch (Exception ex) {
            logger.error("Failed to connect to the shared data server", ex);
            _lastErrorMessage = String.format("Failed to connect to the shared data server: %s", ex.getLocalizedMessage());
            return false;
        }
        logger.info(String.format("Connected to the shared data server on %s:%d", host, port));
        return true;
    }

    private void updateVUListeners()
    {
        int maxSessionID = getMaxSessionID();
        if (maxSessionID < 0) {
            return;
        }
        int availableSessions = 0;
        // Scans 10 IDs past the recorded maximum so listeners registered above it are still found.
        // For example, a maximum of 500 scans IDs 0 to 509.
        for (int i = 0; i < maxSessionID + 10; i++)
        {
            try
            {
                // Each session ID is a key holding its port as text. A negative value means the
                // session is in use, so only positive ports count as available. Missing or
                // non-numeric keys throw and are skipped.
                // Read and stored under the map lock, so a session taken meanwhile is not put back.
                synchronized(_sessionPortMap)
                {
                    int port = Integer.parseInt(_sd.get(Integer.toString(i), 0));
                    if (port > 0)
                    {
                        _sessionPortMap.put(i, port);
                        availableSessions++;
                    }
                }
                // Raises the maximum to the highest ID that held a parseable value, even one in
                // use.
                maxSessionID = Math.max(i, maxSessionID);
            }
            catch (Exception ex)
            {
                // no-op
            }
        }

        try
        {
            // Writes only when the value changed, to avoid a server write on every poll.
            if (maxSessionID != _maxSessionID)
            {
                _sd.set("maxSessionID", Integer.toString(maxSessionID));
            }
            // The count is cached so an unchanged total is not rewritten.
            if (availableSessions != _availableSessions)
            {
                _availableSessions = availableSessions;
                // report number of VU listeners
                _sd.set("availableSessions", Integer.toString(_availableSessions));
            }
        }
        catch (Exception ex)
        {
            logger.error("Failed to write to the shared data server", ex);
            _lastErrorMessage = String.format("Failed to write to the shared data server: %s", ex.getLocalizedMessage());
        }
    }

    private int getMaxSessionID()
    {
        try {
            // If the key is absent, NoSuchValueException falls back to DEFAULT_NUM_SESSIONS (500).
            _maxSessionID = _sd.getInt("maxSessionID", 1000);
        } catch (NoSuchValueException ex) {
            _maxSessionID = DEFAULT_NUM_SESSIONS;
        } catch (Exception ex) {
            logger.error("Failed to read from the shared data server", ex);
            _lastErrorMessage = String.format("Failed to read from the shared data server: %s", ex.getLocalizedMessage());
            // -1 tells updateVUListeners to skip this poll entirely.
            return -1;
        }
        return _maxSessionID;
    }

    /**
     * Get a port for an available session
     * @return SessionPort containing the session ID and port for an available session, or null if none is available
     * @throws Exception if the session cannot be marked as in use on the shared data server
     */
    public SessionPort getNextVUListener() throws Exception
    {
        // go through the list of sessions till we find one not in use
        for (int sessionID = 0; sessionID <= _maxSessionID; sessionID++)
        {
            // The map lock is held across the check and the marking so two callers cannot take the
            // same session.
            synchronized(_sessionPortMap)
            {
                if (_sessionPortMap.containsKey(sessionID))
                {
                    int port = _sessionPortMap.get(sessionID);
                    if (port > 0)
                    {
                        SessionPort sessionPort = new SessionPort(sessionID, port);
                        // mark as in use
                        setSessionInUse(sessionPort);
                        return sessionPort;
                    }
                }
            }
        }
        return null;
    }

    private void setSessionInUse(SessionPort sessionPort) throws Exception
    {
        // -1 makes the port > 0 test in getNextVUListener skip this session until it is released.
        _sessionPortMap.put(sessionPort.getSessionID(), -1);
        // Stores the port negated, so 8080 becomes "-8080". The next scan then skips it as in use,
        // and the original port can still be recovered from the value.
        _sd.set(Integer.toString(sessionPort.getSessionID()), String.format("-%d", sessionPort.getPort()));
    }

    /**
     * Update the list of sessionID/port numbers when the VU has finished with a session port
     * @param sessionPort A SessionPort that is no longer in use
     * @throws Exception if the shared data server cannot be updated
     */
    public void setSessionNotInUse(SessionPort sessionPort) throws Exception
    {
        synchronized(_sessionPortMap)
        {
            // Restoring the positive port makes the session available again both locally and on
            // the server.
            _sessionPortMap.put(sessionPort.getSessionID(), sessionPort.getPort());
        }
        _sd.set(Integer.toString(sessionPort.getSessionID()), Integer.toString(sessionPort.getPort()));
    }

    public void suspendUpdate()
    {
        _suspendUpdate = true;
    }
}
