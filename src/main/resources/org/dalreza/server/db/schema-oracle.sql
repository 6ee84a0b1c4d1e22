-- Objects only Oracle runs; run after schema.sql (SQL*Plus style: the procedure ends with a '/' line).
-- The test stand-in for Oracle (stubs/) gives H2 a plain view and a Java alias with the same rule instead.

-- Schedules seen by the schedule search (RefJobProcessDA.createScheduleUnion), refreshed on demand
-- by RefJobProcessDA.updatePrecompiledScheduleTable.
CREATE MATERIALIZED VIEW REF_JOB_SCHEDULE_MVIEW REFRESH COMPLETE ON DEMAND AS
	SELECT UUID, ID_SCHEDULE_INSTANCE, START_DATE FROM REF_JOBS_SCHEDULE;

-- Called after a run ({call REF_JOB_MANAGE_SCHEDULE(?,?)}, RefJobProcessDA.callProcedureForScheduleRepeat).
-- A schedule with a repeat interval (DAY, HOUR, MINUTE, SECOND; null counts as 0; summed) gets its next
-- occurrence: a new ID_SCHEDULE_INSTANCE, START_DATE moved on by the interval (by as many intervals as
-- needed to come after now, so missed occurrences are not run one by one), STATE 0, an empty LOG, the
-- other columns copied. None when the interval is 0, when the new start is past END_DATE, or when the
-- schedule already has a later occurrence (a job run again after a failure adds none).
CREATE OR REPLACE PROCEDURE REF_JOB_MANAGE_SCHEDULE(p_uuid IN VARCHAR2, p_instance IN VARCHAR2) AS
	v_start TIMESTAMP;
	v_end TIMESTAMP;
	v_seconds NUMBER;
	v_next TIMESTAMP;
	v_late INTERVAL DAY(9) TO SECOND;
	v_guid VARCHAR2(32);
BEGIN
	SELECT s.START_DATE, s.END_DATE,
		NVL(s.DAY, 0) * 86400 + NVL(s.HOUR, 0) * 3600 + NVL(s.MINUTE, 0) * 60 + NVL(s.SECOND, 0)
		INTO v_start, v_end, v_seconds
		FROM REF_JOBS_SCHEDULE s
		WHERE s.UUID = p_uuid AND s.ID_SCHEDULE_INSTANCE = p_instance;

	IF v_seconds <= 0 THEN
		RETURN;
	END IF;
	v_next := v_start + NUMTODSINTERVAL(v_seconds, 'SECOND');
	IF v_next <= LOCALTIMESTAMP THEN
		v_late := LOCALTIMESTAMP - v_next;
		v_next := v_next + NUMTODSINTERVAL((FLOOR((EXTRACT(DAY FROM v_late) * 86400 + EXTRACT(HOUR FROM v_late) * 3600
			+ EXTRACT(MINUTE FROM v_late) * 60 + EXTRACT(SECOND FROM v_late)) / v_seconds) + 1) * v_seconds, 'SECOND');
	END IF;
	IF v_end IS NOT NULL AND v_next > v_end THEN
		RETURN;
	END IF;

	-- New instance id in the form of java.util.UUID.toString(), as the Java code makes them
	SELECT LOWER(RAWTOHEX(SYS_GUID())) INTO v_guid FROM DUAL;

	INSERT INTO REF_JOBS_SCHEDULE (UUID, ID_SCHEDULE_INSTANCE, JOB_UUID, START_DATE, END_DATE, DAY, HOUR, MINUTE,
		SECOND, EXECUTE_ON_WEEK_DAY, JOB_PARAMETER, STATE, SUBMITTER_IDENTIFICATION, LOG)
	SELECT s.UUID,
		SUBSTR(v_guid, 1, 8) || '-' || SUBSTR(v_guid, 9, 4) || '-' || SUBSTR(v_guid, 13, 4) || '-'
			|| SUBSTR(v_guid, 17, 4) || '-' || SUBSTR(v_guid, 21, 12),
		s.JOB_UUID, v_next, s.END_DATE, s.DAY, s.HOUR, s.MINUTE, s.SECOND, s.EXECUTE_ON_WEEK_DAY,
		s.JOB_PARAMETER, 0, s.SUBMITTER_IDENTIFICATION, EMPTY_CLOB()
	FROM REF_JOBS_SCHEDULE s
	WHERE s.UUID = p_uuid AND s.ID_SCHEDULE_INSTANCE = p_instance
		AND NOT EXISTS (SELECT 1 FROM REF_JOBS_SCHEDULE d WHERE d.UUID = p_uuid AND d.START_DATE > s.START_DATE);
EXCEPTION
	WHEN NO_DATA_FOUND THEN
		NULL;
END;
/
