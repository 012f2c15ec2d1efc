package com.valvatix.injector;

import com.velraren.exception.FatalCommunicationException;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;

/**
 * Return the maximum protocol version supported by the injector
 *  
 * Format of message request:
 *  | 0x2 | x |
 * 
 * Format of message reply:
 *  | 0x3 | accept |
 *   | INT (injector version)
 *   
 *   
 */
public class InjectorCheckVersion extends InjectorConnection {
	
	/**
	 * Update this when making any change to the way the injector responds to requests
	 */
	public static final int INJECTOR_PROTOCOL_VERSION = 8;
	
	public InjectorCheckVersion(MessageStream messageStream, Message request) {
		super(messageStream, request);
	}
	
	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws IOException, FatalCommunicationException {

		// The request must hold nothing after the call character. Checking before building the
		// reply means trailing bytes produce a failure reply instead of an accept.
		checkRequestReadFully();
		
		Message reply = new Message();
		reply.appendAccept();
		reply.appendInt(INJECTOR_PROTOCOL_VERSION);
		messageStream.write(reply);
	}
}
