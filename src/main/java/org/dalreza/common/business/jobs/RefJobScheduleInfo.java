package org.dalreza.common.business.jobs;

import java.util.Hashtable;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.type.Timestamp;

/**
 * One schedule of a job, a row of REF_JOBS_SCHEDULE, keyed by UUID and ID_SCHEDULE_INSTANCE.<br>
 * STATE: 0 waiting, 1 taken/running, 2 ended, 3 failed. A repeat value of 0 (or null) means no
 * repeat on that unit.<br>
 * equals and hashCode are not overridden: the jobs manager keys running schedules by this object
 * while its state changes.
 */
@DBTable(name = "REF_JOBS_SCHEDULE")
public class RefJobScheduleInfo extends BusinessObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Schedule key.
	 */
	@DBPrimaryKey
	@DBColumn(name = "UUID")
	private String uuid = null;

	/**
	 * Occurrence of the schedule; with the UUID it identifies the row.
	 */
	@DBPrimaryKey
	@DBColumn(name = "ID_SCHEDULE_INSTANCE")
	private String scheduleInstance = null;

	/**
	 * When the job must start; null means now when the schedule is inserted.
	 */
	@DBColumn(name = "START_DATE")
	private Timestamp startDate = null;

	/**
	 * Last date for repeats, optional.
	 */
	@DBColumn(name = "END_DATE", isOmittableIntoInser = true)
	private Timestamp endDate = null;

	/**
	 * Repeat interval, days part.
	 */
	@DBColumn(name = "DAY")
	private Integer dayForRepeat = null;

	/**
	 * Repeat interval, hours part.
	 */
	@DBColumn(name = "HOUR")
	private Integer hourForRepeat = null;

	/**
	 * Repeat interval, minutes part.
	 */
	@DBColumn(name = "MINUTE")
	private Integer minuteForRepeat = null;

	/**
	 * Repeat interval, seconds part.
	 */
	@DBColumn(name = "SECOND")
	private Integer secondForRepeat = null;

	/**
	 * Execution state, 0 (waiting) for a new schedule.
	 */
	@DBColumn(name = "STATE")
	private Integer state = 0;

	/**
	 * Identification of who submitted the schedule.
	 */
	@DBColumn(name = "SUBMITTER_IDENTIFICATION")
	private String submitterIdentification = null;

	/**
	 * The scheduled job, loaded through JOB_UUID.
	 */
	@DBColumn(name = "JOB_UUID", isComplex = true)
	@DBRelationClass(foreignKey = { "JOB_UUID" }, primaryKey = { "UUID" })
	private RefJobDescription jobDescription = null;

	/**
	 * Job parameters; stored as XML in JOB_PARAMETER by the data access, not mapped as a column.
	 */
	private Hashtable<String, Object> jobParameter = null;

	public RefJobScheduleInfo() {
	}

	/**
	 * Checks the schedule values before it is submitted.
	 * 
	 * @throws RefException
	 *             when a repeat value is negative or the end date precedes the start date
	 */
	public void checkIntegrityValues() throws RefException {
		if (isNegative(dayForRepeat) || isNegative(hourForRepeat) || isNegative(minuteForRepeat)
				|| isNegative(secondForRepeat)) {
			throw new RefException(String.format("Negative repeat value in schedule %s", this));
		}
		if (startDate != null && endDate != null && endDate.getDate().before(startDate.getDate())) {
			throw new RefException(String.format("End date before start date in schedule %s", this));
		}
	}

	private boolean isNegative(Integer value) {
		return value != null && value < 0;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getScheduleInstance() {
		return scheduleInstance;
	}

	public void setScheduleInstance(String scheduleInstance) {
		this.scheduleInstance = scheduleInstance;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(Timestamp endDate) {
		this.endDate = endDate;
	}

	public Integer getDayForRepeat() {
		return dayForRepeat;
	}

	public void setDayForRepeat(Integer dayForRepeat) {
		this.dayForRepeat = dayForRepeat;
	}

	public Integer getHourForRepeat() {
		return hourForRepeat;
	}

	public void setHourForRepeat(Integer hourForRepeat) {
		this.hourForRepeat = hourForRepeat;
	}

	public Integer getMinuteForRepeat() {
		return minuteForRepeat;
	}

	public void setMinuteForRepeat(Integer minuteForRepeat) {
		this.minuteForRepeat = minuteForRepeat;
	}

	public Integer getSecondForRepeat() {
		return secondForRepeat;
	}

	public void setSecondForRepeat(Integer secondForRepeat) {
		this.secondForRepeat = secondForRepeat;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getSubmitterIdentification() {
		return submitterIdentification;
	}

	public void setSubmitterIdentification(String submitterIdentification) {
		this.submitterIdentification = submitterIdentification;
	}

	public RefJobDescription getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(RefJobDescription jobDescription) {
		this.jobDescription = jobDescription;
	}

	public Hashtable<String, Object> getJobParameter() {
		return jobParameter;
	}

	public void setJobParameter(Hashtable<String, Object> jobParameter) {
		this.jobParameter = jobParameter;
	}

	@Override
	public String toString() {
		return String.format(
				"RefJobScheduleInfo[uuid=%s, instance=%s, state=%s, start=%s, end=%s, repeat d/h/m/s=%s/%s/%s/%s, submitter=%s, job=%s]",
				uuid, scheduleInstance, state, startDate == null ? null : startDate.getDate(),
				endDate == null ? null : endDate.getDate(), dayForRepeat, hourForRepeat, minuteForRepeat,
				secondForRepeat, submitterIdentification, jobDescription == null ? null : jobDescription.getUUID());
	}
}
