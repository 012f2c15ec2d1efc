/*
 * Base class for handlers that serve one connection. Each handler receives a stream and its
 * already-read first request. run hands both to the subclass's processMessages. Any Throwable
 * escaping it is logged and answered with a failure reply carrying e.toString(), and a failure to
 * send that reply is only logged. Subclasses call checkRequestReadFully to reject leftover request
 * bytes.
 */
package com.valvatix.injector;

import com.velraren.exception.FatalCommunicationException;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class InjectorConnection implements Runnable {
	
 	private final static Logger logger = LogManager.getLogger(InjectorConnection.class);
	
	private MessageStream _messageStream;
	private Message _request;
	
	protected InjectorConnection(MessageStream messageStream, Message request) {
		_messageStream = messageStream;
		_request = request;
	}
	
	/**
	 * Replaces the stream and request that the next run will process.
	 */
	public void resetData(MessageStream messageStream, Message request) {
		_messageStream = messageStream;
		_request = request;
	}
	
	public void run() {
		try {	
			processMessages(_messageStream, _request);
		}
		catch (Throwable e) {
			sendException(e);
		}	
	}
	
	protected abstract void processMessages(MessageStream messageStream, Message request) throws Exception;
	
	/**
	 * Never throws, so run always completes, even if writing the failure reply fails.
	 */
	private void sendException(Throwable e) {
		logger.error("Error in connection thread", e);
		try {
			Message reply = new Message();
			reply.appendFailWithReason(e.toString());
			_messageStream.write(reply);
		}
		catch (Exception e1) {
			logger.error("Failed to send error message", e1);
		}		
	}
	
	/**
	 * When exactly SIGNATURE_LENGTH bytes remain, they are reported as an unexpected signature.
	 * Any other non-empty remainder is reported as extra data.
	 */
	protected void checkRequestReadFully() throws FatalCommunicationException {
		if (_request.hasMore()) {
			if (_request.bytesRemaining() == MessageStream.SIGNATURE_LENGTH) {
				throw new FatalCommunicationException("Request contains signature, but no signature" + 
						" was expected");	
			}
			else {
				throw new FatalCommunicationException("Request contains additional unexpected data");
			}
		}
	}
}
