/*
 * Runs the injector as a network service. startWindowsService reads the -p (port, default 39000),
 * -l, -s, -v and -e flags, builds the shared objects through createInjector, and calls start.
 * start runs the process list, plus the VU listener ports when -l is set, on daemon threads, then
 * blocks the calling thread inside the listener. stopWindowsService reaches the running instance
 * through the static _injector, stops the listener and waits for that blocked thread to finish, so
 * it only has an effect once start has begun.
 */
package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.velraren.exception.FatalCommunicationException;
import com.valvatix.util.commandLineArgumentsParser.CommandLineArgumentsDescriptions;
import com.valvatix.util.commandLineArgumentsParser.CommandLineArgumentsParser;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Injector {
	private static final int DEFAULT_PORT = 39000;
	
	private final static Logger logger = LogManager.getLogger(Injector.class);

	private InjectorListener _listener;
	private Thread _listenerThread;
	private ProcessList _processList;
	private VUListenerPorts _vuListenerPorts;
	
	/**
	 * Set by startWindowsService so that stopWindowsService, which is a separate static entry
	 * point, can find the running instance. It stays null if argument parsing or createInjector
	 * fails.
	 */
	private static Injector _injector = null;

	public Injector(InjectorListener listener, ProcessList processList, VUListenerPorts vuListenerPorts) {
		_listener = listener;
		_processList = processList;
		_vuListenerPorts = vuListenerPorts;
	}
	
	/**
	 * Does not return until the listener stops. The helper threads are daemons, so they do not
	 * keep the JVM alive once listen returns.
	 */
	public void start() throws FatalCommunicationException, IOException, InterruptedException, NoSuchAlgorithmException, InvalidKeySpecException {
		
		Thread processListThread = new Thread(_processList);
		processListThread.setDaemon(true);
		processListThread.start();
		
		if (_vuListenerPorts != null) {
			Thread vuListenerPortsThread = new Thread(_vuListenerPorts);
			vuListenerPortsThread.setDaemon(true);
			vuListenerPortsThread.start();
		}
		
		// Recorded before listen blocks so that stopListener knows which thread to join.
		_listenerThread = Thread.currentThread();
		_listener.listen();
	}
	
	/**
	 * Does nothing if start has not recorded a thread or that thread has already finished.
	 * Otherwise it waits until listen returns inside start.
	 */
	public void stopListener() throws InterruptedException {
		logger.info("stopListener");
		if (_listenerThread != null && _listenerThread.isAlive()) {
			_listener.stop();
			_listenerThread.join();	
		}
	}
	
	public static void main(String[] args) {
		startWindowsService(args);
	}
	
	/**
	 * Any Throwable, including bad arguments or a failed EC2 check, is logged and swallowed. On
	 * success the call blocks in start until the listener is stopped.
	 */
	public static void startWindowsService(String[] args) {
		try {
			CommandLineArgumentsDescriptions descriptions = new CommandLineArgumentsDescriptions();
			
			descriptions.addDescription("-p", Integer.class, DEFAULT_PORT);
			descriptions.addDescription("-l", Boolean.class, false);
			descriptions.addDescription("-s", Boolean.class, false);
			descriptions.addDescription("-v", Boolean.class, false);
			descriptions.addDescription("-e", Boolean.class, false);

			CommandLineArgumentsParser parser = new CommandLineArgumentsParser(args, descriptions);
			
			// The casts unbox the values whose types were declared above, Integer for -p and
			// Boolean for the others.
			int port = (int) parser.getArgument("-p");
			boolean vuListenerMode = (boolean) parser.getArgument("-l");
			boolean useSSL = (boolean) parser.getArgument("-s");
			boolean expectSignedMessages = (boolean) parser.getArgument("-v");
			boolean isEC2 = (boolean) parser.getArgument("-e");
			logger.info(String.format("Starting injector listener on port %d", port));
			logger.info(String.format("SSL encryption %s", useSSL ? "ON" : "OFF"));
			logger.info(String.format("Message verification %s", expectSignedMessages ? "ON" : "OFF"));
			logger.info(String.format("EC2 mode %s", isEC2 ? "ON" : "OFF"));
			
			// Assigned before start blocks, so a concurrent stopWindowsService can already reach
			// it.
			_injector = Injector.createInjector(port, vuListenerMode, useSSL, expectSignedMessages, isEC2);
			_injector.start();	
		}
		catch (Throwable e) {
			logger.error("Fatal error", e);
		}
	}
	
	public static void stopWindowsService(String[] args) {
		logger.info("Stopping injector");
		if (_injector != null) {
			try {
				_injector.stopListener();
			} 
			catch (InterruptedException e) {
				logger.error("Error stopping injector", e);
			}			
		}
	}

	/**
	 * One TestData and one ProcessList are created here and shared by the connection factory, the
	 * handlers it creates, and the injector itself.
	 */
	private static Injector createInjector(int port, boolean vuListenerMode, boolean useSSL, boolean expectSignedMessages, boolean isEC2) throws BadValueException {

		TestData testData = new TestData();
		
		EC2TagUpdater ec2TagUpdater;
		// The error raised when a class cannot be loaded at construction is turned into a
		// BadValueException with a class-path hint. A host that fails checkIsEC2 is rejected the
		// same way.
		if (isEC2) {
			try {
				ec2TagUpdater = new EC2TagUpdater();
				if (!ec2TagUpdater.checkIsEC2()) {
					throw new BadValueException("EC2 mode is only valid when executing on an EC2 instance");
				}
			}
			catch (NoClassDefFoundError e) {
				throw new BadValueException("To run in EC2 mode, you need to add the AWS java SDK to the class path");
			}
		}
		else {
			ec2TagUpdater = null;
		}

		ProcessList processList = new ProcessList(testData);
		
		VUListenerPorts vuListenerPorts;
		// VUListenerPorts exists only in -l mode. Both start and the connection factory test it
		// for null to choose their behaviour.
		if (vuListenerMode) {
			vuListenerPorts = new VUListenerPorts();
		}
		else {
			vuListenerPorts = null;
		}
		
		InjectorConnectionFactory connectionFactory = new InjectorConnectionFactory(processList, vuListenerPorts, testData, ec2TagUpdater);
		InjectorListener listener = new InjectorListener(port, connectionFactory, useSSL, expectSignedMessages);
		return new Injector(listener, processList, vuListenerPorts);
	}
}
