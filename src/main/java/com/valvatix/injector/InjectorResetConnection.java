/*
 * Handles a reset request. It clears test data and kills all tracked processes, then reads new
 * socket settings and an event limit from the request and replies with an accept. InjectorListener
 * reads the four public fields after run() returns and uses them to rebuild its server socket, so
 * they hold meaningful values only once processMessages has run.
 */
package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.velraren.exception.FatalCommunicationException;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InjectorResetConnection extends InjectorConnection
{
	private static final Logger logger = LogManager.getLogger(InjectorResetConnection.class);
	
	private TestData _testData;
	private ProcessList _processList;
	public int receiveBufferSize;
	public int sendBufferSize;
	public int receiveTimeout;
	public boolean tcpNoDelay;
	
	public InjectorResetConnection(MessageStream messageStream, Message request, TestData testData, ProcessList processList)
	{
		super(messageStream, request);
		_testData = testData;
		_processList  = processList;
	}

	@Override
	protected void processMessages(MessageStream messageStream, Message request) 
			throws NumberFormatException, BadValueException, IOException, FatalCommunicationException, InterruptedException
	{
		// The reset happens before any field is read, so even a malformed request still leaves
		// test data cleared and processes killed.
		_testData.reset();
		_processList.killAllProcesses();
		
		// The fields arrive in a fixed order: receive buffer, send buffer, timeout in
		// milliseconds, no-delay flag, and maximum events. Each getInt result is narrowed to int.
		receiveBufferSize = (int) request.getInt();
		sendBufferSize = (int) request.getInt();
		receiveTimeout = (int) request.getInt();
		tcpNoDelay = request.getBoolean();
		int maxEvents = (int)request.getInt();
		_testData.setMaxEvents(maxEvents);
		
		checkRequestReadFully();

		Message reply = new Message();
		reply.appendAccept();
		messageStream.write(reply);
	}
}
