package org.dalreza.common.business.jobs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a batch job class for the jobs manager: its label, the fixed UUID of its job
 * description and, optionally, a schedule built by {@link RefJobScheduleInfoFactory}.<br>
 * Dates use the pattern {@link RefJobScheduleInfoFactory#ANNOTATION_DATE_PATTERN}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RefBacthJobDescription {

	/**
	 * Readable name of the job.
	 */
	String label();

	/**
	 * Fixed UUID of the job description (and of the schedule built from this annotation).
	 */
	String customUUID();

	/**
	 * First start of the job; "" only registers the job, with no schedule.
	 */
	String startDate() default "";

	/**
	 * Last date for repeats; "" for none.
	 */
	String endDate() default "";

	/**
	 * Repeat interval, days part (0 = none).
	 */
	int dayForRepeat() default 0;

	/**
	 * Repeat interval, hours part (0 = none).
	 */
	int hourForRepeat() default 0;

	/**
	 * Repeat interval, minutes part (0 = none).
	 */
	int minuteForRepeat() default 0;

	/**
	 * Repeat interval, seconds part (0 = none).
	 */
	int secondForRepeat() default 0;
}
