package com.valvatix.injector;

import com.velraren.exception.BadValueException;
import com.valvatix.messaging.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Represents the metric data for a transaction or screen
 */
public class MetricData {
    private long _total;
    private long _count;

    private long _failTotal;
    private long _failCount;

    private long _min;
    private long _max;
    
    private ArrayList<Long> _transactionDurations;
    
    /**
     * Get the total duration of the transactions
     * @return the duration
     */
    public long getTotal() { return _total; }

    /**
     * Get the number of transactions 
     * @return the count 
     */
    public long getCount() { return _count; }

    /**
     * Get the total failing duration of the transactions
     * @return the failed duration
     */
    public long getFailTotal() { return _failTotal; }

    /**
     * Get the number of failed transactions 
     * @return failed count 
     */
    public long getFailCount() { return _failCount; }

    /**
     * Returns the live list, so changes made by the caller show in this object.
     */
    public ArrayList<Long> getDurations() { return _transactionDurations; }
    
    /**
     * Read the message containing the metric data
     * @param message The message 
     * @throws BadValueException 
     * @throws NumberFormatException 
     */
    public void read(Message message) throws NumberFormatException, BadValueException {
        // Fields are read in the order appendToMessage writes them: count, total, fail count, fail
        // total, min, max, then the duration count and the durations. Each read replaces the
        // duration list.
        _count = message.getInt();
        _total = message.getInt();
        _failCount =  message.getInt();
        _failTotal = message.getInt();
        _min = message.getInt();
        _max = message.getInt();
        int durationCount = (int)message.getInt();
        _transactionDurations = new ArrayList<Long>();
        for (int i = 0; i < durationCount; i++)
            _transactionDurations.add(message.getInt());
    }
    
    /**
     * Add the metrics from the specified data to this object
     * @param data The metric data to add 
     */
    public void add(MetricData data) {
        _count += data._count; 
        _total += data._total;
        _failCount += data._failCount;
        _failTotal += data._failTotal;
        // A fresh object starts with min and max at 0, and combining into it would keep min at 0.
        // copy sets _min first so the copy keeps the source's min. Example: source min 5 and max 9
        // give min(5,5)=5 and max(0,9)=9.
        _min = Math.min(_min, data._min);
        _max = Math.max(_max, data._max);
        _transactionDurations.addAll(data._transactionDurations);
    }
    
    /**
     * @return a new object holding the same figures as this one
     */
    public MetricData copy() {
        MetricData copy = new MetricData();
        copy._min = _min;
        copy._transactionDurations = new ArrayList<Long>();
        copy.add(this);
        return copy;
    }

    /**
     * Append the metric data to the specified message 
     * @param message The message to add the data to
     * @throws UnsupportedEncodingException 
     */
    public void appendToMessage(Message message) throws UnsupportedEncodingException {
        message.appendInt(_count);
        message.appendInt(_total);
        message.appendInt(_failCount);
        message.appendInt(_failTotal);
        message.appendInt(_min);
        message.appendInt(_max);
        // The duration count precedes the durations, as read expects.
        long transactionCount = _transactionDurations.size();
        message.appendInt(transactionCount);
        for (int i = 0; i< transactionCount; i++)
            message.appendInt(_transactionDurations.get(i));
    }
}
