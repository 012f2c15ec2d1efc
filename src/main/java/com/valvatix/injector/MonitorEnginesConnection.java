/*
 * Streams engine status to the controller until the connection breaks. Each cycle writes six
 * messages built by TestData in a fixed order: VU detail, transactions, events, alerts, monitoring
 * and system monitor. It then sleeps for the interval sent in the request. The events, alerts and
 * monitoring builders return both the message and the entries it carries, so a failed write can
 * give those entries back to TestData.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Establishes a permanent connection to the controller designed to be polled every few seconds to provide details of the
 * worker engine performance.
 */
public class MonitorEnginesConnection extends InjectorConnection {
    private static final Logger logger = LogManager.getLogger(MonitorEnginesConnection.class);
    
    private TestData _testData;
    
    public MonitorEnginesConnection(MessageStream messageStream, Message request, TestData testData) {
        super(messageStream, request);
        _testData = testData;
    }

    @Override
    protected void processMessages(MessageStream messageStream, Message request) throws Exception {
        // The interval is passed to Thread.sleep, so it is in milliseconds; it is read once and
        // used for every cycle.
        int pollInterval = (int)request.getInt();
        try {
            while (true) {
                Message vuDataMessage = _testData.createVUDetailMessage();
                messageStream.write(vuDataMessage);
                Message transactionDataMessage = _testData.createTransactionsMessage();
                messageStream.write(transactionDataMessage);

                // In case we fail lets remember what we have already sent
                Object[] eventDataMessageAndEventEntries = _testData.createEventsMessage();
                // Element 0 is the message and element 1 the entry array it was built from. The
                // entries are copied into a list so they can be handed back if the write fails.
                Message eventDataMessage = (Message)eventDataMessageAndEventEntries[0];
                LinkedList<EventEntry> eventEntries = new LinkedList<EventEntry>(Arrays.asList((EventEntry[])eventDataMessageAndEventEntries[1]));
                try {
                    messageStream.write(eventDataMessage);
                } catch (IOException e) {
                    // Giving the entries back before rethrowing keeps them from being lost when
                    // the write fails.
                    _testData.addEvents(eventEntries);
                    throw e;
                }

                // In case we fail lets remember what we have already sent
                Object[] alertMessageAndAlerts = _testData.createAlertsMessage();
                Message alertDataMessage = (Message)alertMessageAndAlerts[0];
                LinkedList<Alert> alerts = new LinkedList<Alert>(Arrays.asList((Alert[])alertMessageAndAlerts[1]));
                try {
                    messageStream.write(alertDataMessage);
                } catch (IOException e) {
                    _testData.addAlerts(alerts);
                    throw e;
                }
                
                // In case we fail lets remember what we have already sent
                Object[] monitoringMessageAndCollectorDetails = _testData.createMonitoringMessage();
                Message monitoringDataMessage = (Message)monitoringMessageAndCollectorDetails[0];
                LinkedList<CollectorDetail> collectorDetails = new LinkedList<CollectorDetail>(Arrays.asList((CollectorDetail[])monitoringMessageAndCollectorDetails[1]));
                try {
                    messageStream.write(monitoringDataMessage);
                } catch (IOException e) {
                    _testData.addCollectorDetails(collectorDetails);
                    throw e;
                }
                
                Message systemMonitorMessage = _testData.createSystemMonitorMessage();
                messageStream.write(systemMonitorMessage);

                // An InterruptedException here is not caught below, so it leaves the method as an
                // exception rather than as a quiet close.
                Thread.sleep(pollInterval);
            } 
        } catch (IOException e) {
            // Any IOException from a write ends the loop and is treated as the controller closing
            // the connection.
            logger.info("Monitoring connection closed");
        }
    }
}
