/*
 * A mutable record of one alert reported by an engine: its time, its severity, the group, virtual
 * user and script it came from, and its text. The setters do no checking, so each value is stored
 * exactly as given.
 */
package com.valvatix.injector;

public class Alert {
	
	/**
	 * Severity codes held in _severity; setSeverity does not limit it to these three values.
	 */
	public static final int Error = 0;
	public static final int Warning = 1;
	public static final int Information = 2;
	
	private long _time;
	private int _severity;
	private String _group;
	private int _vuIndex;
	private String _script;
	private String _message;
	public long getTime() {
		return _time;
	}
	public void setTime(long time) {
		_time = time;
	}
	public int getSeverity() {
		return _severity;
	}
	public void setSeverity(int severity) {
		_severity = severity;
	}
	public String getGroup() {
		return _group;
	}
	public void setGroup(String group) {
		_group = group;
	}
	public int getVUIndex() {
		return _vuIndex;
	}
	public void setVUIndex(int vuIndex) {
		_vuIndex = vuIndex;
	}
	public String getScript() {
		return _script;
	}
	public void setScript(String script) {
		_script = script;
	}
	public String getMessage() {
		return _message;
	}
	public void setMessage(String message) {
		_message = message;
	}

	
}
