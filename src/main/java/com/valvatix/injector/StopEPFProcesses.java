package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;
import com.valvatix.messaging.Selection;

import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.AsyncCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The control connection of the injector that tells the EPF processes on a range of ports to quit
 */
public class StopEPFProcesses extends InjectorConnection {

    /**
     * Creates a new dispatcher for a message stream
     * @param messageStream The client message stream
     * @param request The request message that initialized the connection
     */
    public StopEPFProcesses(MessageStream messageStream, Message request) {
        super(messageStream, request);
    }
    
    /**
     * Process the client request then write the reply
     */
    @Override
    protected void processMessages(MessageStream messageStream, Message request) throws Exception {
        // Get the port range information from the request
        String portRange = request.getString();
        // Trailing data in the request is rejected before any port is contacted.
        checkRequestReadFully();
        final Selection selection = new Selection(portRange);

        // Prepare to synchronize on this queue during the time the async calls are 
        // being made. Once we see an empty queue it means we can reply
        BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(selection.getLength());
        Iterator<Integer> iter = selection.iterator();
        // Fill the queue with all the ports expected to be stopped
        while (iter.hasNext()) {
            int port = iter.next();
            queue.put(port);
        }
        
        // A fresh iterator walks the same ports again to send the calls.
        iter = selection.iterator();
        while (iter.hasNext()) {
            int port = iter.next();
            XmlRpcClientConfigImpl xmlRpcClientConfig = new XmlRpcClientConfigImpl();
            xmlRpcClientConfig.setServerURL(new URL("http", "localhost", port, ""));
            XmlRpcClient xmlRpcClient = new XmlRpcClient();
            xmlRpcClient.setConfig(xmlRpcClientConfig);
            
            // Send an asynchronous call to the EPF server to tell it to quit 
            xmlRpcClient.executeAsync("Quit", new Object[] {}, new AsyncCallback() {
                public void handleResult(XmlRpcRequest request, Object result) {
                    synchronized (queue) {
                        try { queue.take(); } catch (InterruptedException e) {}
                        // Only the callback that empties the queue wakes the waiting thread.
                        if (queue.isEmpty())
                            queue.notify();
                    }
                }

                public void handleError(XmlRpcRequest request, Throwable error) {
                    synchronized (queue) {
                        try { queue.take(); } catch (InterruptedException e) {}
                        if (queue.isEmpty())
                            queue.notify();
                    }
                }
            });
        }

        // Wait for all the async calls to complete
        synchronized (queue) {
            // The emptiness check runs under the same lock as the callbacks, so completions that
            // finish before this point are not missed. There is no timeout: the reply waits until
            // every port has called back.
            while (!queue.isEmpty())
                queue.wait();
        }
        
        // Send the reply
        Message reply = new Message();
        // The reply is an accept even when individual Quit calls failed.
        reply.appendAccept();
        messageStream.write(reply);
    }
}
