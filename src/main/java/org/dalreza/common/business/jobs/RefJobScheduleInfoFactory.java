package org.dalreza.common.business.jobs;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.dalreza.common.type.Timestamp;

/**
 * Builds schedules from the {@link RefBacthJobDescription} annotation of a batch job.
 */
public class RefJobScheduleInfoFactory {

	/**
	 * Pattern of the dates written in the annotation, e.g. "2024-01-31 23:00:00".
	 */
	public static final String ANNOTATION_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final RefJobScheduleInfoFactory instance = new RefJobScheduleInfoFactory();

	private RefJobScheduleInfoFactory() {
	}

	public static RefJobScheduleInfoFactory getInstance() {
		return instance;
	}

	/**
	 * Creates a schedule with the start date, end date and repeat values of the annotation. The
	 * UUID and the submitter are left to the caller.
	 * 
	 * @throws ParseException
	 *             when a date does not follow {@link #ANNOTATION_DATE_PATTERN}
	 */
	public RefJobScheduleInfo getScheduleFormAnnotation(RefBacthJobDescription description) throws ParseException {
		RefJobScheduleInfo result = new RefJobScheduleInfo();
		result.setStartDate(parse(description.startDate()));
		if (!description.endDate().equals("")) {
			result.setEndDate(parse(description.endDate()));
		}
		result.setDayForRepeat(description.dayForRepeat());
		result.setHourForRepeat(description.hourForRepeat());
		result.setMinuteForRepeat(description.minuteForRepeat());
		result.setSecondForRepeat(description.secondForRepeat());
		return result;
	}

	private Timestamp parse(String date) throws ParseException {
		return new Timestamp(new SimpleDateFormat(ANNOTATION_DATE_PATTERN).parse(date).getTime());
	}
}
