package org.dalreza.common.mvc;

import java.io.Serializable;

/**
 * Event passed between controllers and views: what happened, who raised it and its data.
 */
public class ViewNotifyEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object eventKind;
	private final Object eventSource;
	private final Object eventData;

	public ViewNotifyEvent(Object eventKind, Object eventSource, Object eventData) {
		this.eventKind = eventKind;
		this.eventSource = eventSource;
		this.eventData = eventData;
	}

	/**
	 * @return the kind of the event
	 */
	public Object getEventKind() {
		return eventKind;
	}

	/**
	 * @return the object that raised the event
	 */
	public Object getEventSource() {
		return eventSource;
	}

	/**
	 * @return the data carried by the event
	 */
	public Object getEventData() {
		return eventData;
	}
}
