/*
 * Describes one engine to launch: its port, its command-line arguments, an environment map, a run
 * status that starts as Running, and a key that alone decides equality and hashing. readRequest
 * fills these from a Message in a fixed order, and getCommandLine renders the arguments as one
 * quoted string.
 */
package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EngineInfo {
	
	public enum EngineStatus {Running, Stopped, Aborted, Exited}

	private String _key;
	private Map<String, String> _environment;
	private List<String> _commandLineArguments;
	private int _enginePort;
	private EngineStatus _status;
	
	public EngineInfo() {
		_commandLineArguments = new ArrayList<String>();
		_status = EngineStatus.Running;
	}
	
	@Override
	public int hashCode() {
		// This throws NullPointerException until readRequest or setKey sets a key, so the object
		// must not be put in a hash collection before then.
		return _key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EngineInfo) {
			EngineInfo other = (EngineInfo)obj;
			return _key.equals(other._key);
		}
		return false;
	}

	public void readRequest(Message request) throws BadValueException, UnsupportedEncodingException, IOException, InterruptedException
	{	   
		// Field order must match the sender: port int, first argument, remaining argument list,
		// key, environment dictionary. Arguments are appended, so a second call adds to the list.
		setEnginePort((int)request.getInt());
		_commandLineArguments.add(request.getString());
		_commandLineArguments.addAll(request.getStringList());
		
		_key = request.getString();
		
		_environment = request.getDictionary();
	}
	
	public String getKey() {
		return _key;
	}
	
	public Map<String, String> getEnvironment() {
		return _environment;
	}
	
	public List<String> getCommandLineArguments() {
		return _commandLineArguments;
	}

	public String getCommandLine() {
		// Each argument is wrapped in double quotes without escaping, so the arguments a and b c
		// give "a" "b c"; trim drops the final space.
		StringBuilder builder = new StringBuilder();
		for (String arg : _commandLineArguments) {
			builder.append('"');
			builder.append(arg);
			builder.append('"');
			builder.append(' ');
		}
		return builder.toString().trim();
	}

	protected void setKey(String key) {
		_key = key;
	}
	
	protected void setEnvironment(Map<String, String> environment) {
		_environment = environment;
	}

	public int getEnginePort() {
		return _enginePort;
	}

	protected void setEnginePort(int enginePort) {
		_enginePort = enginePort;
	}

	public EngineStatus getStatus() {
		return _status;
	}

	public void setStatus(EngineStatus status) {
		this._status = status;
	}
}
