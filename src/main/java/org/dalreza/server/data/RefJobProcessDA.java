/*
 * Stores batch job definitions and their schedules in two tables, REF_JOBS_DESCRIPTION and
 * REF_JOBS_SCHEDULE, building SQL with the sqlbuilder classes and running it through the helpers
 * inherited from DataAccess. Schedule rows are matched by UUID, usually together with
 * ID_SCHEDULE_INSTANCE. Their STATE and HB_RUN columns carry a run cycle: getNextAvailableSchedule
 * picks due rows in state 0, updateScheduleStatus and updateScheduleHeartBeat record progress, and
 * resetTimeoutJob puts stalled rows back to state 0. Job parameters travel as a Hashtable
 * serialized to XML with XStream; addNewScheduleForJob and updateScheduleParameter write it, and
 * fillScheduleParameterByScheduleUUID reads it back. lockScheduleTable and
 * getCleanedScheduleLogForWrite take row locks with SELECT ... FOR UPDATE, and those locks last
 * until the connection's transaction ends.
 */
package org.dalreza.server.data;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dalreza.common.business.jobs.RefBacthJobDescription;
import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.common.type.Timestamp;
import org.dalreza.server.db.sqlbuilder.DeleteSqlBuilder;
import org.dalreza.server.db.sqlbuilder.InsertUpdateBuilder;
import org.dalreza.server.db.sqlbuilder.SqlBuilder;
import org.dalreza.server.db.sqlbuilder.SqlSubCondition;
import org.dalreza.server.db.sqlbuilder.SqlTable;
import org.dalreza.server.process.job.RefBatchJob;

public class RefJobProcessDA extends DataAccess {

	/**
	 * Per-instance logger, obtained from RTTFLogManager in the constructor under this class's
	 * name.
	 */
	Logger logger = null;

	public RefJobProcessDA() {
		logger = RTTFLogManager.getLogInstance(RefJobProcessDA.class.getName());
	}

	/**
	 * Removes a job description together with every schedule whose JOB_UUID points at it.
	 */
	public void deleteJobDescription(RefJobDescription jobDescirption) throws SQLException {

		// Schedules go first, so no schedule row is left referring to a description that no longer
		// exists.
		deleteJobScheduleByJobUUID(jobDescirption.getUUID());

		DeleteSqlBuilder dsql = new DeleteSqlBuilder();
		dsql.addTable(RefJobDescription.class);
		dsql.addCondition(true, "UUID = ?");

		PreparedStatement ps = getPreparedStatementForSQLBuilder(dsql);
		ps.setString(1, jobDescirption.getUUID());
		executeInsertUpdateAndClose(ps);

	}
	
	/**
	 * Deletes every schedule of the job, across all instances, because only JOB_UUID is matched.
	 */
	public void deleteJobScheduleByJobUUID(String jobUUID) throws SQLException {
		DeleteSqlBuilder dsql = new DeleteSqlBuilder();
		dsql.addTable(RefJobScheduleInfo.class);
		dsql.addCondition(true, "JOB_UUID = ?");

		PreparedStatement ps = getPreparedStatementForSQLBuilder(dsql);
		ps.setString(1, jobUUID);
		executeInsertUpdateAndClose(ps);
	}
	
	/**
	 * Both filters compare lower-cased values, so "Export" and "EXPORT" select the same rows; the
	 * two placeholders are bound in the order the conditions were added.
	 */
	public Vector<RefJobDescription> getJobDescriptionForTypeAndCreator(String jobType, String jobCreator) throws Throwable {

		PreparedStatement ps = null;
		SqlBuilder masterSelect = new SqlBuilder();
		SqlTable tab = masterSelect.addTable(RefJobDescription.class);
		masterSelect.addTableColumnToSelect(tab.getTableName(), "*");
		masterSelect.addCondition(true, "lower(job_type) = lower(?)");
		masterSelect.addCondition(true, "lower(creator_identification) = lower(?)");

		ps = getPreparedStatementForSQLBuilder(masterSelect);
		ps.setString(1, jobType);
		ps.setString(2, jobCreator);

		return (Vector<RefJobDescription>) executeQueryPreparedStatementAndClose(ps, RefJobDescription.class, null, null, false);

	}

