/*
 * Implements the shared-data client: each list or value operation builds a Message holding a call
 * code, the key and a value or timeout, sends it over a pooled MessageStream to one server, and
 * returns the accepted reply. Connections come from two static pool maps keyed by "host:port" and
 * shared by every instance aimed at the same server. Writes, increments and clears use the
 * producer pool, and reads that may wait use the consumer pool, so waiting readers do not hold
 * connections that writers need. Any reply other than ACCEPT becomes an exception.
 */
package com.valvatix.messaging;

import com.velraren.exception.BadValueException;
import com.velraren.exception.FatalCommunicationException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an interface to a multithreaded Shared Data server.
 * 
 * It provides a set of distributed lists which are thread safe, with additional atomic 
 * operations.
 */
public class SharedDataImpl implements SharedData {

    /**
     * Static, so pools outlive instances: a pool is created on first use of a host:port and is
     * then reused by all instances.
     */
    private static ConcurrentHashMap<String, ConnectionPool> _consumerPools = new ConcurrentHashMap<String, ConnectionPool>();
    private static ConcurrentHashMap<String, ConnectionPool> _producerPools = new ConcurrentHashMap<String, ConnectionPool>();
    /**
     * Wait passed to the pool for writes and clears, whose callers give no timeout.
     */
    private static final int DEFAULT_TIMEOUT = 60000;
    public static final int DEFAULT_MAX_CONNECTIONS = 10;
    /**
     * Split between the producer and consumer pools, each getting (maxConnections + 1) / 2; 10
     * gives 5 each, 3 gives 2 each and 1 gives 1 each.
     */
    private static int maxConnections = DEFAULT_MAX_CONNECTIONS;

    public static int getMaxConnections() {
        return maxConnections;
    }

    public static void setMaxConnections(int max) throws BadValueException {
        // Zero or negative values are rejected; a new value only affects pools created after this
        // call, because existing pools are kept per host:port.
        if (max < 1) {
            throw new BadValueException("Max connections must be >= 1");
        }
        maxConnections = max;
    }

    private enum ConnectionType {
        PRODUCER, CONSUMER
    }

    private String _host;
    private int _port;
    private int _maxConnectionAttempts;
    private boolean secureConnection;

    public void setMaxConnectionAttempts(int maxConnectionAttempts) {
        _maxConnectionAttempts = maxConnectionAttempts;
    }

    public int getMaxConnectionAttempts() {
        return _maxConnectionAttempts;
    }

    /**
     * Leaves secureConnection false, so pools this instance creates use plain connections.
     */
    public SharedDataImpl(String host, int port) {
        _host = host;
        _port = port;
        // Each connect tries up to four times unless setMaxConnectionAttempts changes it.
        _maxConnectionAttempts = 4;
    }

    public SharedDataImpl(String host, int port, boolean secureConnection) {
        _host = host;
        _port = port;
        _maxConnectionAttempts = 4;
        this.secureConnection = secureConnection;
    }

    @Override
    public void addFirst(String key, String value)
        throws Exception {
        _writeSetMessage(Message.SD_ADD_FIRST, key, value);
    }

    @Override
    public String first(String key, int timeout)
        throws Exception {
        return _writeGetMessage(Message.SD_FIRST, key, timeout);
    }

    @Override
    public String removeFirst(String key, int timeout)
        throws Exception {
        return _writeGetMessage(Message.SD_REMOVE_FIRST, key, timeout);
    }

    @Override
    public void addLast(String key, String value)
        throws Exception {
        _writeSetMessage(Message.SD_ADD_LAST, key, value);
    }

    @Override
    public String last(String key, int timeout)
        throws Exception {
        return _writeGetMessage(Message.SD_LAST, key, timeout);
    }

    @Override
    public String removeLast(String key, int timeout)
        throws Exception {
        return _writeGetMessage(Message.SD_REMOVE_LAST, key, timeout);
    }

    @Override
    public String get(String key, int timeout)
        throws Exception {
        return _writeGetMessage(Message.SD_GET, key, timeout);
    }

    @Override
    public int getInt(String key, int timeout)
        throws Exception {
        // Throws NumberFormatException when the stored value is not a decimal int, for example
        // "12a".
        return Integer.parseInt(_writeGetMessage(Message.SD_GET, key, timeout));
    }

    @Override
    public void set(String key, String value)
        throws Exception {
        _writeSetMessage(Message.SD_SET, key, value);
    }

    @Override
    public void setInt(String key, int value)
        throws Exception {
        _writeSetMessage(Message.SD_SET, key, Integer.toString(value));
    }

