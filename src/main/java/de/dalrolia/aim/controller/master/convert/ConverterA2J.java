/*
 * Reads data from the *_NEW_TMP tables, fills a set of tmp_* help tables, then writes return-code
 * reactions into ctrl_cfgjsrcreaction. convertcAsciiToJJdbc runs every step in a fixed order:
 * setup scripts, return-code classes from the text configuration, one help-table fill per private
 * method, the cascii2jjdbc.sql script, the reaction step, and last the validation queries. Most
 * fill steps read with one query and write through a batched prepared insert. Several of them
 * group ordered rows by a key and flush one insert each time the key changes, plus once after the
 * loop. Each step commits itself whenever the connection is not in autocommit mode, and the
 * validation queries only log warnings.
 */
package de.dalrolia.aim.controller.master.convert;

import de.dalrolia.aim.controller.lib.CfgJobStepRcReaction;
import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.CfgRcValue;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJobStep;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * this is the converter from Ascii Data to Java Jdbc
 */
public class ConverterA2J extends Converter {
	/**
	 * return code reactions used when the job configuration is missing
	 */
	private static final String[][] FALL_BACK_RC_REACTION = { { "OK", "echo \"Missing job configuration on conversion C==>J.\"" },
			{ "NOT_OK", "echo \"Missing job_configuration on conversion C==>J.\"" } };

	/** JobStatus bit 3 -> JobEntry suspend */
	private static final int BIT_SUSP = 4;

	/** accbits bit 7 -> JobEntry ordering_on */
	private static final int BIT_SEQUENTIAL = 64;

	/** bit 5 = 16 -> accounting_on */
	private static final int BIT_ACCOUNTING_ON = 16;

	/** component attributes -> bit 3 archive data */
	private static final int BIT_ARCHIVE = 4;

	/** component attributes -> bit 4 keep data */
	private static final int BIT_KEEP = 8;

	/**
	 * Ctrl settings
	 * 
	 * @param maxBatchCount
	 * @param fetchSize
	 * @throws Exception
	 */
	public ConverterA2J(final int maxBatchCount, final int fetchSize) throws Exception {
		// Both values go unchanged to the Converter base class, which decides how they are used.
		super(maxBatchCount, fetchSize);
	}