	/**
	 * Returns at most numberOfJobThatCanBeExecuted schedules that are due (start_date not in the
	 * future) and still in state 0, earliest start first.
	 */
	public Vector<RefJobScheduleInfo> getNextAvailableSchedule(int numberOfJobThatCanBeExecuted) throws Throwable {

		PreparedStatement ps = null;

		SqlBuilder masterSelect = new SqlBuilder();
		SqlBuilder oderedSelect = new SqlBuilder();
		
		// Dettagli del select più interno
		oderedSelect.addTable("REF_JOBS_SCHEDULE");
		oderedSelect.addTableColumnToSelect("REF_JOBS_SCHEDULE", "*");
		oderedSelect.addCondition(true, "start_date <= systimestamp");
		oderedSelect.addCondition(true, "state = 0");
		oderedSelect.addFooter("order by start_date asc");
		
		// Dettagli del select mastter
		masterSelect.addTable("ORDERED_SELECT");
		masterSelect.addTableColumnToSelect("ORDERED_SELECT", "*");
				
		// The ordering sits in the inner select because Oracle assigns rownum before an ORDER BY
		// at the same level. For example, with five due rows and a limit of 3, the outer rownum
		// filter keeps the three with the oldest start_date.
		masterSelect.setTableAsInnerSelect("ORDERED_SELECT", oderedSelect);
		// This is the only placeholder in the statement, so index 1 receives the limit.
		masterSelect.addCondition(true, "rownum <= ?");

		logger.info("Select per job successivo ");
		
		ps = getPreparedStatementForSQLCommand(masterSelect.toString());
		ps.setInt(1, numberOfJobThatCanBeExecuted);

		return (Vector<RefJobScheduleInfo>) executeQueryPreparedStatementAndClose(ps, RefJobScheduleInfo.class, null, null, false);

	}

	/**
	 * Asks Oracle to refresh the materialized view ref_job_schedule_mview, which
	 * createScheduleUnion reads its start dates from.
	 */
	public void updatePrecompiledScheduleTable() throws Throwable {
		String resultUsername = null;
		CallableStatement cstmt = null;
		try {
			cstmt = getConnection().prepareCall("begin DBMS_SNAPSHOT.REFRESH('ref_job_schedule_mview'); end;");
			cstmt.execute();
			resultUsername = cstmt.getString(1);

			if (resultUsername == null) {
				throw new Throwable("Errore nella creazione della username");
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			closeCallableSet(cstmt);
		}
	}


	/**
	 * The row locks taken by this SELECT ... FOR UPDATE stay held after the statement is closed,
	 * until the transaction commits or rolls back. Any other transaction running the same
	 * statement therefore waits until then.
	 */
	public void lockScheduleTable() throws Throwable {

		PreparedStatement ps = null;

		logger.info("Inizio lock REF_JOBS_ACQUIRING_LOCK");
		String lockSelect = "select * from REF_JOBS_ACQUIRING_LOCK for update";
		try {
			ps = getConnection().prepareStatement(lockSelect);
			ps.execute();
		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
			logger.info("Fine lock REF_JOBS_SCHEDULE");
		}

	}

	/**
	 * Passes the schedule's UUID and instance identifier, in that order, to the stored procedure
	 * REF_JOB_MANAGE_SCHEDULE; nothing is read back.
	 */
	public void callProcedureForScheduleRepeat(RefJobScheduleInfo schedule) throws Throwable {
		CallableStatement cstmt = null;
		try {
			cstmt = getConnection().prepareCall("{call REF_JOB_MANAGE_SCHEDULE(?,?)}");
			cstmt.setString(1, schedule.getUUID());
			cstmt.setString(2, schedule.getScheduleInstance());

			cstmt.execute();
		} catch (Throwable e) {
			throw e;
		} finally {
			closeCallableSet(cstmt);
		}
	}
	
	/**
	 * Puts schedules in state 1 or 3 back to state 0 and clears HB_RUN when they look stalled,
	 * which lets getNextAvailableSchedule pick them up again.
	 */
	public void resetTimeoutJob() throws Throwable {
		PreparedStatement ps = null;

		try {
			InsertUpdateBuilder sql = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);
			sql.addTable("REF_JOBS_SCHEDULE");
			sql.addColumnAndValue("STATE", 0);
			sql.addNullColumnAndType("HB_RUN", java.sql.Types.TIMESTAMP);
			
			// Only rows in one of these two states are candidates; other states are never touched
			// here.
			sql.addCondition(true, "STATE IN (1, 3)");
			
			SqlSubCondition sub1 = sql.addSubCondition(true);
			
			// First case: a heartbeat exists but is older than ten minutes. For example, a last
			// HB_RUN at 10:00 makes the row eligible from 10:10 onwards.
			SqlSubCondition sub11 = sub1.addSubCondition(false);
			sub11.addCondition(true, "HB_RUN < CURRENT_TIMESTAMP - INTERVAL '10' MINUTE");
			sub11.addCondition(true, "HB_RUN IS NOT NULL");

			// Prima impostazione?
			SqlSubCondition sub12 = sub1.addSubCondition(false);
			sub12.addCondition(true, "START_DATE < CURRENT_TIMESTAMP - INTERVAL '10' MINUTE");
			sub12.addCondition(true, "HB_RUN IS NULL");
			
			ps = getPreparedStatementForInputUpdateBuilder(sql);

			ps.executeUpdate();
		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
		}

	}
	
