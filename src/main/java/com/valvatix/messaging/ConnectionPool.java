/*
 * Hands out a fixed set of Connection objects through a bounded blocking queue: getNext takes one,
 * waiting up to a timeout, and free puts it back. Each Connection opens its MessageStream only
 * when connect is called, retrying with a growing pause between tries. disconnect closes the
 * stream and clears it so a later connect opens a new one.
 */
package com.valvatix.messaging;

import com.velraren.exception.FatalCommunicationException;
import com.velraren.exception.TimeoutException;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConnectionPool
{
	/**
	 * Capacity equals maxConnections. free on a full queue throws IllegalStateException from
	 * ArrayBlockingQueue.add, so each connection taken must be returned exactly once.
	 */
	private ArrayBlockingQueue<Connection> freeConnections;

	public class Connection
	{
		private String host;
		private int port;
		private MessageStream messageStream;
		private boolean secureConnection;

		public Connection(String host, int port)
		{
			this.host = host;
			this.port = port;
			messageStream = null;
		}

		public Connection(String host, int port, boolean secureConnection)
		{
			this.host = host;
			this.port = port;
			messageStream = null;
			this.secureConnection = secureConnection;
		}

		/**
		 * If a stream is already open it is returned with no new tries. Otherwise at most
		 * maxConnectionAttempts tries are made, and a value of zero or less throws at once.
		 */
		public MessageStream connect(int maxConnectionAttempts) throws FatalCommunicationException
		{
			/* Keep attempting to connect the message stream, waiting a little longer after each failed attempt */
			int connectionAttempts = 0;

			while (messageStream == null && connectionAttempts < maxConnectionAttempts)
				try {
					connectionAttempts++;
					if (secureConnection)
						messageStream = MessageStream.createSecureClientStream(host, port);
					else
						messageStream = MessageStream.createClientStream(host, port);
				}
				catch (Exception e) {
					try {
						// Linear backoff: one second after the first failure, two after the
						// second, and so on. It also sleeps after the last failed try, before the
						// throw.
						Thread.sleep(connectionAttempts * 1000);
					}
					catch (InterruptedException e1) {}
				}
			if (messageStream == null)
				throw new FatalCommunicationException(String.format("Failed to connect to shared data server on %s:%d", host, port));
			return messageStream;
		}

		public void disconnect() throws IOException
		{
			messageStream.close();
			messageStream = null;
		}
	}

	public ConnectionPool(String host, int port, int maxConnections, boolean secureConnection)
	{
		freeConnections = new ArrayBlockingQueue<Connection>(maxConnections);
		for (int i = 0; i < maxConnections; i++)
			freeConnections.add(new Connection(host, port, secureConnection));
	}

	/**
	 * The connection returned may not be connected yet, so the caller runs connect on it before
	 * use.
	 */
	public Connection getNext(int timeout) throws TimeoutException
	{
		Connection connection = null;
		try {
			// poll returns null when the timeout expires; that, like an interrupt, is a timeout.
			connection = freeConnections.poll(timeout, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
		}
		if (connection == null)
			throw new TimeoutException("Timed out waiting for a free connection to the Shared Data Server");
		return connection;
	}

	public void free(Connection connection)
	{
		freeConnections.add(connection);
	}
}
