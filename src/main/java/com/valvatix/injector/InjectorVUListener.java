package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The control connection of the injector that launches VU engines through the VUListener processes
 */
public class InjectorVUListener extends InjectorConnection {
    private static final Logger logger = LogManager.getLogger(InjectorVUListener.class);

    private ProcessList _processList;
    private VUListenerPorts _vuListenerPorts;
    private TestData _testData;

    // The handler character for C++ VU engines
    private static final char START_CPP_ENGINE = 'n';
    
    // The handler character for java VU engines
    private static final char START_JAVA_ENGINE = 's';
    
    // The handler character for .Net VU engines
    private static final char START_CLR_ENGINE = 't';

    /**
     * The completion state of an individual engine launch 
     */
    private class EngineState {
        public boolean success;
        public String message;
        public PidProcess process;
    }
    
    /**
     * Creates a new dispatcher for a message stream
     * @param messageStream The client message stream
     * @param request The request message that initialized the connection
     * @param processList The list of child processes that will be updated by this connection
     * @param vuListenerPorts The list of available VUListener engine host tasks that can be used
     */
    protected InjectorVUListener(MessageStream messageStream, Message request, 
            ProcessList processList, VUListenerPorts vuListenerPorts, TestData testData) {
        super(messageStream, request);
        _processList = processList;
        _vuListenerPorts = vuListenerPorts;
        _testData = testData;
    }
    
    /**
     * Process the client request then write the reply
     */
    @Override
    protected void processMessages(MessageStream messageStream, Message request) throws Exception {
        // All engine entries are parsed before any launch, so an unknown handler or a missing .NET
        // framework throws out of this method before any engine is started.
        EngineInfo[] engineInfo = readRequest(request);
        
        // Keyed by engine key, so a repeated key keeps only the state of its last launch.
        HashMap<String, EngineState> engineStates = new HashMap<String, EngineState>();
        for (int i = 0; i < engineInfo.length; i++) {
            EngineState engineState = new EngineState();
            try {
                // Attempt to start the engine
                int vuPid = startVUListener(engineInfo[i].getCommandLine(), engineState);
                // The monitor watches the engine's own port from the request, not the VUListener
                // session port.
                EngineMonitor engineMonitor = new EngineMonitor(engineInfo[i].getEnginePort(), _testData);
                engineMonitor.start();
                engineState.process = new PidProcess(vuPid, engineMonitor);
                engineState.success = true;
                // The process list polls this pid and reports the engine's exit once it stops
                // running.
                _processList.addProcess(engineInfo[i].getKey(), new PidProcess(vuPid, engineMonitor));
            } catch (Exception e) {
                logger.error("Failed to launch engine", e);
                // Failure text carries the FAIL prefix and the exception's string.
                engineState.message = "FAIL " + e.toString();
                engineState.success = false;
            }
            engineStates.put(engineInfo[i].getKey(), engineState);
        }

        // Send the reply
        Message reply = new Message();
        // Entries follow in HashMap order, not request order, so the client has to match results
        // by engine key.
        reply.appendInt(engineInfo.length);
        for (String engineKey : engineStates.keySet()) {
            reply.appendString(engineKey);
            EngineState engineState = engineStates.get(engineKey);
            if (engineState.success) {
                // On success the accept is followed by the CONT text that startVU set.
                reply.appendAccept();
                reply.appendString(engineState.message);
            } else {
                reply.appendFailWithReason(engineState.message);
            }
        }
        messageStream.write(reply);
    }

    /**
     * Returns the pid reported by the next free VUListener, or -1 when no listener port is
     * available. When the reported pid is below 1, the session port is released so it can be
     * handed out again.
     */
    private int startVUListener(String cmd, EngineState engineState) throws Exception {
        // Suspend updates of the port list while retrieving the next VUListener
        _vuListenerPorts.suspendUpdate();

        SessionPort sessionPort = _vuListenerPorts.getNextVUListener();
        if (sessionPort != null) {
            int pid = startVU(sessionPort, cmd, engineState);
            // A pid of 0 or less counts as a failed launch.
            if (pid >= 1) 
                return pid;
            
            // Failed to launch the process
            _vuListenerPorts.setSessionNotInUse(sessionPort);
        } else {
            engineState.success = false;
            engineState.message = "FAIL No available VUListener";            
        }
        
        return -1;
    }