	/**
	 * Sets STATE on one schedule instance. When scheduleInstance is null, the instance condition
	 * is left out and every row with that UUID is updated.
	 */
	public void updateScheduleStatus(String scheduleUUID, String scheduleInstance, Integer state) throws Throwable {

		PreparedStatement ps = null;
		InsertUpdateBuilder stateUpdate = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);

		try {
			stateUpdate.addTable("REF_JOBS_SCHEDULE");
			stateUpdate.addColumnAndValue("STATE", state);
			stateUpdate.addCondition(true, "UUID=?");

			if (scheduleInstance != null){
				stateUpdate.addCondition(true, "ID_SCHEDULE_INSTANCE=?");
			}

			ps = getPreparedStatementForSQLCommand(stateUpdate.toString());

			// fillPreparedStatement binds the SET values first, and the index it returns is used
			// as the next free placeholder, so the WHERE values follow the SET values.
			Integer idx = stateUpdate.fillPreparedStatement(ps);
			ps.setString(idx++, scheduleUUID);
			
			// The same null test as above decides whether a second WHERE placeholder exists; the
			// two checks must stay in step or the bind count will not match the SQL.
			if (scheduleInstance != null){
				ps.setString(idx++, scheduleInstance);
			}

			ps.executeUpdate();

		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
		}
	}
	
	/**
	 * Replaces JOB_PARAMETER with the XStream XML form of the given Hashtable. As in
	 * updateScheduleStatus, a null scheduleInstance updates every instance of the UUID.
	 */
	public void updateScheduleParameter(String scheduleUUID, String scheduleInstance, Hashtable<String, Object> paramter) throws Throwable {

		PreparedStatement ps = null;
		InsertUpdateBuilder parameterUpdate = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);
		ByteArrayOutputStream xmlBaos = new ByteArrayOutputStream();		 

		try {
			parameterUpdate.addTable("REF_JOBS_SCHEDULE");
			
			// Prepara la conversione del parametro
			XStream xs = new XStream(new DomDriver());
			// The XML is written as UTF-8 bytes and decoded with the same charset on the next
			// line, so non-ASCII parameter text keeps its characters.
			xs.toXML(paramter, new OutputStreamWriter(xmlBaos,"UTF-8"));
			
			parameterUpdate.addColumnAndValue("JOB_PARAMETER", new String(xmlBaos.toByteArray(), "UTF-8"));
			parameterUpdate.addCondition(true, "UUID=?");

			if (scheduleInstance != null){
				parameterUpdate.addCondition(true, "ID_SCHEDULE_INSTANCE=?");
			}

			ps = getPreparedStatementForSQLCommand(parameterUpdate.toString());

			Integer idx = parameterUpdate.fillPreparedStatement(ps);
			ps.setString(idx++, scheduleUUID);
			
			if (scheduleInstance != null){
				ps.setString(idx++, scheduleInstance);
			}

			ps.executeUpdate();

		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
		}
	}

	
	/**
	 * Deletes one instance, or every instance of the UUID when scheduleInstance is null.
	 */
	public void deleteScheduleByScheduleUUID(String scheduleUUID, String scheduleInstance) throws Throwable {

		// Binding starts at 1 because a DELETE has no SET values ahead of the WHERE placeholders.
		int idx = 1;
		PreparedStatement ps = null;
		DeleteSqlBuilder scheduleDelete = new DeleteSqlBuilder();

		try {
			scheduleDelete.addTable("REF_JOBS_SCHEDULE");
			scheduleDelete.addCondition(true, "UUID=?");

			if (scheduleInstance != null){
				scheduleDelete.addCondition(true, "ID_SCHEDULE_INSTANCE=?");
			}

			ps = getPreparedStatementForSQLCommand(scheduleDelete.toString());

			ps.setString(idx++, scheduleUUID);
			
			if (scheduleInstance != null){
				ps.setString(idx++, scheduleInstance);
			}

			ps.executeUpdate();

		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
		}
	}
	
	
	
	

	/**
	 * Inserts the description and returns the same object it was given. A random UUID is assigned
	 * first if none is set, so the caller can read the key after the call.
	 */
	public RefJobDescription addJobDescription(RefJobDescription descriptionForJob) throws Throwable {

		PreparedStatement ps = null;
		InsertUpdateBuilder descriptionInsert = new InsertUpdateBuilder();

		try {
			
			if (descriptionForJob.getUUID() == null){
				descriptionForJob.setUUID(UUID.randomUUID().toString());
			}
			
			descriptionInsert.fillWithBusinessClass(descriptionForJob);

			ps = getPreparedStatementForSQLCommand(descriptionInsert.toString());

			descriptionInsert.fillPreparedStatement(ps);

			ps.executeUpdate();

		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
		}

		return descriptionForJob;
	}
	
	/**
	 * Inserts a schedule row linked to jobUUID, filling a UUID and an instance identifier with
	 * random UUIDs when they are missing; scheduleInfo is changed in place.
	 */
	public void addNewScheduleForJob(RefJobScheduleInfo scheduleInfo, String jobUUID) throws Throwable {
		PreparedStatement ps = null;
		ByteArrayOutputStream xmlBaos = new ByteArrayOutputStream();
		InsertUpdateBuilder scheduleInsert = new InsertUpdateBuilder();

		try {
			
			if (scheduleInfo.getUUID() == null){
				scheduleInfo.setUUID(UUID.randomUUID().toString());
			}
			
			if (scheduleInfo.getScheduleInstance() == null){
				scheduleInfo.setScheduleInstance(UUID.randomUUID().toString());
			}
			
			// A null parameter table leaves JOB_PARAMETER out of the insert.
			// fillScheduleParameterByScheduleUUID then finds no XML and leaves the object's
			// parameter unchanged.
			if (scheduleInfo.getJobParameter() != null){
				XStream xs = new XStream(new DomDriver());
				xs.toXML(scheduleInfo.getJobParameter(), new OutputStreamWriter(xmlBaos,"UTF-8"));
				
				scheduleInsert.addColumnAndValue("JOB_PARAMETER", new String(xmlBaos.toByteArray(), "UTF-8"));
			}
			
			// LOG starts as an empty CLOB rather than NULL, which getCleanedScheduleLogForWrite
			// also relies on before it hands out a writable locator.
			scheduleInsert.addColumnAndValue("LOG", "$EMPTY_CLOB()");
			scheduleInsert.addColumnAndBoundValue("JOB_UUID", jobUUID);
			scheduleInsert.addColumnAndBoundValue("ID_SCHEDULE_INSTANCE", scheduleInfo.getScheduleInstance());
			
			
			// Without an explicit start date, the row gets the database's current timestamp, which
			// makes it due straight away for getNextAvailableSchedule.
			if (scheduleInfo.getStartDate() != null){
				scheduleInsert.addColumnAndValue("START_DATE", scheduleInfo.getStartDate());				
			}
			else{
				scheduleInsert.addColumnAndValue("START_DATE", "$CURRENT_TIMESTAMP");				
			}
			
			if (scheduleInfo.getEndDate() != null){
				scheduleInsert.addColumnAndValue("END_DATE", scheduleInfo.getEndDate());				
			}

			// The explicit columns above are added before the fields taken from the business
			// object.
			scheduleInsert.fillWithBusinessClass(scheduleInfo);

			ps = getPreparedStatementForSQLCommand(scheduleInsert.toString());

			scheduleInsert.fillPreparedStatement(ps);

			ps.executeUpdate();

		} catch (Throwable e) {
			throw e;
		} finally {
			closePreparedStatement(ps);
		}

	}
	
	/**
	 * Makes an existing schedule instance runnable again. It resets STATE to 0, sets a new
	 * START_DATE (now if when is null), and writes the object's current repeat interval fields to
	 * the row.
	 */
	public void relaunchSchedule(RefJobScheduleInfo scheduleInfo, Timestamp when) throws SQLException {

		InsertUpdateBuilder iuB = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);
		iuB.addTable(RefJobScheduleInfo.class);
		
		if (when != null){
			// The project's Timestamp type is converted to java.sql.Timestamp through its Date,
			// keeping millisecond precision.
			iuB.addColumnAndValue("START_DATE", new java.sql.Timestamp(when.getDate().getTime()));
		}
		else{
			iuB.addColumnAndValue("START_DATE", "$CURRENT_TIMESTAMP");
		}
		
		iuB.addColumnAndValue("STATE", 0); // Lo mette da eseguire

		// Copia l'elenco attuale dei valori del RefJobScheduleInfo
		iuB.addColumnAndValue("DAY", scheduleInfo.getDayForRepeat());
		iuB.addColumnAndValue("HOUR", scheduleInfo.getHourForRepeat());
		iuB.addColumnAndValue("MINUTE", scheduleInfo.getMinuteForRepeat());
		iuB.addColumnAndValue("SECOND", scheduleInfo.getSecondForRepeat());

		iuB.addCondition(true, "UUID=?");
		iuB.addCondition(true, "ID_SCHEDULE_INSTANCE=?");

		PreparedStatement ps = getPreparedStatementForSQLBuilder(iuB);
		// WHERE values are bound after the SET values, starting from the index that
		// fillPreparedStatement returns.
		int idx = iuB.fillPreparedStatement(ps);

		ps.setString(idx++, scheduleInfo.getUUID());
		ps.setString(idx++, scheduleInfo.getScheduleInstance());
		
		executeInsertUpdateAndClose(ps);
	}

	/**
	 * Finds a schedule by UUID and exact START_DATE. The Date is passed as a millisecond
	 * timestamp, so a stored value that differs by even one millisecond does not match.
	 */
	public RefJobScheduleInfo getScheduleByUUIDEData(String uuid, Date startDate) throws Throwable {

		PreparedStatement ps = null;
		RefJobScheduleInfo resultSchedule = null;
		SqlBuilder scheduleJob = null;

		scheduleJob = new SqlBuilder();
		scheduleJob.addTable("REF_JOBS_SCHEDULE");
		scheduleJob.addTableColumnToSelect("REF_JOBS_SCHEDULE", "*");
		scheduleJob.addCondition(true, "UUID=?");
		scheduleJob.addCondition(true, "START_DATE=?");

		ps = getPreparedStatementForSQLCommand(scheduleJob.toString());
		ps.setString(1, uuid);
		ps.setTimestamp(2, new java.sql.Timestamp(startDate.getTime()));

		resultSchedule = (RefJobScheduleInfo) executeQuerySingleResultPreparedStatementAndClose(ps, RefJobScheduleInfo.class, null, null, true);
		
		return resultSchedule;
	}
	
	/**
	 * Looks up one schedule instance by its UUID and ID_SCHEDULE_INSTANCE pair.
	 */
	public RefJobScheduleInfo getScheduleByUUIDEIstanza(String uuid, String istance) throws Throwable {

		PreparedStatement ps = null;
		RefJobScheduleInfo resultSchedule = null;
		SqlBuilder scheduleJob = null;

		scheduleJob = new SqlBuilder();
		scheduleJob.addTable("REF_JOBS_SCHEDULE");
		scheduleJob.addTableColumnToSelect("REF_JOBS_SCHEDULE", "*");
		scheduleJob.addCondition(true, "UUID=?");
		scheduleJob.addCondition(true, "ID_SCHEDULE_INSTANCE=?");

		ps = getPreparedStatementForSQLCommand(scheduleJob.toString());
		ps.setString(1, uuid);
		ps.setString(2, istance);

		resultSchedule = (RefJobScheduleInfo) executeQuerySingleResultPreparedStatementAndClose(ps, RefJobScheduleInfo.class, null, null, true);
		
		return resultSchedule;
	}
	
	/**
	 * Deletes exactly the rows matching both UUID and instance; unlike
	 * deleteScheduleByScheduleUUID, the instance is always required.
	 */
	public void deleteScheduleByUUIDEIstanza(String uuid, String istance) throws Throwable {

		PreparedStatement ps = null;
		DeleteSqlBuilder delSQLBuilder = new DeleteSqlBuilder();
		
		delSQLBuilder.addTable("REF_JOBS_SCHEDULE");
		delSQLBuilder.addCondition(true, "UUID=?");
		delSQLBuilder.addCondition(true, "ID_SCHEDULE_INSTANCE=?");

		ps = getPreparedStatementForSQLCommand(delSQLBuilder.toString());
		ps.setString(1, uuid);
		ps.setString(2, istance);

		executeInsertUpdateAndClose(ps);
		
	}

	/**
	 * Returns every instance stored under the schedule UUID, as a Vector.
	 */
	public Vector<RefJobScheduleInfo> getScheduleByUUID(String uuid) throws Throwable {
		PreparedStatement ps = null;
		SqlBuilder scheduleJob = null;

		scheduleJob = new SqlBuilder();
		scheduleJob.addTable("REF_JOBS_SCHEDULE");
		scheduleJob.addTableColumnToSelect("REF_JOBS_SCHEDULE", "*");
		scheduleJob.addCondition(true, "UUID=?");

		ps = getPreparedStatementForSQLCommand(scheduleJob.toString());
		ps.setString(1, uuid);

		return (Vector<RefJobScheduleInfo>) executeQueryPreparedStatementAndClose(ps, RefJobScheduleInfo.class, null, null, true);
	}


	public RefJobDescription getJobDescriptionByUUID(String uuid) throws Throwable {

		PreparedStatement ps = null;
		RefJobDescription result = null;
		SqlBuilder descriptionSelect = null;

		descriptionSelect = new SqlBuilder();
		descriptionSelect.addTable("REF_JOBS_DESCRIPTION");
		descriptionSelect.addTableColumnToSelect("REF_JOBS_DESCRIPTION", "*");
		descriptionSelect.addCondition(true, "uuid=?");

		ps = getPreparedStatementForSQLCommand(descriptionSelect.toString());
		ps.setString(1, uuid);
		
		result = (RefJobDescription) executeQuerySingleResultPreparedStatementAndClose(ps, RefJobDescription.class, null, null, false);

		return result;
	}
	
	/**
	 * Looks up the description whose uuid equals the customUUID declared in the
	 * RefBacthJobDescription annotation on the job class; a null class gives null without
	 * querying.
	 */
	public RefJobDescription getJobDescriptionByAnnotation(Class<? extends RefBatchJob> batchJobClass) throws Throwable {

		PreparedStatement ps = null;
		RefJobDescription result = null;
		SqlBuilder descriptionSelect = null;

		if (batchJobClass == null){
			return null;
		}
		
		RefBacthJobDescription description = batchJobClass.getAnnotation(RefBacthJobDescription.class);

		descriptionSelect = new SqlBuilder();
		descriptionSelect.addTable("REF_JOBS_DESCRIPTION");
		descriptionSelect.addTableColumnToSelect("REF_JOBS_DESCRIPTION", "*");
		descriptionSelect.addCondition(true, "uuid=?");

		ps = getPreparedStatementForSQLCommand(descriptionSelect.toString());
		ps.setString(1, description.customUUID());
		
		result = (RefJobDescription) executeQuerySingleResultPreparedStatementAndClose(ps, RefJobDescription.class, null, null, false);

		return result;
		
	}

	/**
	 * Loads only JOB_PARAMETER for the schedule instance and deserializes it into the object's
	 * parameter table.
	 */
	public void fillScheduleParameterByScheduleUUID(RefJobScheduleInfo scheduleInfo) throws Throwable {

		ResultSet rs = null;
		PreparedStatement ps = null;
		SqlBuilder scheduleJob = null;

		try {
			scheduleJob = new SqlBuilder();
			scheduleJob.addTable("REF_JOBS_SCHEDULE");
			scheduleJob.addTableColumnToSelect("REF_JOBS_SCHEDULE", "JOB_PARAMETER");
			scheduleJob.addCondition(true, "UUID=?");
			scheduleJob.addCondition(true, "ID_SCHEDULE_INSTANCE=?");

			ps = getPreparedStatementForSQLCommand(scheduleJob.toString());
			ps.setString(1, scheduleInfo.getUUID());
			ps.setString(2, scheduleInfo.getScheduleInstance());

			rs = ps.executeQuery();

			if (rs.next()) {
				String paramXml = rs.getString(1);
				
				// A missing row, a NULL column or an empty string all leave the current parameter
				// on scheduleInfo untouched.
				if (paramXml == null || paramXml.length() <= 0){
					return;
				}
				
				XStream xs = new XStream(new DomDriver());
				scheduleInfo.setJobParameter((Hashtable) xs.fromXML(paramXml));
			}

		} catch (Throwable e) {
			throw e;
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}
	}
	
	/**
	 * Stamps HB_RUN with the database time; resetTimeoutJob compares that column against a
	 * ten-minute window.
	 */
	public void updateScheduleHeartBeat(RefJobScheduleInfo scheduleInfo, boolean firstHB) throws Throwable {

		ResultSet rs = null;
		PreparedStatement ps = null;
		InsertUpdateBuilder scheduleJob = null;

		try {
			scheduleJob = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);
			scheduleJob.addTable("REF_JOBS_SCHEDULE");
			scheduleJob.addColumnAndValue("HB_RUN", "$CURRENT_TIMESTAMP");
			
			// On the first heartbeat, EXEC_START_DATE is also set, recording when execution
			// actually began.
			if (firstHB){
				scheduleJob.addColumnAndValue("EXEC_START_DATE", "$CURRENT_TIMESTAMP");
			}

			scheduleJob.addCondition(true, "UUID=?");
			scheduleJob.addCondition(true, "ID_SCHEDULE_INSTANCE=?");

			ps = getPreparedStatementForSQLCommand(scheduleJob.toString());
			ps.setString(1, scheduleInfo.getUUID());
			ps.setString(2, scheduleInfo.getScheduleInstance());

			executeInsertUpdateAndClose(ps);

		} catch (Throwable e) {
			throw e;
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}
	}

	/**
	 * Returns true only when exactly one description has this uuid. Zero rows, more than one row,
	 * or any SQLException all give false.
	 */
	public boolean checkIfJobDescriptionExist(String descriptionUUID) {

		ResultSet rs = null;
		boolean result = false;
		PreparedStatement ps = null;

		try {
			SqlBuilder checkExistenceofJobDesc = new SqlBuilder();

			checkExistenceofJobDesc.addTable("REF_JOBS_DESCRIPTION");
			checkExistenceofJobDesc.addPseudoColumntoSelect("count(*)");
			checkExistenceofJobDesc.addCondition(true, "uuid = ?");

			ps = getPreparedStatementForSQLCommand(checkExistenceofJobDesc.toString());
			ps.setString(1, descriptionUUID);

			rs = ps.executeQuery();
			result = rs.next() && rs.getInt(1) == 1;

		} catch (SQLException e) {

			return result;

		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}

		return result;
	}

	/**
	 * Same rule as checkIfJobDescriptionExist, applied to a schedule UUID and an exact START_DATE.
	 */
	public boolean checkIfScheduleExist(String scheduleUUID, Date startDate) {

		ResultSet rs = null;
		boolean result = false;
		PreparedStatement ps = null;

		try {
			SqlBuilder checkExistenceOfSchedule = new SqlBuilder();

			checkExistenceOfSchedule.addTable("REF_JOBS_SCHEDULE");
			checkExistenceOfSchedule.addPseudoColumntoSelect("count(*)");
			checkExistenceOfSchedule.addCondition(true, "uuid = ?");
			checkExistenceOfSchedule.addCondition(true, "START_DATE = ?");

			ps = getPreparedStatementForSQLCommand(checkExistenceOfSchedule.toString());
			ps.setString(1, scheduleUUID);
			ps.setTimestamp(2, new java.sql.Timestamp(startDate.getTime()));

			rs = ps.executeQuery();
			result = rs.next() && rs.getInt(1) == 1;

		} catch (SQLException e) {

			return result;

		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}

		return result;
	}

	/**
	 * Empties the LOG column of one schedule instance, then re-reads the row with FOR UPDATE and
	 * returns its CLOB locator, or null if no row matches.
	 */
	public Clob getCleanedScheduleLogForWrite(String scheduleUUID, String instance) throws SQLException {

		Clob result = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {

			// Set log to clob_empty 
			InsertUpdateBuilder iub = new InsertUpdateBuilder(InsertUpdateBuilder.MODE_UPDATE);
			
			iub.addTable("REF_JOBS_SCHEDULE");
			iub.addColumnAndValue("log", "$EMPTY_CLOB()");
			iub.addCondition(true, "uuid = ?");
			iub.addCondition(true, "ID_SCHEDULE_INSTANCE = ?");
			
			ps = getPreparedStatementForSQLCommand(iub.toString());
			ps.setString(1, scheduleUUID);
			ps.setString(2, instance);
			
			// The update runs first so that the locator read below points at an empty CLOB rather
			// than the old log text.
			executeInsertUpdateAndClose(ps);

			// Acquire  log with for update
			SqlBuilder getScheduleLogSQL = new SqlBuilder();

			getScheduleLogSQL.addTable("REF_JOBS_SCHEDULE");
			getScheduleLogSQL.addTableColumnToSelect("REF_JOBS_SCHEDULE", "*");
			getScheduleLogSQL.addCondition(true, "uuid = ?");
			getScheduleLogSQL.addCondition(true, "ID_SCHEDULE_INSTANCE = ?");
			// Oracle lets a CLOB be written through its locator only while the row is locked,
			// which is why the row is selected FOR UPDATE.
			getScheduleLogSQL.addFooter("FOR UPDATE");

			ps = getPreparedStatementForSQLCommand(getScheduleLogSQL.toString());

			ps.setString(1, scheduleUUID);
			ps.setString(2, instance);
			
			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getClob("log");
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}

		return result;
	}

	
	/**
	 * Returns the descriptions that have at least one schedule, joined through the distinct
	 * job_uuid values. With a null submitter, the filter is left out and every scheduled job is
	 * returned.
	 */
	public Vector<RefJobDescription> getJobDescriptionBySubmitter(String submitterIdentifier) throws Throwable {

		PreparedStatement ps = null;
		SqlBuilder descriptionSelect = new SqlBuilder();
		SqlBuilder innerSelect = new SqlBuilder();
		
		innerSelect.addTable("REF_JOBS_SCHEDULE");
		innerSelect.addPseudoColumntoSelect("distinct(job_uuid)");
		if (submitterIdentifier != null){
			// The submitter match ignores case.
			innerSelect.addCondition(true, "UPPER(submitter_identification) = UPPER(?)");
		}
		
		descriptionSelect.addTableAlias("REF_JOBS_DESCRIPTION", "job");
		descriptionSelect.addTableAlias("SCHEDULE", "schd");
		
		
		descriptionSelect.setTableAsInnerSelect("SCHEDULE", innerSelect);
		
		descriptionSelect.addTableColumnToSelect("REF_JOBS_DESCRIPTION", "*");
		descriptionSelect.addCondition(true, "job.uuid=schd.job_uuid");
		

		ps = getPreparedStatementForSQLCommand(descriptionSelect.toString());

		// The placeholder exists only when a submitter filter was added
		if (submitterIdentifier != null){
			ps.setString(1, submitterIdentifier);
		}

		return (Vector<RefJobDescription>) executeQueryPreparedStatementAndClose(ps, RefJobDescription.class, null, null, false);

	}

	
	/**
	 * Returns all descriptions whose creator matches case-insensitively.
	 */
	public Vector<RefJobDescription> getJobDescriptionByCreator(String creatorIdentifier) throws Throwable {

		PreparedStatement ps = null;
		SqlBuilder descriptionSelect = new SqlBuilder();

		SqlTable rjd = descriptionSelect.addTable(RefJobDescription.class);
		
		descriptionSelect.addTableColumnToSelect(rjd.getTableName(), "*");
		descriptionSelect.addCondition(true, "UPPER(CREATOR_IDENTIFICATION)=UPPER(?)");

		ps = getPreparedStatementForSQLCommand(descriptionSelect.toString());

		ps.setString(1, creatorIdentifier);

		return (Vector<RefJobDescription>) executeQueryPreparedStatementAndClose(ps, RefJobDescription.class, null, null, false);

	}

	/**
	 * Returns the schedules of one job for one submitter, newest START_DATE first. The submitter
	 * is bound first because its condition is added first.
	 */
	public Vector<RefJobScheduleInfo> getScheduleByJobUUIDAndSubmitter(String jobUUID, String submitterIdentifier) throws Throwable {

		PreparedStatement ps = null;
		SqlBuilder scheduleSelect = new SqlBuilder();

		scheduleSelect.addTableAlias("REF_JOBS_SCHEDULE", "schd");
		scheduleSelect.addTableColumnToSelect("REF_JOBS_SCHEDULE", "*");
		scheduleSelect.addCondition(true, "UPPER(schd.submitter_identification) = UPPER(?)");
		scheduleSelect.addCondition(true, "schd.job_uuid=?");
		scheduleSelect.addFooter("order by schd.start_date desc");
		
		ps = getPreparedStatementForSQLCommand(scheduleSelect.toString());

		ps.setString(1, submitterIdentifier);
		ps.setString(2, jobUUID);

		return (Vector<RefJobScheduleInfo>) executeQueryPreparedStatementAndClose(ps, RefJobScheduleInfo.class, null, null, true);

	}


	/**
	 * Builds, but does not run, a select joining REF_JOBS_SCHEDULE with REF_JOB_SCHEDULE_MVIEW on
	 * UUID and instance. START_DATE is taken from the materialized view and every other column
	 * from the schedule table, so its results reflect the view as of its last refresh.
	 */
	public SqlBuilder createScheduleUnion() {

		SqlBuilder getScheduleSql = new SqlBuilder();

		getScheduleSql.addTableAlias("REF_JOBS_SCHEDULE", "sched");
		getScheduleSql.addTableAlias("REF_JOB_SCHEDULE_MVIEW", "sched_mview");
		
		getScheduleSql.addPseudoColumntoSelect("sched.UUID,sched.ID_SCHEDULE_INSTANCE,sched_mview.START_DATE,sched.END_DATE,sched.DAY,sched.HOUR,sched.MINUTE,sched.SECOND,sched.EXECUTE_ON_WEEK_DAY,sched.JOB_UUID,sched.JOB_PARAMETER,sched.STATE,sched.SUBMITTER_IDENTIFICATION");
		getScheduleSql.addCondition(true, "sched.UUID=sched_mview.UUID");
		getScheduleSql.addCondition(true, "sched.ID_SCHEDULE_INSTANCE=sched_mview.ID_SCHEDULE_INSTANCE");
		
		return getScheduleSql;
	}

	/**
	 * Reads the whole log of one schedule instance as text. It returns null when no row matches or
	 * when any SQLException occurs.
	 */
	public String getScheduleLogAsString(String scheduleUUID, String scheduleInstance) {
		String result = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			SqlBuilder getScheduleLogSQL = new SqlBuilder();

			getScheduleLogSQL.addTable("REF_JOBS_SCHEDULE");
			getScheduleLogSQL.addTableColumnToSelect("REF_JOBS_SCHEDULE", "log");
			getScheduleLogSQL.addCondition(true, "uuid = ?");
			getScheduleLogSQL.addCondition(true, "ID_SCHEDULE_INSTANCE = ?");
			
			ps = getPreparedStatementForSQLCommand(getScheduleLogSQL.toString());
			ps.setString(1, scheduleUUID);
			ps.setString(2, scheduleInstance);

			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			}

		} catch (SQLException e) {
			return result;
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}
		return result;
	}

}
