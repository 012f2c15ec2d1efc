/*
 * Handles a test-completed request. When an EC2TagUpdater was supplied, it marks the instance as
 * not in use; the connection then replies with an accept message on the same stream, and a null
 * updater only skips the tag step.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

public class TestCompletedConnection extends InjectorConnection {
    private final EC2TagUpdater _ec2TagUpdater;

    public TestCompletedConnection(MessageStream messageStream, Message request, EC2TagUpdater ec2TagUpdater) {
        super(messageStream, request);
        _ec2TagUpdater = ec2TagUpdater;
    }

    @Override
    protected void processMessages (MessageStream messageStream, Message request) throws Exception {
        if(_ec2TagUpdater != null){
            _ec2TagUpdater.setInUse(false);
        }
        Message reply = new Message();
        reply.appendAccept();
        messageStream.write(reply);
    }
}