    @Override
    public int increment(String key, int inc)
        throws Exception {
        Message message = _writeSetMessage(Message.SD_INCREMENT, key, Integer.toString(inc));
        return (int)message.getInt();
    }

    @Override
    public int decrement(String key, int inc)
        throws Exception {
        // Sent as an increment by the negated amount, so decrement(key, 3) sends "-3";
        // Integer.MIN_VALUE negates to itself.
        Message message = _writeSetMessage(Message.SD_INCREMENT, key, Integer.toString(inc * -1));
        return (int)message.getInt();
    }

    private Message _writeSetMessage(char type, String key, String value)
        throws Exception {
        Message message = createMessage(type);
        message.appendString(key);
        message.appendString(value);
        // Returns the reply so that increment and decrement can read the new value from it.
        return sendMessage(message, ConnectionType.PRODUCER, DEFAULT_TIMEOUT);
    }

    private static Message createMessage(char type) {
        Message message = new Message();
        // The call code goes first, ahead of any key or value.
        message.appendCall(type);
        return message;
    }

    private String _writeGetMessage(char type, String key, int timeout)
        throws Exception {
        Message message = createMessage(type);
        message.appendString(key);
        // The timeout travels to the server in the message and is also used locally as the wait
        // for a consumer connection.
        message.appendInt(timeout);
        return sendMessage(message, ConnectionType.CONSUMER, timeout).getString();
    }

    private synchronized ConnectionPool getConnectionPool(ConnectionType connectionType) {
        ConnectionPool connectionPool;
        if (connectionType == ConnectionType.PRODUCER) {
            // putIfAbsent is atomic, so only one pool per key is ever stored, even though the
            // method lock covers only this instance; createConnectionPool() is still evaluated on
            // every call, and its result is discarded when a pool already exists.
            _producerPools.putIfAbsent(getKey(), createConnectionPool());
            connectionPool = _producerPools.get(getKey());
        } else {
            _consumerPools.putIfAbsent(getKey(), createConnectionPool());
            connectionPool = _consumerPools.get(getKey());
        }
        return connectionPool;
    }

    private ConnectionPool createConnectionPool() {
        // A pool takes its secure flag from the instance that creates it, so a later instance with
        // the same host and port but a different flag reuses that pool unchanged.
        return new ConnectionPool(_host, _port, (maxConnections + 1) / 2, secureConnection);
    }

    private String getKey() {
        // For example, host "localhost" and port 7000 give "localhost:7000".
        return String.format("%s:%d", _host, _port);
    }

    private Message sendMessage(Message message, ConnectionType connectionType, int timeout) throws Exception {

        ConnectionPool connectionPool = getConnectionPool(connectionType);
        // Outside the try, so if no connection comes free in time, getNext's exception propagates
        // and nothing is freed.
        ConnectionPool.Connection connection = connectionPool.getNext(timeout);

        try {
            // Connect to the shared data server....
            MessageStream messageStream = connection.connect(_maxConnectionAttempts);
            Message receivedMessage = null;
            try {
                // Now send the message to the shared data server...
                messageStream.write(message);

                // Now we have to wait for the response...
                receivedMessage = messageStream.read();
            } catch (Exception e) {
                // A failed write or read disconnects the connection before it returns to the pool,
                // and the original exception is not kept as the cause.
                connection.disconnect();
                throw new FatalCommunicationException(String.format("Failed to send message to shared data server on %s:%d", _host, _port));
            }

            // Now interpret the message...
            StringBuffer sb = new StringBuffer();
            // Only an ACCEPT reply returns the message, and callers then read their results from
            // it.
            char kind = receivedMessage.getReturnFromCall(sb);
            if (Message.ACCEPT == kind) {
                return receivedMessage;
            } else {
                throw new BadValueException("Protocol problem, corrupt indication " + kind);
            }
        } finally {
            // Runs on success, on failure and on a protocol error, so each connection taken from
            // getNext is returned once.
            connectionPool.free(connection);
        }
    }

    @Override
    public void clear()
        throws Exception {
        // With no key, SD_CLEAR clears all data; clear(String) sends the same code followed by the
        // key.
        Message message = createMessage(Message.SD_CLEAR);

        // Now send the message to the shared data server...
        sendMessage(message, ConnectionType.PRODUCER, DEFAULT_TIMEOUT);
    }

    @Override
    public void clear(String key)
        throws Exception {
        Message message = createMessage(Message.SD_CLEAR);
        message.appendString(key);

        // Now send the message to the shared data server...
        sendMessage(message, ConnectionType.PRODUCER, DEFAULT_TIMEOUT);
    }

}
