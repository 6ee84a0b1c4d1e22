package org.dalreza.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting helper.
 */
public class DateHelper {

	/**
	 * Pattern of the texts returned by getString.
	 */
	public static final String DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";

	private static final DateHelper instance = new DateHelper();

	private DateHelper() {
	}

	public static DateHelper getInstance() {
		return instance;
	}

	/**
	 * @return the date as text with {@link #DATE_PATTERN}, "" for null
	 */
	public String getString(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}
}
