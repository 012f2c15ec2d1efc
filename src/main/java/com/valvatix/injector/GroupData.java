/*
 * Keeps one group's per-engine data: VU details keyed by VU index, and three MetricDataCollection
 * maps keyed by engine port. Each add replaces the entry under the same key. Each getter builds a
 * fresh collection that merges the data from every engine.
 */
package com.valvatix.injector;

import java.util.Collection;
import java.util.HashMap;

/**
 * Stores test data for a particular group 
 */
public class GroupData {

	private HashMap<Integer, VUDetail> _vuDetails;
	private HashMap<Integer, MetricDataCollection> _transactions;
	private HashMap<Integer, MetricDataCollection> _timings;
	private HashMap<Integer, MetricDataCollection> _metrics;
	
	public GroupData() {
		_vuDetails = new HashMap<Integer, VUDetail>();
		_transactions = new HashMap<Integer, MetricDataCollection>();
		_timings = new HashMap<Integer, MetricDataCollection>();
		_metrics = new HashMap<Integer, MetricDataCollection>();
	}
	
	public void addVUDetail(VUDetail vuDetail) {
		// A later detail for the same VU index replaces the earlier one, whichever engine sent it.
		_vuDetails.put(vuDetail.getVUIndex(), vuDetail);
	}
	
	public Collection<VUDetail> getVUDetails() {
		return _vuDetails.values();
	}
	
	public void addTransactionData(int enginePort, String transactionName, MetricData transactionData) {
		addEngineDataToCollection(enginePort, transactionName, transactionData, _transactions);
	}
	
	public void addTimingData(int enginePort, String timingName, MetricData timingData) {
		addEngineDataToCollection(enginePort, timingName, timingData, _timings);
	}
	
	public void addMetricData(int enginePort, String metricName, MetricData metricData) {
		addEngineDataToCollection(enginePort, metricName, metricData, _metrics);
	}

	public MetricDataCollection getTransactions() {
		return sumCollections(_transactions.values());
	}

	public MetricDataCollection getTimings() {
		return sumCollections(_timings.values());
	}

	public MetricDataCollection getMetrics() {
		return sumCollections(_metrics.values());
	}

	private static void addEngineDataToCollection(int enginePort, String name,
			MetricData metricData, HashMap<Integer, MetricDataCollection> collection) {
		// Lazily creates the collection for a port the first time that port reports, then stores
		// the named data in it.
		MetricDataCollection metricDataCollection = collection.get(enginePort);
		if (metricDataCollection == null) {
			metricDataCollection = new MetricDataCollection();
			collection.put(enginePort, metricDataCollection);
		}
		metricDataCollection.put(name, metricData);
	}
	
	/**
	 * Builds a new MetricDataCollection on each call and merges every engine's collection into it
	 * with add; if no engine has reported, it stays empty.
	 */
	private static MetricDataCollection sumCollections(Collection<MetricDataCollection> collection) {
		MetricDataCollection all = new MetricDataCollection();
		for (MetricDataCollection metricData : collection) {
			all.add(metricData);
		}
		return all;
	}

}
