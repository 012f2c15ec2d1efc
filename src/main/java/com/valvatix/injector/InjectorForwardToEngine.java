package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;
import java.net.Socket;

/**
 * Forward requests to engine on the same machine
 *  
 * Format of message request:
 *  | 0x1 | 0 |
 *   | INT (engine port)
*   | forwarded message
 *   
 * Format of message reply:
 *  | 0x3 | forwarded message |
 */

public class InjectorForwardToEngine extends InjectorConnection{
	
	/**
	 * Values of the first int in the forwarded request, read with peekInt.
	 */
	private static final int CONNECTION_COMMAND = 0; 
	private static final int CONNECTION_LOG = 2;
	private static final int CONNECTION_SHUTDOWN = 3;
	private static final int CONNECTION_COLLECTOR = 4;
	private static final int CONNECTION_COLLECTOR_LIST = 5;
	
	private TestData _testData;
	

	public InjectorForwardToEngine(MessageStream messageStream, Message request, TestData testData) {
		super(messageStream, request);
		_testData = testData;
	}

	@Override
	protected void processMessages(MessageStream messageStream, Message connectionTypeMessage) throws Exception {
		// Parse request from client
		
		int enginePort = (int) connectionTypeMessage.getInt();

		// Open connection with engine and forward request
		Socket socket = new Socket("localhost", enginePort);
		// Closed in the finally below for every connection type, including on errors.
		MessageStream engineMessageStream = MessageStream.createMessageStreamFromSocket(socket);
		
		try {
			
			// peekInt leaves the value in place, so the engine receives the full request.
			int connectionType = (int) connectionTypeMessage.peekInt();
			
			if (connectionType == CONNECTION_SHUTDOWN) {
				// Recorded before forwarding. The client gets an accept without waiting for any
				// engine reply.
				_testData.reportEngineStop(enginePort);
				engineMessageStream.write(connectionTypeMessage.getMessageToForward());
				
				Message reply = new Message();
				reply.appendAccept();
				messageStream.write(reply);
			}
			else
			{
				// Forward initial request
				engineMessageStream.write(connectionTypeMessage.getMessageToForward());
				
				// Forward rest of message
				Message messageToForward = messageStream.read();
				engineMessageStream.write(messageToForward.getMessageToForward());
				
				/* Read rest of reply:
				 * 
				 * For CONNECTION_COMMAND - read one reply message
				 * For CONNECTION_LOG - read until an exception is thrown.
				 * For CONNECTION_COLLECTOR - read one reply message
				 */
				switch (connectionType) {
				case CONNECTION_COMMAND:
				{
					Message reply = engineMessageStream.read();
					messageStream.write(reply.getMessageToForward());
				}
					break;
				case CONNECTION_LOG:
					try {
						while (true) {
							Message reply = engineMessageStream.read();
							messageStream.write(reply.getMessageToForward());
						}
					}
					catch (IOException e) {
						// IOException indicates the stream has finished
					}
					break;
				case CONNECTION_COLLECTOR:
						Message collectorReply = engineMessageStream.read();
						messageStream.write(collectorReply.getMessageToForward());
					break;
				case CONNECTION_COLLECTOR_LIST:
				{
					char type;
					do
					{
						Message collectorListReply = engineMessageStream.read();
						type = collectorListReply.peekType();
						messageStream.write(collectorListReply.getMessageToForward());
					} while (type == Message.RETRY);
				}
					break;
					
				default:
					// Any other type forwards both messages and relays nothing back.
					break;
				}
			}
		}
		finally {
			engineMessageStream.close();
		}
	}
}