    /**
     * Sends an 'S' call carrying the command line to the VUListener on localhost at the session
     * port. An 'A' reply carries the pid; any other reply's reason is rethrown as an exception.
     */
    private int startVU(SessionPort sessionPort, String cmd, EngineState engineState) throws NumberFormatException, BadValueException, Exception {
        logger.info(String.format("Starting VU Session ID %d on port %d", sessionPort.getSessionID(), sessionPort.getPort()));
        Socket socket = null;
        try {
            // Send the start pid command
            MessageStream vuListenerMessageStream = 
                    MessageStream.createClientStream("localhost", sessionPort.getPort());
            Message message = new Message();
            message.appendCall('S');
            message.appendString(cmd);
            vuListenerMessageStream.write(message);

            // Read the state and pid
            Message response = vuListenerMessageStream.read();
            if (response.getCall() != 'A') {
                StringBuffer reason = new StringBuffer();
                response.getReturnFromCall(reason);
                throw new Exception(reason.toString());
            }

            // Read the pid
            int pid = (int)response.getInt();
            engineState.message = String.format("CONT Started SessionID %d on port %d", sessionPort.getSessionID(), sessionPort.getPort());
            return pid;
        } finally {
            try { if (socket != null) socket.close(); } catch (IOException e2) {}
        }
    }
    

	/**
	 * Read the client's request message. Format is:
	 * <ul>
	 * <li>Number of engines to launch </li>
	 * <li>for each engine:</li>
	 *   <ul>
	 *   <li>Engine handler character</li>
	 *   <li>for java JVMs:</li>
	 *     <ul>
	 *     <li>VuEngine port number</li>
	 *     <li>List of JVM arguments</li>
	 *     <li>Engine key</li>
	 *     <li>Map of Environment variables</li>
	 *     <li>JRE Home Directory (this overrides the JRE to use)</li>
	 *     <li>List of jar class path strings (both absolute jar names and relative jar names)</li>
	 *     <li>List of VM runtime options (these appear after the class path)</li>
	 *     <li>Map of VM runtime properties (added as -Dproperty=runtime, appears after the class path)</li>
	 *     </ul>
	 *   <li>for C++ engines:</li>
	 *     <ul>
	 *       <li>VuEngine port number</li>
	 *       <li>program name</li>
	 *       <li>List of options</li>
	 *       <li>Engine key</li>
	 *       <li>Map of environment variables</li>
	 *     </ul>
	 *   </ul>
	 * </ul>
	 * @param request The request message to read
	 * 
	 * @return a list of EngineInfo entrie
	 */
	private EngineInfo[] readRequest(Message request) throws NumberFormatException, BadValueException, UnsupportedEncodingException, IOException, InterruptedException {
	    // The count comes straight from the request; a negative value makes the array allocation
	    // throw NegativeArraySizeException.
	    int engineCount = (int)request.getInt();
	    EngineInfo[] engineInfo = new EngineInfo[engineCount];
	    for (int i = 0; i < engineCount; i++) {
	        char handler = request.getCall();
	        // Determine the engine class from the handler
	        engineInfo[i] = createEngineInfo(handler);
	        // Each EngineInfo reads its own fields in sequence, so the handler character and the
	        // field layout above must agree or later engines are misread.
	        engineInfo[i].readRequest(request);	        
	    }
	    return engineInfo;
	}
	
	/**
	 * Java engines get JavaEngineInfo, while C++ and .NET engines share the plain EngineInfo. Any
	 * other character throws BadValueException.
	 */
	private EngineInfo createEngineInfo(char handler) throws BadValueException {
	    switch (handler) {
	    case START_JAVA_ENGINE:
	        return new JavaEngineInfo();
	    case START_CLR_ENGINE:
	        // .NET is checked during parsing, so a missing framework rejects the whole request.
	        checkDotNetFrameworkIsInstalled();
	        return new EngineInfo();
	    case START_CPP_ENGINE:
	        return new EngineInfo();
	    }
	    throw new BadValueException(String.format("Unknown engine handler %c", handler));
	}

    private static void checkDotNetFrameworkIsInstalled() throws BadValueException {
        // Looks for csc.exe in the .NET 4 framework folder under WINDIR. If WINDIR is unset,
        // getenv gives null and the path resolves relative to the working directory.
        File dotNetFramework = new File(System.getenv("WINDIR"), "Microsoft.NET/Framework/v4.0.30319/csc.exe");
        if (!dotNetFramework.exists())
            throw new BadValueException(".NET 4 is not installed");
    }
}
