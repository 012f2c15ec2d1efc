/*
 * Accepts socket connections on one port and hands each one to a connection object built by the
 * factory. Ordinary connections run on their own daemon threads while the accept loop continues. A
 * reset connection is instead run inline after the server socket is closed, and the socket
 * settings it reads are then used to rebuild the server socket. The accept timeout makes accept
 * return regularly, so the loop can notice stop(). When signed messages are expected, listen reads
 * an RSA public key from the environment and passes it to every message stream.
 */
package com.valvatix.injector;

import com.velraren.exception.FatalCommunicationException;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InjectorListener
{
	private static final Logger logger = LogManager.getLogger(InjectorListener.class);

	private final int _port;
	private final InjectorConnectionFactory _connectionFactory;
	private ServerSocket _socket;
	/**
	 * Set true only after the first server socket is created, and cleared by stop(). The loop
	 * checks it between accepts, so after stop() the loop ends after at most one more timeout or
	 * connection.
	 */
	private boolean _listening;
	private boolean _useSSL = false;
	private boolean _expectSignedMessages = false;
	private PublicKey _publicKey = null;

	/**
	 * These are defaults until a reset supplies new values. sendBufferSize and tcpNoDelay apply to
	 * each accepted socket, receiveBufferSize is set on MessageStream before the server socket is
	 * built, and receiveTimeout is the accept timeout in milliseconds.
	 */
	private int backlog = 50;
	private int receiveBufferSize = 64 * 1024;
	private int sendBufferSize = 63 * 1024;
	private int receiveTimeout = 10000;
	private boolean tcpNoDelay = true;

	public InjectorListener(int port, InjectorConnectionFactory connectionFactory, boolean useSSL, boolean expectSignedMessages)
	{
		_port = port;
		_connectionFactory = connectionFactory;
		_listening = false;
		_useSSL = useSSL;
		_expectSignedMessages = expectSignedMessages;
	}

	/**
	 * Calling listen() causes this class to start listening for connections on the given port
	 */
	public void listen() throws FatalCommunicationException, IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// The key is loaded before the socket opens, so a missing or malformed key makes listen
		// fail without binding the port.
		loadPublicKey();
		startListening();
		try
		{
			while (_listening)
			{
				try
				{
					MessageStream messageStream = acceptConnection();
					InjectorConnection connection = _connectionFactory.createConnection(messageStream);
					
					// This is an exact class comparison, so only InjectorResetConnection itself
					// takes this path and subclasses would run on a thread.
					if (connection.getClass() == InjectorResetConnection.class)
					{
						// The server socket is closed before the reset runs, so no new connections
						// are accepted while test data and processes are cleared. The socket is
						// rebuilt afterwards with the values the reset read.
						_socket.close();
						connection.run();
						InjectorResetConnection conn = (InjectorResetConnection)connection; 
						receiveBufferSize = conn.receiveBufferSize;
						sendBufferSize = conn.sendBufferSize;
						receiveTimeout = conn.receiveTimeout;
						tcpNoDelay = conn.tcpNoDelay;
						resetConnection();
					}
					else
					{
						Thread thread =  new Thread(connection);
						thread.setDaemon(true);
						thread.start();
					}
				}
				catch (SocketTimeoutException e)
				{
				}
				catch (Throwable e)
				{
					logger.error("Error in listener thread", e);
				}
			}
		}
		finally
		{
			// Whatever ends the loop, the server socket that is current at that point is closed.
			_socket.close();
		}
		logger.info("Listener exiting");
	}

	private void loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException
	{
		if (!_expectSignedMessages)
		{
			return;
		}
		
		String key = System.getenv("EPP_INJECTOR_KEY");
		if (key == null)
		{
			throw new InvalidKeySpecException("EPP_INJECTOR_KEY environment variable not found");
		}
		// Base64-encoded X.509 RSA public key
		byte[] bytes = Base64.getDecoder().decode(key);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
		_publicKey = keyFactory.generatePublic(keySpec);
	}

	/**
	 * Stops the listener.  The listener will stop receiving connections.
	 */
	public void stop()
	{
		logger.info("Received stop message");
		_listening = false;
	}

	private void resetConnection() throws IOException, InterruptedException
	{
		// This must be assigned before the create call below. Because it is a static field it is
		// process-wide, not per listener.
		MessageStream.receiveBufferSize = receiveBufferSize;
		if (_useSSL)
		{
			_socket = MessageStream.createSecureServerSocket(_port, backlog);
		}
		else
		{
			_socket = MessageStream.createServerSocket(_port, backlog);
		}
		// accept() waits at most this many milliseconds, so the default of 10000 gives stop() up
		// to about ten seconds to take effect.
		_socket.setSoTimeout(receiveTimeout);
	}
	
	private void startListening() throws FatalCommunicationException
	{
		try
		{
			resetConnection();
			_listening = true;
		}
		catch (InterruptedException e)
		{
			throw new FatalCommunicationException("Interrupted when creating connection");
		}
		catch (IOException e)
		{
			logger.error("Unable to start listening", e);
			// Any IOException while opening the socket is reported as the port being in use, using
			// the host name from getMachineName.
			throw new FatalCommunicationException(String.format("The port %d on machine %s is already in use by another process", _port, getMachineName()));
		}
	}

	private static String getMachineName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			// Falls back to an empty host name so that building the error message cannot itself
			// fail.
			return "";
		}
	}

	private MessageStream acceptConnection() throws IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		// Blocks until a client connects or the timeout expires. Socket options are applied before
		// the stream wraps the socket, and _publicKey is null when signed messages are not
		// expected.
		Socket socket = _socket.accept();
		socket.setSendBufferSize(sendBufferSize);
		socket.setTcpNoDelay(tcpNoDelay);
		return MessageStream.createMessageStreamFromSocket(socket, _publicKey);
	}
}
