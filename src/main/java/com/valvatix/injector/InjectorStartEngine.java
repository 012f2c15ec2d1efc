/*
 * Starts one or more engine processes described in a single request and reports a result for each.
 * It reads every engine description first, then launches each process with its environment,
 * attaches an engine monitor, and registers the process under its key in the shared process list.
 * It then waits for a handshake from each started process on its standard output. The reply gives,
 * for each key, either an accept with the handshake text or a failure with a reason. A launch
 * failure is recorded for that key and does not stop the other engines.
 */
package com.valvatix.injector;

import com.sun.jna.Platform;
import com.velraren.exception.BadValueException;
import com.velraren.exception.FatalCommunicationException;
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InjectorStartEngine extends InjectorConnection
{
	/**
	 * Per-engine result. process is set only when the launch succeeded, and message holds either
	 * the handshake text or an error text.
	 */
	private class EngineState
	{
		public boolean success;
		public String message;
		public JavaProcess process;
	}
	
	private static final Logger logger = LogManager.getLogger(InjectorStartEngine.class);
	
	private ProcessList _processList;
	private TestData _testData;

	/**
	 * The call character that precedes each engine entry selects its EngineInfo type. The 't'
	 * engine also requires the framework check before it is accepted.
	 */
	private static final char START_CPP_ENGINE = 'n';
	private static final char START_JAVA_ENGINE = 's';
	private static final char START_CLR_ENGINE = 't';	
	
	public InjectorStartEngine(MessageStream messageStream, Message request, ProcessList processList,
			TestData testData)
	{
		super(messageStream, request);
		_processList = processList;
		_testData = testData;
	}
	
	@Override
	protected void processMessages(MessageStream messageStream, Message request) throws Exception
	{
		EngineInfo[] engineInfo = readRequest(request);
		
		// Keyed by engine key, so engines sharing a key keep only the last state. HashMap
		// iteration also means the reply order need not match the request order.
		HashMap<String, EngineState> engineStates = new HashMap<String, InjectorStartEngine.EngineState>();
		
        for (int i = 0; i < engineInfo.length; i++)
		{
            EngineState engineState = new EngineState();
            
			try
			{
				Process process = startEngineProcess(engineInfo[i]);
				// Test data learns of the engine only after its process has actually started.
				_testData.reportEngineStart(engineInfo[i]);
				
				// The monitor watches the engine's port and reports into the shared test data.
				EngineMonitor engineMonitor = new EngineMonitor(engineInfo[i].getEnginePort(), _testData);
				engineMonitor.start();
				
				engineState.process = new JavaProcess(process, engineMonitor);
				
				engineState.success = true;
				
				// Unless something goes wrong, hold on to this process so that we can stop the engine later
				
				_processList.addProcess(engineInfo[i].getKey(), engineState.process);
			}
			catch (Exception e)
			{
				logger.error("Failed to launch engine", e);
				engineState.message = e.toString();
				engineState.success = false;
			}
			
			engineStates.put(engineInfo[i].getKey(), engineState);
        }
        
        for (String engineKey : engineStates.keySet())
        {
        	EngineState engineState = engineStates.get(engineKey);
        	if (engineState.process != null)
        	{
        		// Wait for handshake
                byte[] handshake = new byte[160];
                engineState.process.getProcess().getInputStream().read(handshake);
                if (handshake[0] == (byte)0 || !engineState.process.isAlive())
                {
                	// The engine stopped early, probably a help message was output to stderr
                	StringBuilder errorMessage = new StringBuilder();
                	byte[] buffer = new byte[1024];
                	int len;
                	// Collects standard error until read returns -1 at end of stream.
                	while ((len = engineState.process.getProcess().getErrorStream().read(buffer)) > 0)
                	{
                		errorMessage.append(new String(buffer, 0, len));
                	}
                	logger.error(errorMessage.toString());
                	engineState.message = errorMessage.toString();
                	engineState.success = false;
                }
                else
                {
                	// The whole 160-byte buffer is decoded, so a shorter handshake leaves trailing
                	// NUL characters in the message.
                	engineState.message = new String(handshake, "utf-8");
                	engineState.success = true;
                }
        	}
        }

        Message reply = new Message();
        // The count written is the number of engines requested, followed by one entry for each map
        // key.
        reply.appendInt(engineInfo.length);
        for (String engineKey : engineStates.keySet())
        {
        	reply.appendString(engineKey);
        	EngineState engineState = engineStates.get(engineKey);
        	if (engineState.success)
        	{
        		reply.appendAccept();
        		reply.appendString(engineState.message);
        	}
        	else
        	{
        		reply.appendFailWithReason(engineState.message);
        	}
        }
        messageStream.write(reply);
	}

	private Process startEngineProcess(EngineInfo engineInfo) throws IOException
	{
		ProcessBuilder processBuilder = new ProcessBuilder(engineInfo.getCommandLineArguments());
		
		for (String key : engineInfo.getEnvironment().keySet())
		{
			if (key.equals("PATH"))
			{
				// We need to specifically handle the PATH variable.  We need to add the search
				// directory to PATH, rather than overwriting PATH.
				
				if (Platform.isWindows())
				{
					// On Windows need to find out if the environment variable "PATH" exists.
					//  The actual capitalization of the environment variable is not defined.
					String pathKey = null;
					if (processBuilder.environment().containsKey("PATH"))
					{
						pathKey = "PATH";
					}
					else if (processBuilder.environment().containsKey("Path"))
					{
						pathKey = "Path";
					}
					else if (processBuilder.environment().containsKey("path"))
					{
						pathKey = "path";
					}
					
					if (pathKey != null)
					{
						// The engine's entry is appended after the existing value with ';', so
						// C:\Windows plus C:\engine\bin gives C:\Windows;C:\engine\bin. If none of
						// the three spellings is present, the engine's PATH entry is not applied.
						String value = String.format("%s;%s", processBuilder.environment().get(pathKey), engineInfo.getEnvironment().get(key));
						logger.info(String.format("Setting environment variable %s to %s", pathKey, value));
						processBuilder.environment().put(pathKey, value);
					}
				}
				else
				{
					// On other platforms the entry is appended with ':', so /usr/bin plus
					// /opt/engine gives /usr/bin:/opt/engine.
					String value = String.format("%s:%s", processBuilder.environment().get(key), engineInfo.getEnvironment().get(key));
					logger.info(String.format("Setting environment variable %s to %s", key, value));
					processBuilder.environment().put(key, value);
				}
			}
			else
			{
				// Any variable other than PATH replaces the inherited value outright.
				String value = engineInfo.getEnvironment().get(key);
				logger.info(String.format("Setting environment variable %s to %s", key, value));
				processBuilder.environment().put(key, value);
			}
		}
		
		logger.info(String.format("Starting engine: %s",  engineInfo.getCommandLine()));
		return processBuilder.start();
	}
	
	private EngineInfo[] readRequest(Message readStream) 
			throws NumberFormatException, BadValueException, UnsupportedEncodingException, IOException, InterruptedException, FatalCommunicationException
	{
		// Each entry begins with a call character that picks the EngineInfo type, and that object
		// then reads its own fields.
		int engineCount = (int) readStream.getInt();
		EngineInfo[] engineInfo = new EngineInfo[engineCount];
		
        for (int i = 0; i < engineCount; i++)
		{
        	char handler = readStream.getCall();
        	engineInfo[i] = createEngineInfo(handler);
			engineInfo[i].readRequest(readStream);
        }
		
        // This check runs after every engine has been read, so trailing data rejects the whole
        // request before any process starts.
        checkRequestReadFully();

        return engineInfo;
	}

	private EngineInfo createEngineInfo(char handler) throws BadValueException
	{
		switch (handler)
		{
			case START_CPP_ENGINE:
				return new EngineInfo();
			case START_JAVA_ENGINE:
				return new JavaEngineInfo();
			case START_CLR_ENGINE:
				checkDotNetFrameworkIsInstalled();
				return new EngineInfo();
			default:
				// An unknown handler aborts reading, so no engine from this request is launched.
				throw new BadValueException(String.format("Unknown engine handler %c", handler));
		}
	}
	
	private static void checkDotNetFrameworkIsInstalled() throws BadValueException
	{
		// Only the existence of the compiler at this fixed path under WINDIR is checked.
		File dotNetFramework = new File(System.getenv("WINDIR"), "Microsoft.NET/Framework/v4.0.30319/csc.exe");
		if (!dotNetFramework.exists())
		{
			throw new BadValueException(".NET 4 is not installed");
		}
	}
	
}