	/**
	 * analyses the existing A-Ascii-database and copies the necessary data to
	 * the Controller J-Jdbc J2Ascii Database additionally some data are
	 * converted
	 * 
	 * The ascii database must have the documented table-'schema'
	 * 
	 * @throws Exception
	 *             when a sql-exception occur
	 * */
	public void convertcAsciiToJJdbc() throws Exception {

		// Each step below depends on tables filled by earlier steps, so the order of calls must be
		// kept. Any exception stops the run at that step, and the steps that already ran keep the
		// rows they committed.
		userInfo("convertcAsciiToJJdbc start");

		Date start = new Date();

		boolean isAutocommitEnabled = false;
		// The drop script runs before the create script, and the two calls pass different values
		// as the second sqlExec argument. Both run with autocommit disabled.
		sqlExec("dropTmpTables.sql", false, isAutocommitEnabled);
		sqlExec("createTmpTables.sql", true, isAutocommitEnabled);

		dbCreate();

		// initATOJCfg inserts into tmp_rcclass, so the tables made by the setup calls above must
		// already exist when it runs.
		initATOJCfg();

		// Every step from here on queries the *_NEW_TMP tables, so this import has to come before
		// them.
		cAsciiDbImport();

		genFunccallIndex();

		generateCtrlCfgJslIds();

		ctrlCfgJslPrepare();

		// This step and ctrlCfgJslPrepare both insert into tmp_jselectAttr. They are kept apart by
		// the param column: ON_ERROR and ON_RETRY rows come from the first step, ACCOUNTING_ON
		// rows from this one.
		ctrlCfgJslPrepareAccountingOn();

		ctrlCfgJslPrepare3();

		ctrlCfgJslAccUsrcol();

		jselectAsciiPrepare();

		jobflags();

		jobstepflags();

		boolean isAutocommitEnabled2 = true;
		// The conversion script runs only after every help-table fill above has finished, and this
		// time with autocommit enabled. The explicit commit below still covers a connection that
		// reports autocommit off.
		sqlExec("cascii2jjdbc.sql", true, isAutocommitEnabled2);
		if (!getConnection().getAutoCommit()) {
			getConnection().commit();
		}
		// Reads tmp_ctrl_cfgjsrcreaction_base and writes ctrl_cfgjsrcreaction directly. It pairs
		// each database job step with the in-memory job configuration returned by getCfgJob.
		readCtrlCfgJsRcReactionData();

		// validation checks, problems are only logged
		checkAssignValue();
		checkEmptyObjectPath();
		checkLostJselectEntries();
		checkEmptyEventParameterNames();
		checkLostObjectEntries();
		// The duration logged below covers the whole run, the validation checks included.
		Date end = new Date();

		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " convertcAsciiToJJdbc ");
		}
		userInfo(durationString(start, end) + " convertcAsciiToJJdbc end ");
	}

	/**
	 * Object records with missing relation to job-record
	 * 
	 * @throws SQLException
	 */
	private void checkLostObjectEntries() throws SQLException {
		// The left join with an is-null filter keeps only object rows whose JOB_ID matches no job
		// row. A row with a null JOB_ID also ends up here and is logged as job_id=null. Hits are
		// only logged, and no rows are changed.
		final String selectStatementString = "select " + "  OBJECT_NEW_TMP.OBJECT_ID, "
				+ "  OBJECT_NEW_TMP.JOB_ID " + "from OBJECT_NEW_TMP " +
				"left join JOBS_NEW_TMP " +
				"on OBJECT_NEW_TMP.JOB_ID = JOBS_NEW_TMP.JOB_ID " + "where " + "JOBS_NEW_TMP.JOB_ID is null";

		// The finally block closes the statement even when the query or a column read throws.
		// Under JDBC, closing a statement also closes its open result set.
		Statement selectStatement = createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal objectId = resultSet.getBigDecimal(colIndex++);
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				LOG.warn("Attention: Missing job entry (job_id=" + jobId + ") for object (object_id=" + objectId
						+ ")! - Check manually.");
			}
		} finally {
			selectStatement.close();
		}

	}

	/**
	 * Jobsteps records whose assign-configuration strings have no value
	 * 
	 * @throws SQLException
	 */
	private void checkAssignValue() throws SQLException {
		// Joins each job step to its assignment string rows through JS_ASSIGNMENT_ID and keeps the
		// rows whose VALUE is null. Distinct folds identical result rows together, so each step
		// and string-row pair is reported once.
		final String selectStatementString = " select distinct " + " JOBSTEPS_NEW_TMP.JOB_ID, "
				+ " JOBSTEPS_NEW_TMP.SEQUENCE_NO, " + " JOBSTEPS_NEW_TMP.FUNCTION_CLASS_NAME, "
				+ " STRINGS_NEW_TMP.STRING_ID, " + " STRINGS_NEW_TMP.NAME, " + " STRINGS_NEW_TMP.STR_INDEX "
				+ "from JOBSTEPS_NEW_TMP, " + " STRINGS_NEW_TMP " + "where "
				+ " JOBSTEPS_NEW_TMP.JS_ASSIGNMENT_ID = STRINGS_NEW_TMP.STRING_ID and "
				+ " STRINGS_NEW_TMP.VALUE is null";

		Statement selectStatement = createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				BigDecimal sequenceNo = resultSet.getBigDecimal(colIndex++);
				String functionClassName = resultSet.getString(colIndex++);
				BigDecimal stringId = resultSet.getBigDecimal(colIndex++);
				String name = resultSet.getString(colIndex++);
				BigDecimal strIndex = resultSet.getBigDecimal(colIndex++);
				LOG.warn("Attention: Empty assign value in 'strings.new' (StringId=" + stringId + ", name=" + name + ", str_index=" + strIndex + ") "
						+ "'jobsteps.new' (jobId=" + jobId + ", sequenceNo=" + sequenceNo + ", function_class_name=" + functionClassName + "! - Check manually.");
			}
		} finally {
			selectStatement.close();
		}
	}

	/**
	 * OBJCOMP_NEW_TMP records with empty COMPONENT_ACCESSPATH
	 * 
	 * @throws SQLException
	 */
	private void checkEmptyObjectPath() throws SQLException {
		// Only lists components whose access path is null, logging one warning per component row.
		final String selectStatementString = "select " + "OBJECT_ID, " + "COMPONENT_NO " + "from OBJCOMP_NEW_TMP "
				+ "where " + "COMPONENT_ACCESSPATH is null";

		Statement selectStatement = createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal objectId = resultSet.getBigDecimal(colIndex++);
				BigDecimal componentNo = resultSet.getBigDecimal(colIndex++);
				LOG.warn(
						"Attention: Empty COMPONENT_ACCESSPATH in 'objcomp.new' (ObjectId=" + objectId + ", ComponentNo=" + componentNo + ")! - Check manually.");
			}
		} finally {
			selectStatement.close();
		}
	}

	/**
	 * Checks for lost or missing JSELECT entries
	 * 
	 * @throws SQLException
	 */
	private void checkLostJselectEntries() throws SQLException {
		// Reports each job whose JSELECT_ID has no row in CFG_JSELECT_NEW_TMP. A job with a null
		// JSELECT_ID is reported as well, because a null key never matches in the join.
		final String selectStatementString = "select"
				+ "\tJOBS_NEW_TMP.JOB_ID,"
				+ "\tJOBS_NEW_TMP.JOB_NAME "
				+ "from JOBS_NEW_TMP "
				+ "left join CFG_JSELECT_NEW_TMP " + "on CFG_JSELECT_NEW_TMP.Jselect_ID=JOBS_NEW_TMP.JSELECT_ID "
				+ "where " + "CFG_JSELECT_NEW_TMP.Jselect_ID is null";

		Statement selectStatement = createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				String jobName = resultSet.getString(colIndex++);
				LOG.warn("Attention: Missing j_select configuration for job " + jobName + " (JobId=" + jobId
						+ ")! - Check manually.");
			}
		} finally {
			selectStatement.close();
		}
	}

	/**
	 * Checks for empty parameter keys
	 * 
	 * @throws SQLException
	 */
	private void checkEmptyEventParameterNames() throws SQLException {
		// Joins events to their parameter string rows through Params_ID and keeps the rows with a
		// null name. This method only logs them; the word Ignored in the message comes from the
		// text alone.
		final String selectStatementString = "SELECT " + " EVENT_NEW_TMP.EVENT_ID, " + " EVENT_NEW_TMP.Params_ID, "
				+ " STRINGS_NEW_TMP.str_index " + "FROM "
				+ "STRINGS_NEW_TMP, " + "EVENT_NEW_TMP " + "WHERE " + " EVENT_NEW_TMP.Params_ID = STRINGS_NEW_TMP.string_id and "
				+ " STRINGS_NEW_TMP.name is null";

		Statement selectStatement = createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal eventId = resultSet.getBigDecimal(colIndex++);
				BigDecimal stringId = resultSet.getBigDecimal(colIndex++);
				BigDecimal index = resultSet.getBigDecimal(colIndex++);
				LOG.warn("Attention: Event parameter key name <null> found: eventId=" + eventId + "/ stringId=" + stringId + "/ index=" + index
						+ " - Ignored!");
			}
		} finally {
			selectStatement.close();
		}
	}

	/**
	 * fills the table tmp_jobflags from the ascii database: sequential flag from
	 * accbits, suspend flag from job_status and the java job status from
	 * object_status
	 * 
	 * @throws Exception
	 */

	private void jobflags() throws Exception {
		Date start = new Date();

		// This is an inner join, so a job without an object row gets no flag row. A job with
		// several object rows gets one insert per object row, all with the same ID.
		final String selectStatementString = "select JOBS_NEW_TMP.JOB_ID, " + "JOBS_NEW_TMP.JOB_STATUS, "
				+ "JOBS_NEW_TMP.ACCBITS, " + "OBJECT_NEW_TMP.OBJECT_STATUS " + "from JOBS_NEW_TMP, OBJECT_NEW_TMP "
				+ "where JOBS_NEW_TMP.JOB_ID=OBJECT_NEW_TMP.JOB_ID";

		final String insertStatementString = "insert into tmp_jobflags (ID, SEQ, SUSP, JOBSTATUS) values (?,?,?,?)";

		Statement selectStatement = createStatement();
		try {

			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				BigDecimal jobStatus = resultSet.getBigDecimal(colIndex++);
				BigDecimal accBits = resultSet.getBigDecimal(colIndex++);
				BigDecimal cobjectStatus = resultSet.getBigDecimal(colIndex++);

				Integer seq;
				// ACCBITS, JOB_STATUS and OBJECT_STATUS must be non-null because intValue is
				// called on each. Example: ACCBITS 68 gives 68 & 64 = 64, so SEQ is 1, and
				// JOB_STATUS 5 gives 5 & 4 = 4, so SUSP is 1.
				if ((accBits.intValue() & BIT_SEQUENTIAL) == 0) {
					seq = 0;
				} else {
					seq = 1;
				}

				Integer susp;
				if ((jobStatus.intValue() & BIT_SUSP) == 0) {
					susp = 0;
				} else {
					susp = 1;
				}

				// JOBSTATUS is derived from the object's OBJECT_STATUS, not from JOB_STATUS, which
				// only supplies the suspend flag.
				Integer jjobStatus = de.dalrolia.aim.controller.lib.Job.cToJavaStatus(cobjectStatus.intValue());

				int varIndex = 1;
				insertStatement.setObject(varIndex++, jobId);
				insertStatement.setObject(varIndex++, seq);
				insertStatement.setObject(varIndex++, susp);
				insertStatement.setObject(varIndex++, jjobStatus);

				insertStatement.addBatch();
			}
			// All rows go out in one executeBatch after the loop, so the batch grows with the
			// number of rows read.
			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}

		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " jobflags ");
		}
		// Every step reports its duration through userInfo, and through the debug log when debug
		// is enabled.
		userInfo(durationString(start, end) + "jobflags end ");

	}

	/**
	 * fills the table tmp_jobstepflags from the last retry of each job step in
	 * the ascii database
	 * 
	 * @throws Exception
	 */
	private void jobstepflags() throws Exception {
		Date start = new Date();
		// The subquery finds the highest RETRY_COUNTER for each job_id and sequence_no pair, and
		// joining back keeps only rows with that counter. Example: retries 0, 1 and 2 of a step
		// leave only the row with 2. Two rows sharing the maximum would both be kept.
		final String selectStatementString = "select" + "\tJOBSTEPS_NEW_TMP.job_id,"
				+ "\tJOBSTEPS_NEW_TMP.sequence_no," + "\tJOBSTEPS_NEW_TMP.RETRY_COUNTER,"
				+ "\tJOBSTEPS_NEW_TMP.jobstep_status," + "   JOBSTEPS_NEW_TMP.REAL_WAKEUPTIME,"
				+ "   JOBSTEPS_NEW_TMP.appl_message " + "from JOBSTEPS_NEW_TMP, " + "(" + "      SELECT job_id, "
				+ "sequence_no, " + "max(RETRY_COUNTER) as max_RETRY_COUNTER "
				+ "      from JOBSTEPS_NEW_TMP " + "      group by job_id, " + "sequence_no" + "      )"
				+ " tlast_retry " + "where JOBSTEPS_NEW_TMP.job_id=tlast_retry.job_id " + "and "
				+ "      JOBSTEPS_NEW_TMP.sequence_no=tlast_retry.sequence_no " + "and "
				+ "      JOBSTEPS_NEW_TMP.RETRY_COUNTER=tlast_retry.max_RETRY_COUNTER";

		String insertStatementString = "insert into " + "tmp_jobstepflags "
				+ "( " + "JOB_ID, " + "SEQUENCE_NO, " + "RETRY_COUNTER, " + "jobstep_status, " + "REAL_WAKEUPTIME, "
				+ "JS_SUSPENDED, " + "JS_TERMINATED, " + "RCBLOG " + ") " + "values (?,?,?,?,?,?,?,?)";

		Statement selectStatement = createStatement();
		try {

			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				BigDecimal sequenceNo = resultSet.getBigDecimal(colIndex++);
				BigDecimal retryCounter = resultSet.getBigDecimal(colIndex++);
				BigDecimal jobstepStatus = resultSet.getBigDecimal(colIndex++);
				BigDecimal realWakeuptime = resultSet.getBigDecimal(colIndex++);
				BigDecimal applMessage = resultSet.getBigDecimal(colIndex++);

				Integer jsSuspended;
				// The same mask used for the job suspend flag, value 4, is applied here to
				// jobstep_status.
				if ((jobstepStatus.intValue() & BIT_SUSP) == 0) {
					jsSuspended = 0;
				} else {
					jsSuspended = 1;
				}

				Integer jsTerminated;
				// JS_TERMINATED tests the bit with value 16 of jobstep_status. Example: status 20
				// gives 20 & 4 = 4, so JS_SUSPENDED is 1, and 20 & 16 = 16, so JS_TERMINATED is 1.
				if ((jobstepStatus.intValue() & BIT_ACCOUNTING_ON) == 0) {
					jsTerminated = 0;
				} else {
					jsTerminated = 1;
				}

				Integer rcblog;
				// RCBLOG is 1 when the 2048 bit of appl_message is set. Example: 2049 gives 1,
				// while 1024 gives 0. appl_message must be non-null.
				if ((applMessage.intValue() & 2048) == 0) {
					rcblog = 0;
				} else {
					rcblog = 1;
				}

				int varIndex = 1;
				insertStatement.setObject(varIndex++, jobId);
				insertStatement.setObject(varIndex++, sequenceNo);
				insertStatement.setObject(varIndex++, retryCounter);
				// jobstep_status is copied unchanged next to the flags derived from it.
				insertStatement.setObject(varIndex++, jobstepStatus);
				insertStatement.setObject(varIndex++, realWakeuptime);
				insertStatement.setObject(varIndex++, jsSuspended);
				insertStatement.setObject(varIndex++, jsTerminated);
				insertStatement.setObject(varIndex++, rcblog);

				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + "jobstepflags ");
		}
		userInfo(durationString(start, end) + "jobstepflags end ");

	}

	/**
	 * extracts index of FUNCCALL_NEW_TMP records to get fc_index
	 * 
	 * @throws Exception
	 */
	private void genFunccallIndex() throws Exception {
		Date start = new Date();
		// The order by over all six columns fixes which call gets which fc_index. Changing the
		// sort changes the numbers stored.
		final String selectStatementString = "select "
				+ "JOB_ID, "
				+ "JS_SEQUENCE_NO, "
				+ "JS_CURR_RETRY, "
				+ "FC_SEQUENCE_NO, "
				+ "FC_CURR_RETRY, "
				+ "FCTN_CALL_LEVEL "
				+ "from FUNCCALL_NEW_TMP "
				+ "order by " + "JOB_ID, " + "JS_SEQUENCE_NO, " + "JS_CURR_RETRY, " + "FC_SEQUENCE_NO, "
				+ "FC_CURR_RETRY, " + "FCTN_CALL_LEVEL";

		final String insertStatementString = "insert into tmp_funccall_index("
				+ " JOB_ID,"
				+ " JS_SEQUENCE_NO,"
				+ " JS_CURR_RETRY,"
				+ " FC_SEQUENCE_NO,"
				+ " FC_CURR_RETRY,"
				+ " FCTN_CALL_LEVEL,"
				+ " fc_index"
				+ ") "
				+ "values "
				+ "(?,?,?,?,?,?,?)";

		Statement selectStatement = createStatement();

		try {
			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);

			// The counter is never reset, so fc_index numbers the whole table in sort order.
			// Example: if job 1 has three calls they get 1, 2 and 3, and the first call of job 2
			// gets 4.
			Integer fcIndex = 1;
			while (resultSet.next()) {
				int colIndex = 1;
				Object jobId = resultSet.getBigDecimal(colIndex++);
				Object jsSequenceNo = resultSet.getBigDecimal(colIndex++);
				Object jsCurrRetry = resultSet.getBigDecimal(colIndex++);
				Object fcSequenceNo = resultSet.getBigDecimal(colIndex++);
				Object fcCurrRetry = resultSet.getBigDecimal(colIndex++);
				Object fctnCallLevel = resultSet.getBigDecimal(colIndex++);

				int varIndex = 1;
				insertStatement.setObject(varIndex++, jobId);
				insertStatement.setObject(varIndex++, jsSequenceNo);
				insertStatement.setObject(varIndex++, jsCurrRetry);
				insertStatement.setObject(varIndex++, fcSequenceNo);
				insertStatement.setObject(varIndex++, fcCurrRetry);
				insertStatement.setObject(varIndex++, fctnCallLevel);
				// With post-increment the current counter value is bound first, and only then is
				// the counter raised for the next row.
				insertStatement.setObject(varIndex++, fcIndex++);

				insertStatement.addBatch();

			}

			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " genFunccallIndex ");
		}
		userInfo(durationString(start, end) + " genFunccallIndex end ");

	}

	/**
	 * generates ids (like a counter) for every job in the helping table
	 * tmp_CtrlCfgJslId, they are the key for the new records
	 * 
	 * @throws Exception
	 */
	private void generateCtrlCfgJslIds() throws Exception {
		Date start = new Date();
		// Without an order by, which job receives which ID depends on the order the database
		// returns rows. The IDs are still gap-free from 1 to the number of jobs.
		final String selectStatementString = "select JOB_ID, JSELECT_ID from JOBS_NEW_TMP";

		final String insertStatementString = "insert into tmp_CtrlCfgJslId (ID, JOB_ID, JSELECT_ID) values (?,?,?)";

		Statement selectStatement = createStatement();
		try {

			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);

			Integer ctrlJslId = 1;
			while (resultSet.next()) {
				int colIndex = 1;
				Object jobId = resultSet.getBigDecimal(colIndex++);
				Object jSelectId = resultSet.getBigDecimal(colIndex++);

				int varIndex = 1;

				insertStatement.setObject(varIndex++, ctrlJslId++);
				insertStatement.setObject(varIndex++, jobId);
				insertStatement.setObject(varIndex++, jSelectId);

				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();

		} finally {
			selectStatement.close();
		}
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " generateCtrlCfgJslIds");
		}
		userInfo(durationString(start, end) + " generateCtrlCfgJslIds end");

	}

	/**
	 * prepares the help table where the string_id is referenced with a
	 * substitute list of accusrcolumns
	 * 
	 * @throws Exception
	 */
	private void ctrlCfgJslAccUsrcol() throws Exception {
		Date start = new Date();

		// The inner join limits the rows to strings referenced by ACC_USRCOL_ID. Ordering by
		// STRING_ID and PART makes each string's parts arrive together and in part order, which
		// the grouping loop below relies on.
		final String selectStatementString = "select "
				+ "STRING_ID, "
				+ "ATTR, "
				+ "ANYVALUE "
				+ "from "
				+ "ATTRSTRINGS_NEW_TMP, "
				+ "CFG_JSELECT_NEW_TMP "
				+ "where "
				+ "ATTRSTRINGS_NEW_TMP.STRING_ID=CFG_JSELECT_NEW_TMP.ACC_USRCOL_ID "
				+ "order by " + "STRING_ID, " + "PART";

		final String insertStatementString = "insert into tmp_cfgjsl_accusrcol (string_id, acc_usrcol) values (?,?)";

		Statement selectStatement = createStatement();
		try {
			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			// A null currStringId means no group has started yet, so the first row never triggers
			// an insert.
			BigDecimal currStringId = null;
			String currAccUsrCol = null;

			while (resultSet.next()) {
				int colIndex = 1;
				BigDecimal stringId = resultSet.getBigDecimal(colIndex++);
				String attr = resultSet.getString(colIndex++);
				Object anyValue = resultSet.getString(colIndex++);
				// only the first word of the attribute is used
				String attr1 = attr.split(" ")[0];

				// Groups are compared by intValue, so ids that differ only in a fraction count as
				// the same string.
				if (currStringId != null && stringId.intValue() == currStringId.intValue()) {
					currAccUsrCol = currAccUsrCol + " ";
				} else {
					if (currStringId != null) {
						int varIndex = 1;
						insertStatement.setBigDecimal(varIndex++, currStringId);
						insertStatement.setString(varIndex++, currAccUsrCol);
						insertStatement.addBatch();
					}
					// The group id is stored as BigDecimal.valueOf(intValue), which drops any
					// fraction before the value is inserted.
					currStringId = BigDecimal.valueOf(stringId.intValue());
					currAccUsrCol = "";
				}
				// Example: rows (7,"a","1"), (7,"b","2") and (9,"c","3") produce "a=1 b=2" for
				// string 7 and "c=3" for string 9. The space added in the branch above separates
				// the pairs.
				currAccUsrCol = currAccUsrCol + attr1 + "=" + anyValue;
			}
			// Flushes the last group. With an empty result nothing is added, and the batch is
			// executed empty.
			if (currStringId != null) {
				int varIndex = 1;
				insertStatement.setObject(varIndex++, currStringId);
				insertStatement.setObject(varIndex++, currAccUsrCol);
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}

		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " ctrlCfgJslAccUsrcol ");
		}
		userInfo(durationString(start, end) + " ctrlCfgJslAccUsrcol end ");
	}

	/**
	 * extract On_error and On_retry entries from table attr_strings_new
	 * 
	 * @throws Exception
	 */
	private void ctrlCfgJslPrepare() throws Exception {
		Date start = new Date();

		Integer intValue = -1;

		// The union of two left joins gives one row per attribute part. A jselect with no matching
		// string still yields one row with null attribute columns. Union also drops identical
		// rows, and sorting by param puts ON_ERROR before ON_RETRY within each jselect.
		final String selectStatementString = "select "
				+ "JSELECT_ID, "
				+ "param, "
				+ "STRING_ID, "
				+ "ANYKEY, "
				+ "ANYVALUE "
				+ "from ( select CFG_JSELECT_NEW_TMP.JSELECT_ID, "
				+ "'ON_ERROR' as param, "
				+ "ATTRSTRINGS_NEW_TMP.STRING_ID, "
				+ "       ATTRSTRINGS_NEW_TMP.PART, "
				+ "ATTRSTRINGS_NEW_TMP.ANYKEY, "
				+ "ATTRSTRINGS_NEW_TMP.ANYVALUE "
				+ "from CFG_JSELECT_NEW_TMP "
				+ "left join ATTRSTRINGS_NEW_TMP on CFG_JSELECT_NEW_TMP.ON_ERROR_ID=ATTRSTRINGS_NEW_TMP.STRING_ID "
				+ "union select CFG_JSELECT_NEW_TMP.JSELECT_ID, "
				+ "'ON_RETRY' as param, "
				+ "ATTRSTRINGS_NEW_TMP.STRING_ID, "
				+ "       ATTRSTRINGS_NEW_TMP.PART, "
				+ "ATTRSTRINGS_NEW_TMP.ANYKEY, "
				+ "ATTRSTRINGS_NEW_TMP.ANYVALUE "
				+ "from CFG_JSELECT_NEW_TMP "
				+ "left join ATTRSTRINGS_NEW_TMP on CFG_JSELECT_NEW_TMP.ON_RETRY_FULL_ID=ATTRSTRINGS_NEW_TMP.STRING_ID "
				+ ") s " + "order by " + "JSELECT_ID, " + "param, " + "part";

		final String insertStatementString = "insert into tmp_jselectAttr (JSELECT_ID, param, STRING_ID, value, intValue) values (?,?,?,?,?)";

		Statement selectStatement = createStatement();

		try {
			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);

			Object currJselectId = null;
			String currParam = null;
			// stringId is read with getString, so this Integer -1 never equals a real id, and the
			// first string always starts a fresh value.
			Object currStringId = -1;
			String currValue = "";

			while (resultSet.next()) {
				int colIndex = 1;
				Object jselectId = resultSet.getObject(colIndex++);
				String param = resultSet.getString(colIndex++);
				Object stringId = resultSet.getString(colIndex++);
				Object anyKey = resultSet.getString(colIndex++);
				Object anyValue = resultSet.getString(colIndex++);

				if (currJselectId != null) {
					// A new group starts whenever the jselect id or the param changes. The
					// finished group is inserted before the current row is folded in.
					if (!jselectId.equals(currJselectId) || !param.equals(currParam)) {
						int varIndex = 1;
						insertStatement.setObject(varIndex++, currJselectId);
						insertStatement.setObject(varIndex++, currParam);
						insertStatement.setObject(varIndex++, currStringId);
						insertStatement.setObject(varIndex++, currValue);
						// Every row written by this method carries -1 in intValue. The
						// ACCOUNTING_ON rows keep their flag in intValue instead.
						insertStatement.setObject(varIndex++, intValue);

						insertStatement.addBatch();

						currValue = "";
					}
				}
				currJselectId = jselectId;
				currParam = param;
				// A null stringId comes from the left join when no string matches. It resets
				// currStringId to -1 and leaves currValue as the empty string it was set to when
				// the last group was flushed.
				if (stringId == null) {
					currStringId = -1;
				} else {
					if (stringId.equals(currStringId)) {
						// Each pair gets a leading space. Example: parts ("RC","1") and ("X","y")
						// of string 12 give " RC=1 X=y".
						currValue = currValue + " " + anyKey + "=" + anyValue;
					} else {
						currStringId = stringId;
						currValue = " " + anyKey + "=" + anyValue;
					}
				}
			}
			// Flushes the last group, because the loop only inserts a group when the key changes.
			if (currJselectId != null) {
				int varIndex = 1;
				insertStatement.setObject(varIndex++, currJselectId);
				insertStatement.setObject(varIndex++, currParam);
				insertStatement.setObject(varIndex++, currStringId);
				insertStatement.setObject(varIndex++, currValue);

				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " ctrlCfgJslPrepare ");
		}
		userInfo(durationString(start, end) + " ctrlCfgJslPrepare end ");

	}

	/**
	 * prepares the data for components entries, that was archived or kept
	 * 
	 * @throws Exception
	 */
	private void ctrlCfgJslPrepare3() throws Exception {
		Date start = new Date();

		// Components are joined to events and objects through OBJECT_ID. Sorting by JSELECT_ID,
		// then JOB_ID, then COMPONENT_NO keeps each jselect and job pair together, with its
		// components in number order.
		final String selectStatementString = "select EVENT_NEW_TMP.JSELECT_ID, "
				+ "OBJECT_NEW_TMP.JOB_ID, "
				+ "OBJCOMP_NEW_TMP.COMPONENT_NAME, "
				+ "      OBJCOMP_NEW_TMP.COMPONENT_ATTR "
				+ "from OBJCOMP_NEW_TMP, "
				+ "EVENT_NEW_TMP, "
				+ "OBJECT_NEW_TMP "
				+ "where EVENT_NEW_TMP.OBJECT_ID=OBJCOMP_NEW_TMP.OBJECT_ID "
				+ "and OBJECT_NEW_TMP.OBJECT_ID=EVENT_NEW_TMP.OBJECT_ID " + "order by " + "EVENT_NEW_TMP.JSELECT_ID, "
				+ "OBJECT_NEW_TMP.JOB_ID, " + "COMPONENT_NO";

		final String insertStatementString = "insert into tmp_jselectComp (JSELECT_ID, JOB_ID, ARCH_COMP_NAMES, KEEP_COMP_NAMES) values "
				+ "(?,?,?,?)";

		PreparedStatement insertStatement = prepareStatement(insertStatementString);

		PreparedStatement selectStatement = prepareStatement(selectStatementString);

		ResultSet resultSet = selectStatement.executeQuery();

		ArrayList<String> archCompNamesList = new ArrayList<String>();
		ArrayList<String> keepCompNamesList = new ArrayList<String>();

		BigDecimal lastJselectId = null;
		BigDecimal lastJobId = null;

		// With no rows nothing is inserted and no commit happens. Both statements are still closed
		// below.
		if (resultSet.next()) {
			do {

				int colIndex = 1;
				BigDecimal jselectId = resultSet.getBigDecimal(colIndex++);
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				String componentName = resultSet.getString(colIndex++);
				BigDecimal componentAttr = resultSet.getBigDecimal(colIndex++);
				// check start
				if (lastJselectId == null) {
					lastJselectId = jselectId;
					lastJobId = jobId;
				} else {
					// BigDecimal.equals compares both value and scale, so the key columns must
					// come back with a consistent scale to be grouped.
					if (!lastJselectId.equals(jselectId) || !lastJobId.equals(jobId)) {
						String archCompNames = list2String(archCompNamesList);
						String keepCompNames = list2String(keepCompNamesList);
						int varIndex = 1;
						insertStatement.setBigDecimal(varIndex++, lastJselectId);
						insertStatement.setBigDecimal(varIndex++, lastJobId);
						insertStatement.setString(varIndex++, archCompNames);
						insertStatement.setString(varIndex++, keepCompNames);
						insertStatement.addBatch();
						lastJselectId = jselectId;
						lastJobId = jobId;
						archCompNamesList.clear();
						keepCompNamesList.clear();
					}
				}
				// collect data
				if ((componentAttr.intValue() & BIT_ARCHIVE) != 0) {
					archCompNamesList.add(componentName);
				}
				if ((componentAttr.intValue() & BIT_KEEP) != 0) {
					keepCompNamesList.add(componentName);
				}

			} while (resultSet.next());

			// Flushes the final jselect and job group left over when the loop ends.
			String archCompNames = list2String(archCompNamesList);
			String keepCompNames = list2String(keepCompNamesList);

			int varIndex = 1;
			insertStatement.setBigDecimal(varIndex++, lastJselectId);
			insertStatement.setBigDecimal(varIndex++, lastJobId);
			insertStatement.setString(varIndex++, archCompNames);
			insertStatement.setString(varIndex++, keepCompNames);

			insertStatement.addBatch();

			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
		}
		selectStatement.close();
		insertStatement.close();

		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " ctrlCfgJslPrepare3 ");
		}
		userInfo(durationString(start, end) + " ctrlCfgJslPrepare3 end ");
	}

	private String list2String(final List<String> archCompNamesList) {
		// Wraps each name in double quotes and joins them with single spaces. Example: ["a","b c"]
		// gives "a" and "b c" each quoted, separated by one space. An empty list gives the empty
		// string.
		StringBuffer result = new StringBuffer();
		for (String e : archCompNamesList) {
			String v = "\"" + e + "\"";
			if (result.length() > 0) {
				result.append(" ");
			}
			result.append(v);
		}
		return result.toString();
	}

	/**
	 * prepares data with the accounting_on flag to turn on statistics
	 * 
	 * @throws Exception
	 */
	private void ctrlCfgJslPrepareAccountingOn() throws Exception {

		Date start = new Date();

		// Writes exactly one row per jselect, with no grouping, because each jselect has a single
		// ACC_ATTRBITS value.
		final String selectStatementString = "select " + "JSELECT_ID, " + "ACC_ATTRBITS"
				+ " from CFG_JSELECT_NEW_TMP";

		final String insertStatementString = "insert into tmp_jselectAttr (JSELECT_ID, param, STRING_ID, value, intValue) values " + "(?,?,?,?,?)";

		Statement selectStatement = createStatement();
		try {
			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);

			// The fixed STRING_ID -1 and the empty value mark these rows as flag-only. The flag
			// itself travels in the intValue column.
			String param = "ACCOUNTING_ON";
			Object stringId = -1;
			String value = "";

			while (resultSet.next()) {
				int colIndex = 1;
				Object jselectId = resultSet.getObject(colIndex++);
				BigDecimal accAttrbits = resultSet.getBigDecimal(colIndex++);

				Integer accountingOn;
				// Example: ACC_ATTRBITS 18 gives 18 & 16 = 16, so the flag is 1, while 2 gives 0.
				// ACC_ATTRBITS must be non-null.
				if ((accAttrbits.intValue() & BIT_ACCOUNTING_ON) == 0) {
					accountingOn = 0;
				} else {
					accountingOn = 1;
				}
				int varIndex = 1;
				insertStatement.setObject(varIndex++, jselectId);
				insertStatement.setObject(varIndex++, param);
				insertStatement.setObject(varIndex++, stringId);
				insertStatement.setObject(varIndex++, value);
				insertStatement.setObject(varIndex++, accountingOn);

				insertStatement.addBatch();

			}
			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}

		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			// The log lines here carry the label jobsdclAsciiPrepare2 rather than this method's
			// name, which matters when searching the logs.
			LOG.debug(durationString(start, end) + " jobsdclAsciiPrepare2 ");
		}
		userInfo(durationString(start, end) + " jobsdclAsciiPrepare2 end ");

	}

	/**
	 * Convert job reactions to database
	 * 
	 * @throws Exception
	 */
	private void initATOJCfg() throws Exception {
		Date start = new Date();
		// TextEdiboss supplies the path from getRccFile, which TextCfgRc reads. The return-code
		// classes are written before slavesToDb runs.
		Ediboss parEdiboss = new TextEdiboss();

		TextCfgRc cfgRc = new TextCfgRc(parEdiboss.getRccFile());
		cfgRcToDb(cfgRc);

		slavesToDb();
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " initATOJCfg ");
		}
		userInfo(durationString(start, end) + " initATOJCfg end ");
	}

	/**
	 * read the reaction data from tmp table, then read the appropriate ascii
	 * reaction data and write the final reaction data to the target java db
	 * 
	 * @throws SQLException
	 */
	private void readCtrlCfgJsRcReactionData() throws SQLException {

		Date start = new Date();
		// Sorting by JOB_ID and then SEQUENCE_NO matters. The occurrence count built below follows
		// this order, so the n-th database step with a given function class is paired with the
		// n-th configured step of that name.
		final String selectStatementString = "select " + "JOB_ID, " + "JOB_NAME, " + "SEQUENCE_NO, "
				+ "FUNCTION_CLASS_NAME " + "from tmp_ctrl_cfgjsrcreaction_base " + "order by " + "JOB_ID, " + "SEQUENCE_NO";

		final String insertStatementString = "insert into ctrl_cfgjsrcreaction (jsid, step, nr, rcname, action) values (?,?,?,?,?)";

		Statement selectStatement = createStatement();

		try {

			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			// The map lives for the whole result set and is keyed by job id and function class
			// name, so counts never mix between jobs.
			Map<String, Integer> functionCount = new Hashtable<String, Integer>();
			while (resultSet.next()) {


				int colIndex = 1;
				BigDecimal jobId = resultSet.getBigDecimal(colIndex++);
				String jobName = resultSet.getString(colIndex++);
				Integer sequenceNo = resultSet.getInt(colIndex++);
				String functionClassName = resultSet.getString(colIndex++);

				// Example: job 5 has steps 1 COPY, 2 SEND and 3 COPY. Step 3 gets key "5/COPY"
				// with count 2 and is matched to the second configured COPY step.
				String countKey = jobId + "/" + functionClassName;
				Integer count = functionCount.get(countKey);
				if (count == null) {
					count = 1;
				} else {
					count++;
				}
				functionCount.put(countKey, count);

				// Get job from static import
				CfgJobEntry cfgJobEntry = getCfgJob().get(jobName);
				// A job name missing from the configuration gets the two fallback reactions for
				// each of its steps instead of configured ones.
				if (cfgJobEntry == null) {
					// use the fall back reactions
					LOG.warn("Attention: Missing job configuration for job " + jobName + " (JobId=" + jobId
							+ ")! - Check manually.");

					for (int nrIndex = 0; nrIndex < FALL_BACK_RC_REACTION.length; nrIndex++) {
						String rcname = FALL_BACK_RC_REACTION[nrIndex][0];
						String action = FALL_BACK_RC_REACTION[nrIndex][1];

						int varIndex = 1;
						insertStatement.setObject(varIndex++, jobId);
						insertStatement.setObject(varIndex++, sequenceNo);
						// The reaction number is 1-based, so the fallback rows get nr 1 and nr 2.
						insertStatement.setObject(varIndex++, nrIndex + 1);
						insertStatement.setObject(varIndex++, rcname);
						insertStatement.setObject(varIndex++, action);

						insertStatement.addBatch();
					}

					// Skips the configured-step matching, since there is no configuration entry to
					// match against.
					continue;
				}

				List<CfgJobStep> jobSteps = cfgJobEntry.getSteps();
				int cfgFunctionCount = 0;
				for (int stepIndex = 0; stepIndex < jobSteps.size(); stepIndex++) {
					CfgJobStep jobStep = jobSteps.get(stepIndex);

					try {
						// Only the first name of a configured step is compared, ignoring case. If
						// getName throws IllegalArgumentException, the catch below logs the
						// problem and moves on to the next configured step.
						String jobstepName = jobStep.getName(0);
						if (jobstepName.equalsIgnoreCase(functionClassName)) {
							cfgFunctionCount++;

							// Reactions are written only when this is the matching occurrence.
							// Earlier matches of the same name are just counted.
							if (cfgFunctionCount == count) {

								Hashtable<CfgRcEntry, CfgJobStepRcReaction> rcClassHash = jobStep.getRcClass();
								List<CfgRcEntry> cfgRcEntryList = jobStep.getRclist();
								// Write the reactions into database
								for (int nrIndex = 0; nrIndex < cfgRcEntryList.size(); nrIndex++) {
									CfgRcEntry cfgRcEntry = cfgRcEntryList.get(nrIndex);
									CfgJobStepRcReaction rcReaction = rcClassHash.get(cfgRcEntry);
									String rcname = cfgRcEntry.getName();
									String action = rcReaction.getName();

									int varIndex = 1;
									insertStatement.setObject(varIndex++, jobId);
									insertStatement.setObject(varIndex++, sequenceNo);
									insertStatement.setObject(varIndex++, nrIndex + 1);
									insertStatement.setObject(varIndex++, rcname);
									insertStatement.setObject(varIndex++, action);

									insertStatement.addBatch();

								}
								// Stops after the first matching occurrence. If no configured step
								// matches, the step gets no reactions and no warning is logged.
								break;
							}
						}
					} catch (IllegalArgumentException e) {
						LOG.warn("Attention: Missing job step configuration for job " + jobName + " (JobId=" + jobId
								+ ")! - Check manually.");
						LOG.debug("Attention: Missing job step configuration for job " + jobName + " (JobId="
								+ jobId + ")! - Check manually.", e);
					}

				}
			}
			insertStatement.executeBatch();

			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}

		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " readCtrlCfgJsRcReactionData ");
		}
		userInfo(durationString(start, end) + " readCtrlCfgJsRcReactionData end ");
	}

	/**
	 * adds the rcclasses to the table tmp_rcclass
	 * 
	 * @throws SQLException
	 */
	private void cfgRcToDb(final TextCfgRc cfgRc) throws SQLException {
		Date start = new Date();

		// Writes one row per value range, so an entry with three ranges produces three rows
		// sharing one name. Example: a negated range from 1 to 9 under "NOT_OK" becomes ("NOT_OK",
		// 1, 1, 9).
		final String insertStatementString = "insert into tmp_rcclass (name, rneg, rfrom, rto) values (?,?,?,?)";

		PreparedStatement insertStatement = prepareStatement(insertStatementString);
		List<CfgRcEntry> entries = cfgRc.getEntries();
		Iterator<CfgRcEntry> entriesIterator = entries.iterator();
		while (entriesIterator.hasNext()) {
			CfgRcEntry entry = entriesIterator.next();
			String name = entry.getName();
			List<CfgRcValue> values = entry.getValues();
			Iterator<CfgRcValue> valueIterator = values.iterator();
			while (valueIterator.hasNext()) {
				CfgRcValue value = valueIterator.next();

				int isNeg;
				// The boolean is stored as 1 or 0 in rneg.
				if (value.isNeg()) {
					isNeg = 1;
				} else {
					isNeg = 0;
				}
				int from = value.getFrom();
				int to = value.getTo();

				int varIndex = 1;
				insertStatement.setObject(varIndex++, name);
				insertStatement.setObject(varIndex++, isNeg);
				insertStatement.setObject(varIndex++, from);
				insertStatement.setObject(varIndex++, to);
				insertStatement.addBatch();
			}
		}

		insertStatement.executeBatch();
		if (!getConnection().getAutoCommit()) {
			getConnection().commit();
		}
		insertStatement.close();
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " cfgRcToDb ");
		}
		userInfo(durationString(start, end) + " cfgRcToDb end ");
	}

	/**
	 * adds for every jselect the significant attributes as evt_pattern to a
	 * help table
	 * 
	 * @throws Exception
	 */
	private void jselectAsciiPrepare() throws Exception {

		Date start = new Date();

		// A SIGNIF_NO_OF_ATTR of 0 keeps every part, and any other value keeps only the parts up
		// to it. Example: with value 2 and parts A, B, C, D, the pattern becomes "A B".
		final String selectStatementString = "select "
				+ "CFG_JSELECT_NEW_TMP.JSELECT_ID, "
				+ "ATTRSTRINGS_NEW_TMP.ANYVALUE "
				+ "from "
				+ "CFG_JSELECT_NEW_TMP, "
				+ "ATTRSTRINGS_NEW_TMP "
				+ "where "
				+ "CFG_JSELECT_NEW_TMP.EVT_PATTERN_ID=ATTRSTRINGS_NEW_TMP.STRING_ID "
				+ "and       (CFG_JSELECT_NEW_TMP.SIGNIF_NO_OF_ATTR=0 "
				+ "or ATTRSTRINGS_NEW_TMP.PART<=CFG_JSELECT_NEW_TMP.SIGNIF_NO_OF_ATTR) " + "order by "
				+ "CFG_JSELECT_NEW_TMP.JSELECT_ID, " + "ATTRSTRINGS_NEW_TMP.PART";

		final String insertStatementString = "insert into tmp_jselectAscii (Jselect_ID, Evt_pattern) values (?,?)";

		Statement selectStatement = createStatement();
		try {
			PreparedStatement insertStatement = prepareStatement(insertStatementString);

			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);

			Object lastJselectId = null;
			StringBuffer evtPattern = new StringBuffer();

			while (resultSet.next()) {
				int colIndex = 1;
				Object jselectId = resultSet.getObject(colIndex++);
				String attrElement = resultSet.getString(colIndex++);

				// On the first row lastJselectId is null, so equals is false and the else branch
				// starts the first pattern without inserting anything.
				if (jselectId.equals(lastJselectId)) {
					evtPattern.append(" ");
					evtPattern.append(attrElement);
				} else {
					if (lastJselectId != null) {
						int varIndex = 1;
						insertStatement.setObject(varIndex++, lastJselectId);
						insertStatement.setObject(varIndex++, evtPattern.toString());
						insertStatement.addBatch();

					}
					// A fresh buffer is used for each jselect, so no text from the previous
					// pattern carries over.
					evtPattern = new StringBuffer();
					evtPattern.append(attrElement);

					lastJselectId = jselectId;
				}
			}
			// Inserts the pattern of the last jselect, which the loop never flushes itself.
			if (lastJselectId != null) {
				int varIndex = 1;
				insertStatement.setObject(varIndex++, lastJselectId);
				insertStatement.setObject(varIndex++, evtPattern.toString());

				insertStatement.addBatch();

			}
			insertStatement.executeBatch();
			if (!getConnection().getAutoCommit()) {
				getConnection().commit();
			}
			insertStatement.close();
		} finally {
			selectStatement.close();
		}

		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			// The log lines here carry the label jselectAsciiToDb, not this method's name.
			LOG.debug(durationString(start, end) + "jselectAsciiToDb ");
		}
		userInfo(durationString(start, end) + "jselectAsciiToDb end ");

	}

}
