package org.dalreza.server.data;

import java.util.Vector;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.data.paging.PagingDataAccess;
import org.dalreza.server.db.sqlbuilder.SqlBuilder;

/**
 * Paged search over the job schedules (REF_JOBS_SCHEDULE). A schedule is keyed by UUID and
 * ID_SCHEDULE_INSTANCE; pages are returned as {@link RefJobScheduleInfo} with their job
 * description.<br>
 * Search parameters, both optional (null or missing = no filter): [0] submitter identification
 * (case-insensitive), [1] job description UUID. Results are ordered by start date, newest first.
 */
public class SearchJobScheduleDA extends PagingDataAccess {

	/**
	 * The only search type of this data access.
	 */
	public static final String JOB_SCHEDULE_SEARCH = "REF_JOB_SCHEDULE";

	public SearchJobScheduleDA() {
	}

	@Override
	public String[] getManagedSearchTypes() {
		return new String[] { JOB_SCHEDULE_SEARCH };
	}

	/**
	 * @return 2 (UUID and ID_SCHEDULE_INSTANCE) for the schedule search, 0 for any other type
	 */
	@Override
	public int getPrimaryKeyNumberForType(String searchType) {
		return JOB_SCHEDULE_SEARCH.equals(searchType) ? 2 : 0;
	}

	/**
	 * Builds the select of the schedule keys. The key store runs it as given, with no parameter
	 * binding, so the filter values are written as quoted SQL literals.
	 */
	@Override
	public String getPagedSearchSQLBySearchType(String searchType, Object[] searchObject) throws Throwable {
		checkSearchType(searchType);

		String submitter = getSearchValue(searchObject, 0);
		String jobUUID = getSearchValue(searchObject, 1);

		SqlBuilder search = new SqlBuilder();
		search.addTable("REF_JOBS_SCHEDULE");
		search.addTableColumnToSelect("REF_JOBS_SCHEDULE", "UUID");
		search.addTableColumnToSelect("REF_JOBS_SCHEDULE", "ID_SCHEDULE_INSTANCE");
		if (submitter != null) {
			search.addCondition(true,
					String.format("UPPER(SUBMITTER_IDENTIFICATION) = UPPER('%s')", correctStringForSQL(submitter)));
		}
		if (jobUUID != null) {
			search.addCondition(true, String.format("JOB_UUID = '%s'", correctStringForSQL(jobUUID)));
		}
		search.addFooter("order by START_DATE desc, UUID, ID_SCHEDULE_INSTANCE");

		return search.toString();
	}

	/**
	 * @return the schedules of the given keys, in the same order
	 */
	@Override
	public Vector<RefJobScheduleInfo> getPagedElement(String searchType, Vector<Vector<String>> keyElements)
			throws Throwable {
		checkSearchType(searchType);

		Vector<RefJobScheduleInfo> result = new Vector<RefJobScheduleInfo>();
		RefJobProcessDA jobDA = (RefJobProcessDA) getDataAccessInstance(RefJobProcessDA.class);
		for (Vector<String> key : keyElements) {
			RefJobScheduleInfo schedule = jobDA.getScheduleByUUIDEIstanza(key.get(0), key.get(1));
			if (schedule != null) {
				result.add(schedule);
			}
		}
		return result;
	}

	private void checkSearchType(String searchType) throws RefException {
		if (!JOB_SCHEDULE_SEARCH.equals(searchType)) {
			throw new RefException(String.format("Search type %s not managed", searchType), 1,
					"SearchJobScheduleDA::checkSearchType");
		}
	}

	/**
	 * @return the search value at the index as text, null when absent
	 */
	private String getSearchValue(Object[] searchObject, int index) {
		if (searchObject == null || searchObject.length <= index || searchObject[index] == null) {
			return null;
		}
		return searchObject[index].toString();
	}
}
