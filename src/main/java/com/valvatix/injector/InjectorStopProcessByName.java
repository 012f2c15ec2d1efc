/*
 * Kills processes on this machine by process name through Processes.killProcesses, then replies
 * with an accept. Unlike stop-by-key, this handler is given no process list or test data.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

public class InjectorStopProcessByName extends InjectorConnection
{
	public InjectorStopProcessByName(MessageStream messageStream, Message request)
	{
		super(messageStream, request);
	}

	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws Exception
	{
		String processName = request.getString();
		// Checks for leftover fields before anything is killed, so a malformed request kills
		// nothing.
		checkRequestReadFully();
		Processes.killProcesses(processName);

		Message reply = new Message();
		reply.appendAccept();
		messageStream.write(reply);
	}
}
