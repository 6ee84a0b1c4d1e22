package org.dalreza.server.process.job;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.type.Timestamp;

/**
 * The stand-in database of the jobs webapp (src/test/webapp-jobs), as the job tests read it.
 */
public class JobsDB {

	private JobsDB() {
	}

	/**
	 * @return the rows of the query, each as an array of its columns (CLOBs as text)
	 */
	public static List<Object[]> rows(String sql, Object... args) throws Exception {
		Class.forName("org.dalreza.stubs.oracle.OracleStandInDriver");
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection c = DriverManager.getConnection("jdbc:oraclestandin:jobs", "sa", "standin");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getMetaData().getColumnType(i + 1) == java.sql.Types.CLOB ? rs.getString(i + 1) : rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * @return the first column of the first row, null without rows
	 */
	public static Object value(String sql, Object... args) throws Exception {
		List<Object[]> rows = rows(sql, args);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * Waits (20 s at most) until the first column of the query gives the expected value, as text.
	 */
	public static void waitFor(Object expected, String sql, Object... args) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Object found = value(sql, args);
		while (!Objects.equals(String.valueOf(expected), String.valueOf(found)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			found = value(sql, args);
		}
		assertEquals(String.valueOf(expected), String.valueOf(found));
	}

	/**
	 * Waits until the schedule's only occurrence (or all of them) is in the given state.
	 */
	public static void waitForState(String scheduleUUID, int state) throws Exception {
		waitFor(state, "SELECT MIN(STATE) FROM REF_JOBS_SCHEDULE WHERE UUID = ? HAVING MIN(STATE) = MAX(STATE)", scheduleUUID);
	}

	/**
	 * @return a schedule of the submitter starting the given milliseconds from now
	 */
	public static RefJobScheduleInfo schedule(String submitter, long fromNow) {
		RefJobScheduleInfo schedule = new RefJobScheduleInfo();
		schedule.setSubmitterIdentification(submitter);
		schedule.setStartDate(new Timestamp(System.currentTimeMillis() + fromNow));
		return schedule;
	}
}
