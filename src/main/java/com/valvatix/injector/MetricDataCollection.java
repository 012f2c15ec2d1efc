package com.valvatix.injector;

import com.valvatix.messaging.Message;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a set of metric data for transactions and / or screens
 */
public class MetricDataCollection {
    /**
     * Keyed by metric name; HashMap iteration order decides the order entries are written.
     */
    private HashMap<String, MetricData> _collection;

    /**
     * Create a new metric data collection initially with 0 entries
     */
    public MetricDataCollection() {
        _collection = new HashMap<String, MetricData>();
    }
    
    /**
     * Add or combine the metric data item into the collection. If 
     * already exists the metrics are combined. Otherwise added
     * @param metricName The name of the metric e.g. transaction name
     * @param metricData The metric
     */
    public void add(String metricName, MetricData metricData) {
        // The first add for a name stores a copy, so later combines never change the caller's
        // object.
        MetricData existingData = _collection.get(metricName);
        if (existingData == null)
            _collection.put(metricName, metricData.copy()); // New element, so combining never changes what is added
        else // Combine
            existingData.add(metricData);
    }
    
    /**
     * Add an item to the collection. If already exists the old is 
     * replaced by the new
     * @param metricName The name of the metric e.g. transaction name
     * @param metricData The metric
     */
    public void put(String metricName, MetricData metricData) {
        // Stores the caller's object itself, so later adds under that name change that object.
        _collection.put(metricName, metricData);
    }

    /**
     * Add or combine all the metric data items from the specified collection into this collection
     * @param metricDataCollection The collection of metric data 
     */
    public void add(MetricDataCollection metricDataCollection) {
        for (Map.Entry<String, MetricData> entry : metricDataCollection._collection.entrySet())
            add(entry.getKey(), entry.getValue());
    }

    /**
     * Append the metric data to the specified message 
     * @param message The message to add the data to
     * @throws UnsupportedEncodingException 
     */
	public void appendToMessage(Message message) throws UnsupportedEncodingException {
		// The entry count comes first, then each name followed by its metric data.
		message.appendInt(_collection.size());
		for (Map.Entry<String, MetricData> entry : _collection.entrySet()) {
			message.appendString(entry.getKey());
			entry.getValue().appendToMessage(message);
		}
	}
}
