/*
 * Stops tracked engine processes named by key. For each key in the request, it records the engine
 * as aborted in test data and then kills the process registered under that key. The keys are the
 * ones engine start uses when registering processes in the same process list.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

public class InjectorStopProcessByKey extends InjectorConnection
{
	private ProcessList _processList;
	private TestData _testData;
	
	public InjectorStopProcessByKey(MessageStream messageStream, Message request, ProcessList processList,
			TestData testData)
	{
		super(messageStream, request);
		_processList = processList;
		_testData = testData;
	}

	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws Exception
	{
		// The request holds a count followed by that many keys, so a count of zero just sends the
		// accept.
		int count = (int)request.getInt();
		for (int i = 0; i < count; i++)
		{
			String processKey = request.getString();
			// The abort is reported before the kill, for each key in turn.
			_testData.reportEngineAborted(processKey);
			_processList.killProcess(processKey);	
		}
		checkRequestReadFully();

		Message reply = new Message();
		reply.appendAccept();
		messageStream.write(reply);
	}
}
