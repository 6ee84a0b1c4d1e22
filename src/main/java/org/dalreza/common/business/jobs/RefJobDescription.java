package org.dalreza.common.business.jobs;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBTable;

/**
 * Description of a batch job, a row of REF_JOBS_DESCRIPTION: the kind of job, what it runs
 * (the job class name for REF_BATCH_JOBS), a label and who created it.
 */
@DBTable(name = "REF_JOBS_DESCRIPTION")
public class RefJobDescription extends BusinessObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Unique key of the job description.
	 */
	@DBPrimaryKey
	@DBColumn(name = "UUID")
	private String uuid = null;

	/**
	 * Kind of job: "REF_BATCH_JOBS" or "REF_JS_BATCH_JOBS".
	 */
	@DBColumn(name = "JOB_TYPE")
	private String jobsType = null;

	/**
	 * What the job runs; for REF_BATCH_JOBS the full name of the job class.
	 */
	@DBColumn(name = "JOB_DESCRIPTION")
	private String jobsDescription = null;

	/**
	 * Readable name of the job.
	 */
	@DBColumn(name = "LABEL")
	private String label = null;

	/**
	 * Identification of who created the job description.
	 */
	@DBColumn(name = "CREATOR_IDENTIFICATION")
	private String creatorIdentification = null;

	public RefJobDescription() {
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getJobsType() {
		return jobsType;
	}

	public void setJobsType(String jobsType) {
		this.jobsType = jobsType;
	}

	public String getJobsDescription() {
		return jobsDescription;
	}

	public void setJobsDescription(String jobsDescription) {
		this.jobsDescription = jobsDescription;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCreatorIdentification() {
		return creatorIdentification;
	}

	public void setCreatorIdentification(String creatorIdentification) {
		this.creatorIdentification = creatorIdentification;
	}

	@Override
	public String toString() {
		return String.format("RefJobDescription[uuid=%s, type=%s, description=%s, label=%s, creator=%s]",
				uuid, jobsType, jobsDescription, label, creatorIdentification);
	}
}
