/*
 * Runs a daemon thread that connects to an engine on localhost at the given port, announces itself
 * as a monitor connection, and reads messages until stopped, feeding each decoded item into the
 * shared TestData. A leading id routes each message to monitor, alert, event or collector parsing.
 * Any failure, including an engine that is not yet listening, closes the stream and retries after
 * one second. start must be called once; stop only clears a flag.
 */
package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Event;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class EngineMonitor implements Runnable {

	/**
	 * First int sent on each new connection, marking the socket as a monitor stream.
	 */
	private static final int CONNECTION_TYPE_MONITOR = 1;
	/**
	 * Ids read as the first int of every incoming message; parseMessage ignores any other id.
	 */
	private static final int MESSAGE_MONITOR = 0;
	private static final int MESSAGE_ALERT = 1;
	private static final int MESSAGE_EVENT = 2;
	private static final int MESSAGE_COLLECTOR = 3;
	private static final char VU_UPDATE = 'u';
	/**
	 * Marker char that ends a run of VU detail records in a 'w' section.
	 */
	private static final char VU_END = 'E';
	private Thread _thread;
	private TestData _testData;
	private int _enginePort;
	private AtomicBoolean _isRunning;
	
	public EngineMonitor(int enginePort, TestData testData) {
		_thread = new Thread(this);
		_thread.setDaemon(true);
		_testData = testData;
		_enginePort = enginePort;
		_isRunning = new AtomicBoolean(true);
	}

	@Override
	public void run() {
		while (_isRunning.get()) {
			try {
				Socket socket = new Socket("localhost", _enginePort);
				MessageStream messageStream = MessageStream.createMessageStreamFromSocket(socket);
				try {
					Message connectionTypeMessage = new Message();
					connectionTypeMessage.appendInt(CONNECTION_TYPE_MONITOR);
					messageStream.write(connectionTypeMessage);
					while (_isRunning.get()) {
						Message message = messageStream.read();
						parseMessage(message);
					}

				} finally {
					// Closing in finally also covers read failures, so a dropped connection is
					// released before the retry.
					messageStream.close();
				}
			} catch (Exception e) {
				// engine not running so try again later
				try {
					// One-second pause between reconnect attempts; an interrupt is only printed,
					// and the loop keeps going while _isRunning is true.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void start() {
		_thread.start();
	}

	public void stop() {
		// Does not interrupt the thread or close the socket, so a blocked read keeps the thread
		// running until the engine sends data or disconnects.
		_isRunning.set(false);
	}
	
	private void parseMessage(Message message) throws NumberFormatException, BadValueException, UnsupportedEncodingException {
		int messageId = (int) message.getInt();
		switch (messageId) {
		case MESSAGE_MONITOR:
			parseMonitorMessage(message);
			break;
		case MESSAGE_ALERT:
			parseAlertMessage(message);
			break;
		case MESSAGE_EVENT:
			parseEventMessage(message);
			break;
		case MESSAGE_COLLECTOR:
			parseCollectorMessage(message);
			break;
		default:
		}
	}

	private void parseMonitorMessage(Message message) throws NumberFormatException, BadValueException, UnsupportedEncodingException {
		String groupName = message.getString();
		String jmeterTestPlanName = message.getString();
		// The time field must still be read to move past it to the section tags.
		@SuppressWarnings("unused")
		int time = (int)message.getInt();
		boolean moreMessagesAvailable = true;
		// Sections repeat: 'T' holds transaction, timing and metric data, and 'w' holds VU
		// details. Any other char ends the message, so T, w, then a terminator parses two
		// sections.
		while (moreMessagesAvailable ) {
			char messageType = message.getChar();
			switch (messageType) {
			case 'T':
				parseTransactionMessage(groupName, jmeterTestPlanName, message);
				
				break;
			case 'w':
				parseVUDetailsMessage(groupName, jmeterTestPlanName, message);
				break;
			default:
				moreMessagesAvailable = false;
			}
		}
	}

	private void parseVUDetailsMessage(String groupName, String jmeterTestPlanName, Message message) throws NumberFormatException, BadValueException, UnsupportedEncodingException {
		// Each VU record is preceded by one char, and the loop stops at the first VU_END.
		char messageType = message.getChar();
		while (messageType != VU_END) {
			VUDetail vuDetail = new VUDetail(_enginePort);
			vuDetail.read(message);
			_testData.addVUDetail(groupName, jmeterTestPlanName, vuDetail);
			messageType = message.getChar();
		}
	}
	
	private void parseTransactionMessage(String groupName, String jmeterTestPlanName, Message message) throws NumberFormatException, BadValueException, UnsupportedEncodingException {
		// Three counted blocks in fixed order: transactions, timings, metrics. Each entry is a
		// name followed by a MetricData read from the same message and stored under this engine
		// port.
		int transactionCount = (int) message.getInt();
		for (int i = 0; i < transactionCount; i++) {
			String transactionName = message.getString();
			MetricData transactionData = new MetricData();
			transactionData.read(message);
			_testData.addTransactionData(_enginePort, groupName, jmeterTestPlanName, transactionName, transactionData);
		}
		int timingCount = (int) message.getInt();
		for (int i = 0; i < timingCount; i++) {
			String timingName = message.getString();
			MetricData timingData = new MetricData();
			timingData.read(message);
			_testData.addTimingData(_enginePort, groupName, jmeterTestPlanName, timingName, timingData);
		}
		int metricCount = (int) message.getInt();
		for (int i = 0; i < metricCount; i++) {
			String metricName = message.getString();
			MetricData metricData = new MetricData();
			metricData.read(message);
			_testData.addMetricData(_enginePort, groupName, jmeterTestPlanName, metricName, metricData);
		}
	}
	
	private void parseEventMessage(Message message) throws BadValueException, UnsupportedEncodingException {
		Event entry = new Event();
		entry.setGroupName(message.getString());
		entry.setJmeterTestPlanName(message.getString());
		entry.setVirtualUser((int)message.getInt());
		entry.setLogEntryType((int)message.getInt());
		entry.setElapsedTime((int)message.getInt());
		entry.setInfo(message.getString());
		entry.setId(message.getString());
		entry.setThreadID((int)message.getInt());
		boolean isCatchup = message.getBoolean();
		_testData.addEvent(entry, isCatchup);
	}

	private void parseAlertMessage(Message message) throws NumberFormatException, BadValueException, UnsupportedEncodingException {
		Alert alert = new Alert();
		alert.setTime(message.getInt());
		alert.setSeverity((int)message.getInt());
		alert.setGroup(message.getString());
		alert.setVUIndex((int)message.getInt());
		alert.setScript(message.getString());
		alert.setMessage(message.getString());
		_testData.addAlert(alert);
	}
	
	private void parseCollectorMessage(Message message) throws BadValueException, UnsupportedEncodingException {
		String monitoringTargetName = message.getString();
		// The first string names the monitored target and becomes the host. A count and that many
		// name/double pairs follow, and a repeated name keeps the last value.
		CollectorDetail collectorDetail = new CollectorDetail(monitoringTargetName);
		int measurementsCount = (int) message.getInt();
		for (int i = 0; i < measurementsCount; i++) {
			String counterName = message.getString();
			double value = message.getDouble();
			collectorDetail.addMeasurement(counterName, value);
		}
		_testData.addCollectorDetail(collectorDetail);
	}

}
