package org.dalreza.common.type;

import java.io.Serializable;
import java.util.Date;

/**
 * Application timestamp: a point in time mapped to an SQL TIMESTAMP column.
 */
public class Timestamp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date date;

	/**
	 * @param millis milliseconds since the epoch
	 */
	public Timestamp(long millis) {
		this.date = new Date(millis);
	}

	/**
	 * @return the timestamp as a java.util.Date (a copy)
	 */
	public Date getDate() {
		return new Date(date.getTime());
	}
}
