package com.valvatix.messaging;

/**
 * A logged event from a test run
 */
public class Event
{

	public static final int NULL_EVENT = 0;
	public static final int CONNECT = 1;
	public static final int END_ACTIVITY = 2;
	public static final int ERROR = 3;
	public static final int WARNING = 4;
	public static final int TIMEOUT = 5;
	public static final int START_TRANSACTION = 6;
	public static final int END_TRANSACTION = 7;
	public static final int SYNC = 8;
	public static final int FAIL_TRANSACTION = 9;
	public static final int EXIT = 10;
	public static final int START = 11;
	public static final int END = 12;
	public static final int MESSAGE = 13;
	public static final int START_ACTIVITY = 14;
	public static final int PASS = 15;
	public static final int FAIL = 16;
	public static final int START_TIMING = 17;
	public static final int END_TIMING = 18;
	public static final int FAIL_TIMING = 19;
	public static final int SUSPEND_TRANSACTION = 20;
	public static final int RESUME_TRANSACTION = 21;
	public static final int CURRENT_SCRIPT = 22;
	public static final int METRIC = 23;
	public static final int START_REQUEST = 24;
	public static final int END_REQUEST = 25;
	public static final int RECORD_TRANSACTION = 26;
	public static final int RECORD_REQUEST = 27;
	public static final int MAX_TAG = 28;

	/**
	 * Indexed by the tag constants above, so entry order must match their values exactly. The 28
	 * entries correspond to MAX_TAG.
	 */
	public static final String[] descriptions =
	{ "null", "Connect", "End activity", "Error", "Warning", "Timeout", "Start transaction", "End transaction", "Sync", "Fail transaction", "Exit", "Start", "End", "Message", "Start activity", "Pass", "Fail", "Start timing", "End timing", "Fail timing",
			"Suspend transaction", "Resume transaction", "Current script", "Metric", "Start Request", "End Request", "Transaction", "Request" };

	public static String getDescription(int tag)
	{
		// Tags outside 0..descriptions.length-1, including negatives, give "unknown: <tag>"
		// instead of an index exception.
		if (tag <= descriptions.length - 1 && tag >= 0)
			return descriptions[tag];
		else
			return "unknown: " + tag;
	}

	private int _type;
	/**
	 * -1 marks an elapsed time that has not been set.
	 */
	private int _elapsedMilliseconds = -1;
	private String _info = "";
	private String _id = "";
	private String _groupName;
	private String _jmeterTestPlanName = "";
	private int _virtualUser;
	/**
	 * -1 marks no thread, as the short constructor passes.
	 */
	private int _threadID = -1;

	public Event(int type, String id, String info, int t, String groupName, int virtualUser, int threadID)
	{
		_type = type;
		_elapsedMilliseconds = t;
		_id = id;
		_info = info;
		_groupName = groupName;
		_virtualUser = virtualUser;
		_threadID = threadID;
	}

	public Event(int type, String id, String info, int t)
	{
		// Group name defaults to "", and virtual user and thread id both default to -1.
		this(type, id, info, t, "", -1, -1);
	}

	public Event()
	{
		// A blank NULL_EVENT with zero elapsed time and empty id and info.
		this(NULL_EVENT, "", "", 0);
	}

	public String toString()
	{
		// Uses the null-safe getters, so a null id or info prints as an empty string.
		return " at: " + _elapsedMilliseconds + " type: " + getDescription() + " id: " + getId() + " info: " + getInfo();
	}

	public final int getElapsedTime()
	{
		return _elapsedMilliseconds;
	}

	public final void setElapsedTime(int elapsedMilliseconds)
	{
		_elapsedMilliseconds = elapsedMilliseconds;
	}

	public String getDescription()
	{
		return getDescription(_type);
	}

	public final int getLogEntryType()
	{
		return _type;
	}

	public final void setLogEntryType(int type)
	{
		_type = type;
	}

	public final String getId()
	{
		// Setters accept null. The getter maps it to "" so callers never get null back.
		if (_id == null)
			return "";
		return _id;
	}

	public final void setId(String id)
	{
		_id = id;
	}

	public final String getInfo()
	{
		if (_info == null)
			return "";
		return _info;
	}

	public final void setInfo(String info)
	{
		_info = info;
	}

	/** gets the name of the test script in which this log event originated */
	public final String getGroupName()
	{
		return _groupName;
	}

	/** sets the name of the test script in which this entry originated */
	public final void setGroupName(String groupName)
	{
		_groupName = groupName;
	}

	/** gets the virtual user id in which this log event originated */
	public final int getVirtualUser()
	{
		return _virtualUser;
	}

	/** sets the virtual user id in which this log event originated */
	public final void setVirtualUser(int virtualUser)
	{
		_virtualUser = virtualUser;
	}

	/**
	 * gets the id of the thread running this event
	 */
	public final int getThreadID()
	{
		return _threadID;
	}

	/**
	 * sets the id of the thread running this event
	 */
	public final void setThreadID(int threadID)
	{
		_threadID = threadID;
	}

	/** converts the elapsed time to an HH:MM:SS string representation */
	public String getElapsedTimeAsString()
	{
		// A duration, not a time of day: hours go past 24 and no time zone applies.
		return String.format("%02d:%02d:%02d", _elapsedMilliseconds / 3600000, _elapsedMilliseconds / 60000 % 60, _elapsedMilliseconds / 1000 % 60);
	}

	
	/**
	 * gets the name of the test plan in which this log event originated
	 * @return String
	 */
	public String getJmeterTestPlanName()
	{
		return _jmeterTestPlanName;
	}

	
	/**
	 * sets the name of the test plan in which this log event originated
	 * @param jmeterTestPlanName The test plan name to set.
	 */
	public void setJmeterTestPlanName(String jmeterTestPlanName)
	{
		this._jmeterTestPlanName = jmeterTestPlanName;
	}
}
