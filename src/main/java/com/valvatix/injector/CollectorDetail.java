/*
 * Groups named numeric measurements for one sutHost. Adding a name again replaces its earlier
 * value, and getMeasurements returns the live map rather than a copy.
 */
package com.valvatix.injector;

import java.util.HashMap;

public class CollectorDetail {

	private String sutHost;
	private HashMap<String, Double> measurements;
	
	public CollectorDetail(String sutHost) {
		measurements = new HashMap<String, Double>();
		this.sutHost = sutHost;
	}

	public void addMeasurement(String name, Double value) {
		measurements.put(name, value);
	}

	public String getSutHost() {
		return sutHost;
	}

	public HashMap<String, Double> getMeasurements() {
		return measurements;
	}
	
}
