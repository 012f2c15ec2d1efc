/*
 * Immutable pairing of an Event with the catch-up flag that arrived with it.
 */
package com.valvatix.injector;

import com.valvatix.messaging.Event;

public class EventEntry {
	private final Event _event;
	private final boolean _isCatchup;
	
	public EventEntry(Event event, boolean isCatchup) {
		_event = event;
		_isCatchup = isCatchup;
	}

	public Event getEvent() {
		return _event;
	}

	public boolean isCatchup() {
		return _isCatchup;
	}

}
