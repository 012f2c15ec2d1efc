/*
 * Turns each new connection into a handler. It reads the first message, switches on its call
 * character and returns a matching InjectorConnection subclass, which the caller then runs. Calls
 * that begin real work (start engines, file transfer, forwarding, monitoring, reset) first flag
 * the machine as in use through the optional EC2 tag updater. Any failure, including an unknown
 * call, is answered on the stream with a failure reply and then rethrown.
 */
package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.velraren.exception.FCInternalError;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InjectorConnectionFactory {

	private final static Logger logger = LogManager.getLogger(InjectorConnectionFactory.class);

	
    /**
     * Call characters matched against the first message's getCall. Each value must stay distinct,
     * since they are switch case labels.
     */
    private static final char STOP_PROCESS_BY_KEY = 'l';
    private static final char STOP_PROCESS_BY_NAME = 'm';
    private static final char START_ENGINES = 'o';
	private static final char FILE_TRANSFER = 'p';
	private static final char PING = 'q';
    private static final char CHECK_VERSION = 'x';
	private static final char LICENSE_EPF = 'y';
	private static final char MONITOR_ENGINES = 'z';
	private static final char FORWARD_TO_ENGINE = '0';
	private static final char RESET_CONNECTION = 'r';    
    private static final char STOP_EPF = 's';
    private static final char TEST_COMPLETED = 'c';
	
	
	private ProcessList _processList;
	private VUListenerPorts _vuListenerPorts;
	private TestData _testData;
	/**
	 * Null unless EC2 mode passed its checks in Injector.createInjector. Every use here goes
	 * through setInUse.
	 */
	private final EC2TagUpdater _ec2TagUpdater;
	
	
	public InjectorConnectionFactory(ProcessList processList, VUListenerPorts vuListenerPorts, TestData testData, EC2TagUpdater ec2TagUpdater) {
		_processList = processList;
		_vuListenerPorts = vuListenerPorts;
		_testData = testData;
		_ec2TagUpdater = ec2TagUpdater;
	}

	/**
	 * The returned handler already holds the request read here, so its processMessages continues
	 * from the message after it.
	 */
	public InjectorConnection createConnection(MessageStream messageStream) throws FCInternalError, IOException, BadValueException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		
		try {
			Message request = messageStream.read();
			char call = request.getCall();

			switch (call) {
	        	case STOP_EPF:
	        	    logger.info("Received request to stop EPF instances");
	        		return new StopEPFProcesses(messageStream, request);
	
	        	
	            case STOP_PROCESS_BY_KEY:
	        	    logger.info("Received request to abort processes");
	            	return new InjectorStopProcessByKey(messageStream, request, _processList, _testData);
	
	            case STOP_PROCESS_BY_NAME:
	        	    logger.info("Received request to stop processes by name");
	            	return new InjectorStopProcessByName(messageStream, request);
	
	            case START_ENGINES:
	        	    logger.info("Received request to start engines");
                    // The in-use flag is set before the handler is built, so it stays set even if
                    // construction then throws.
                    setInUse(true);
	            	// In VU listener mode (-l), start-engine requests go to the VU listener
	            	// handler instead of the plain engine starter.
	            	if (_vuListenerPorts != null) {
	            		return new InjectorVUListener(messageStream, request, _processList, _vuListenerPorts, _testData);
	            	}
	            	else {
	                	return new InjectorStartEngine(messageStream, request, _processList, _testData);
	            	}
	            	
	            case LICENSE_EPF:
	        	    logger.info("Received request to license eggPlant Functional");
	            	return new InjectorLicenseEggplantFunctional(messageStream, request);
	
	            	
	            case FILE_TRANSFER:
	        	    logger.info("Received file transfer request");
                    setInUse(true);
	            	return new InjectorFileTransfer(messageStream, request);
	
	            case TEST_COMPLETED:
	        	    logger.info("Received request notification that test is complete");
                    // Receives the tag updater directly, so it gets null when not in EC2 mode.
                    TestCompletedConnection connection = new TestCompletedConnection(messageStream, request, _ec2TagUpdater);
                    return connection;
	
	            case FORWARD_TO_ENGINE:
	        	    logger.info("Received request to forward to engine");
                    setInUse(true);
	            	return new InjectorForwardToEngine(messageStream, request, _testData);
	
	            case PING:
	        	    logger.info("Received ping");
	            	return new InjectorPing(messageStream, request);
	
	            case MONITOR_ENGINES:
	        	    logger.info("Received request to monitor engines");
                    setInUse(true);
	            	return new MonitorEnginesConnection(messageStream, request, _testData);
	
	            case RESET_CONNECTION:
	        	    logger.info("Received request to reset connection");
                    setInUse(true);
	            	return new InjectorResetConnection(messageStream, request, _testData, _processList); 	
	            	
                case CHECK_VERSION:
            	    logger.info("Received request to check version");
                    return new InjectorCheckVersion(messageStream, request);
                    
	            default:
	                // For example, call 'k' produces "Invalid injector call k", which the catch
	                // below reports to the client before rethrowing.
	                throw new BadValueException(String.format("Invalid injector call %c", call));
	        }	
		}
		catch (Throwable e) {
			Message reply = new Message();
			reply.appendFailWithReason(e.getMessage());
			messageStream.write(reply);
			throw(e);
		}

	}
	
    /**
     * No-op outside EC2 mode.
     */
    private void setInUse(boolean inUse) {
        if (_ec2TagUpdater != null) {
            _ec2TagUpdater.setInUse(inUse);
        }
    }
	
	
}
