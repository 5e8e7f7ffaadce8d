/*
 * Moves controller configuration and data between text configuration files, ASCII dump files and a
 * JDBC database. The constructor reads the database settings, opens one connection with autocommit
 * off, picks the SQL script directory from the JDBC URL's dialect, and loads the slave,
 * return-code, function, time-window and job configurations. The other methods write that
 * configuration into tmp tables, run SQL script files through sqlExec, and copy table rows between
 * ASCII files and the database using schema descriptions unmarshalled from classpath XML. All of
 * them share the single connection, and most set its autocommit mode themselves because sqlExec
 * leaves its own mode in place.
 */
package de.dalrolia.aim.controller.master.convert;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.cfg.CfgFctnEntry;
import de.dalrolia.aim.controller.master.cfg.CfgFctnRcReaction;
import de.dalrolia.aim.controller.master.cfg.CfgFctnSequence;
import de.dalrolia.aim.controller.master.cfg.CfgJob;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJobStep;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.aim.controller.master.cfg.TextCfgFctn;
import de.dalrolia.aim.controller.master.cfg.TextCfgJob;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgSlave;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.release.db.SqlExec;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Converter {
	/**
	 * Answers every logbook method call with void.class and does no other work; the constructor
	 * installs a proxy backed by it as the global logbook.
	 */
	private static final class ConvertInvocationHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			return void.class;
		}
	}
	/**
	 * Only index 0 is read, as the schema for the c ASCII export and import.
	 */
	private static final String[] C_ASCII_SCHEMA_XML = {"c_ascii_schema.xml", "c_ascii_schema.3401.xml"};
	/**
	 * Index 0 is the current schema used for import and export; getJAsciiSchema searches every
	 * entry in order for a matching version, and createTmpSqlSchema generates scripts only for
	 * entries from index 1 on.
	 */
	private static final String[] J_JDBC_SCHEMA_XML = {"j_jdbc_schema.3901.xml", "j_jdbc_schema.xml", "j_jdbc_schema.3401.xml"};

	/**
	 * Prints each SQL statement with its run time to standard output; a START event stores its
	 * timestamp in start, and the next FAIL or SUCCESS event prints the time elapsed since then.
	 */
	private static final SqlExec.IProtocolHandler PROTOCOL_HANDLER_DEFAULT = new SqlExec.IProtocolHandler()
	{
		private Date start = null;
		private PrintStream userOutput = System.out;
		
		@Override
		public void protocol(Date date, int lineNo, SqlExec.EState state,
				String sqlStatement) {
			if (state.equals(SqlExec.EState.START)) {
				start = date;
			} else if (state.equals(SqlExec.EState.FAIL)) {
				String diff = durationString(start, date);
				userOutput.println(diff + " ms FAIL   : " +sqlStatement);
			} else if (state.equals(SqlExec.EState.SUCCESS)) {
				String diff = durationString(start, date);
				userOutput.println(diff + " ms SUCCESS: "+sqlStatement);
			}
		}
	
		// Called with the SQLException of a failed statement: prints the same FAIL line as the
		// other overload, then the stack trace, to the same stream.
		@Override
		public void protocol(Date date, int lineNo, SqlExec.EState state,
				String sqlStatement, SQLException exception) {
			String diff = durationString(start, date);
			userOutput.println(diff + " ms FAIL   : " +sqlStatement);
			exception.printStackTrace(userOutput);
			
		}
	};
	/**
	 * Built once in the constructor; each readSchemaDescription call creates a fresh unmarshaller
	 * from it.
	 */
	private final JAXBContext schemaContext;
	
	// Bits for ubtnr_master attribute
    private static final int UBTNR_MASTER_NO_ATTR = 0;
    /**
     * These bits are ORed together by calcUbtnrMaster into the ubtnr_master column of tmp_slaves.
     */
    private static final int UBTNR_MASTER_FH_PERMANENT = 1<<0;
    private static final int UBTNR_MASTER_SLAVE4BIG = 1<<3;
    private static final int UBTNR_MASTER_DECL_LOCALHOST = 1<<5;
    private static final int UBTNR_MASTER_DECL_LOOPBACK = 1<<6;
    private static final int UBTNR_MASTER_NORMAL_SLAVE = 1<<8;
    private static final int UBTNR_MASTER_BOM_SLAVE = 1<<9;
    
	private static final SqlExec.IProtocolHandler SQL_PROTOCOL_HANDLER = PROTOCOL_HANDLER_DEFAULT;
	/**
	 * Handed to PreparedStatementFactory and to every AsciiToJdbcHandler this class creates.
	 */
	private final int fMaxFetchSize;
	private final int fMaxBatchCount;
	private File actisediDir;
	private TextEdiboss parEdiboss;
	private TextCfgJob cfgJob;
	private TextCfgFctn cfgFctn;
	private TextCfgSlave cfgSlave;
	private TextCfgRc cfgRc;
	private File sqlDir;
	protected final static Log LOG =LogFactory.getLog(Converter.class.getPackage().getName());
	private PrintStream userOutput = System.out;
	private Connection connection;
	/**
	 * Every prepared statement used by cfgFctnToDb, slavesToDb and prepareStatement comes from
	 * this factory, built on the shared connection.
	 */
	private PreparedStatementFactory preparedStatementFactory;
	
	public Connection getConnection() {
		return connection;
	}

	public TextCfgFctn getCfgFctn() {
		return cfgFctn;
	}

	/**
	 * Wraps any failure during setup, including a missing driver class or a failed connect, in a
	 * ConvertException.
	 */
	public Converter(int maxBatchCount, int maxFetchSize) throws ConvertException {
		try {
			schemaContext = JAXBContext.newInstance(SchemaDescription.class);
			fMaxBatchCount = maxBatchCount;
			fMaxFetchSize = maxFetchSize;
			InvocationHandler handler = new ConvertInvocationHandler();
			// Logbook.setLogbook stores the do-nothing proxy globally, so it affects any other
			// code that goes through Logbook in the same JVM.
			ILogbook logbook = (ILogbook) Proxy.newProxyInstance(ILogbook.class.getClassLoader(), new Class[]{ILogbook.class}, handler);
			Logbook.setLogbook(logbook);
			// The install root comes from the ACTISEDI system property; if it is unset, new
			// File(null) throws a NullPointerException, which ends up wrapped in a
			// ConvertException.
			actisediDir = new File(System.getProperty("ACTISEDI"));
			parEdiboss = new TextEdiboss();
			// The configured driver class is instantiated by reflection and connected to directly
			// with user and password properties, without going through DriverManager.
			Driver driver = (Driver) Class.forName(parEdiboss.getDbDriver()).newInstance();
			Properties info = new Properties();
			info.put("user", parEdiboss.getDbUser());
			info.put("password", parEdiboss.getDbPass());
			connection = driver.connect(parEdiboss.getDbUrl(), info);
			// With autocommit off, the writing methods must commit explicitly, which is why they
			// check getAutoCommit before committing.
			connection.setAutoCommit(false);
			final String url = connection.getMetaData().getURL();
			// Keeps only the subprotocol of the URL: "jdbc:derby:memory:x" gives "derby", so
			// scripts are read from ACTISEDI/install/sql/derby.
			final String sqlDialect = url.replaceFirst("jdbc:([^:]*):.*", "$1");
			sqlDir = new File(actisediDir,"install/sql/"+sqlDialect);
			{
				preparedStatementFactory = new PreparedStatementFactory(connection, fMaxBatchCount, maxFetchSize);
			}

			
			// read the configuration files once here
			cfgSlave = new TextCfgSlave(parEdiboss.getSlaveFile());
			// The order matters: the function configuration needs the slave list and the return
			// codes, and the job configuration needs the time windows and the return codes, so
			// these are loaded first.
			cfgRc = new TextCfgRc(parEdiboss.getRccFile());
			ArrayList<CfgSlaveEntry> slaveList = new ArrayList<CfgSlaveEntry>(cfgSlave.getSlaves());
			cfgFctn = new TextCfgFctn(slaveList, cfgRc, parEdiboss.getFctnFile());
			int globalRemoveDelay = 0;
			final TextCfgTimeWindow cfgTimeWindow = new TextCfgTimeWindow(parEdiboss.getTimeWindowFile());
			cfgJob = new TextCfgJob(parEdiboss.getJobFile(), cfgTimeWindow, cfgRc, globalRemoveDelay, null, null);
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Sets the connection's autocommit mode before running the script file from sqlDir, and leaves
	 * it that way afterwards, so callers that need a different mode must set it again.
	 */
	protected void sqlExec(String fileName, boolean isFailOnErrorEnabled, boolean isAutocommitEnabled) throws ConvertException
	{
		try {
			connection.setAutoCommit(isAutocommitEnabled);
			SqlExec.sqlExec(SQL_PROTOCOL_HANDLER, connection, new FileReader(new File(sqlDir, fileName)), isFailOnErrorEnabled);
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Returns the numeric code of a "BUILT_IN=<name>" command line and 0 otherwise; cfgFctnToDb
	 * treats 0 as "not built in". For " built_in = NAME arg", the key matches case-insensitively,
	 * group 1 is "NAME", and that token is passed unchanged to BuiltInValue.valueOf. A null
	 * command line also gives 0, with a warning.
	 */
	protected BigDecimal parseBuiltinCmd(final String functionCall) {
		final BigDecimal builtInCmd;
		if (functionCall == null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("function not yet implemented");
			}
			builtInCmd = BigDecimal.valueOf(0);
		} else {
			Pattern builtInPattern = Pattern.compile("^(?i)\\s*BUILT_IN\\s*=\\s*(\\S+).*");
			Matcher buildInMatcher = builtInPattern.matcher(functionCall);
			if (buildInMatcher.matches()) {
				String buildInString = buildInMatcher.group(1);
				BuiltInValue builtInValue = BuiltInValue.valueOf(buildInString);
				builtInCmd = BigDecimal.valueOf(builtInValue.getValue());
			} else {
			    builtInCmd = BigDecimal.valueOf(0);
			}
		}
		return builtInCmd;
	}
	
	/**
	 * Writes one tmp_fctn row for each pair of function sequence and return-code entry, so a
	 * sequence without return-code entries adds no rows. For example, a function with two
	 * sequences of three return codes each gives six rows, with seq 0 and 1 and currCalls 2. Every
	 * row is batched on one statement and executed and committed once at the end.
	 */
	protected void cfgFctnToDb() throws ConvertException  {
		Date start = new Date();
		final Map<String,CfgFctnEntry> entries = cfgFctn.getEntries();
		String insertStatementString = "insert into tmp_fctn (fcname, seq, rcname, actionName, fcslave, seqCount, maxCalls, maxRetry, currCalls, builtInCmd, fcGroupName) values (?,?,?,?,?,?,?,?,?,?,?)";
		try {
			PreparedStatement insertStatement = preparedStatementFactory.prepareStatement(insertStatementString);
			for (Map.Entry<String, CfgFctnEntry> it : entries.entrySet()) {
				final String fcname = it.getKey();
				final CfgFctnEntry entry = it.getValue();
				// Derived attributes:
				final int seqCount = entry.getSeqCount();
				final List<CfgFctnSequence> seqList = entry.getSeq();
				// currCalls holds the number of sequences of the function and is the same on all
				// of its rows.
				final Integer currCalls = seqList.size();
				Iterator<CfgFctnSequence> seqIterator = seqList.iterator();
				for(int seqIndex=0; seqIterator.hasNext(); seqIndex++) {
					final CfgFctnSequence seq = seqIterator.next();
					String fctncall = seq.getCmdLine();
					BigDecimal builtInCmd = parseBuiltinCmd(fctncall);
					final String fcslave;
					// Chooses the slave column: BOM sequences get the "$(BOMSLAVE)" placeholder,
					// and others get the first configured slave. With no slave, a built-in command
					// falls back to "BIC_SLAVE", and anything else stops the conversion with a
					// ConvertException.
					if (seq.isBomSlave())  {
						fcslave = "$(BOMSLAVE)";
					} else {
						List<CfgSlaveEntry> slaveEntryList = seq.getSlaveEntryList();
						if (slaveEntryList.size() > 0) {
							CfgSlaveEntry cfgSlaveEntry = slaveEntryList.get(0);
							fcslave = cfgSlaveEntry.getName();
                            if (LOG.isDebugEnabled()) {
                            	LOG.debug("Slave '"+fcslave+"' found for fc: "+fcname+" seq: "+seqIndex);
                            }
						} else {
							// Both values come from BigDecimal.valueOf with scale 0, so equals,
							// which also compares scale, works as a numeric test here.
							if (builtInCmd.equals(BigDecimal.valueOf(0))) {
								throw new ConvertException("No slave found for fc: "+fcname+" seq: "+seqIndex+" is BOMSLAVE: "+seq.isBomSlave());
							}
							// built-in command without a slave
							fcslave = "BIC_SLAVE";
						}
					}

					final Integer maxCalls = seq.getMaxCalls();
					final Integer maxRetry = seq.getMaxRetry();
					String fcGroupName = seq.getGroupName();
					// A missing group name is stored as an empty string rather than NULL.
					if (fcGroupName == null) {
						fcGroupName = "";
					}
					Map<CfgRcEntry, CfgFctnRcReaction> rcclass = seq.getRcclass();
					Iterator<CfgRcEntry> keys = rcclass.keySet().iterator();
					while (keys.hasNext()) {
						final CfgRcEntry rcEntry = keys.next();
						final String rcName = rcEntry.getName();
						final CfgFctnRcReaction rcReaction = rcclass.get(rcEntry);
						final String actionName = getReactionName(rcReaction);
						// The array order must match the column list of the insert statement,
						// because the values are bound by position starting at 1.
						Object[] object = {fcname, seqIndex, rcName, actionName, fcslave, seqCount, maxCalls, maxRetry, currCalls, builtInCmd, fcGroupName};
						for (int i=0; i< object.length; i++) {
							insertStatement.setObject(i+1, object[i]);
						}
						insertStatement.addBatch();
					}
				}
			}

			insertStatement.executeBatch();
			// Commits only when autocommit is off; with autocommit on, executeBatch has already
			// made the rows permanent.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			insertStatement.close();
		} catch (SQLException e) {
			throw new ConvertException(e);
		}
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " cfgFctnToDb ");
		}
		userOutput.println(durationString(start, end) + " cfgFctnToDb end ");
	}
	
	/**
	 * Turns the reaction's action into the text stored in tmp_fctn.actionName; any action not
	 * listed gives null.
	 */
	private String getReactionName(CfgFctnRcReaction rcReaction) {
		switch (rcReaction.getAction()) {
		case RETURN:
			return "RETURN";
		case RETRY:
			return "RETRY";
		case FAIL:
			return "FAIL";
		case SKIP:
			return "SKIP";
		case STOP_JOB:
			return "STOP_JOB";
		case SUSPEND_JOB:
			return "SUSPEND_JOB";
		case EXCEPTION:
			return "EXCEPTION";
		case UNKNOWN:
			return "UNKNOWN";
		default:
			return null;
		}
	}

	/**
	 * Inserts each configured slave into tmp_slaves with ids counted from 1 in file order, holding
	 * back the BIC_SLAVE entry and writing it last. For the slaves A, BIC_SLAVE and B, A gets 1, B
	 * gets 2 and BIC_SLAVE gets 4, because its id is incremented twice.
	 */
	protected void slavesToDb() throws SQLException {
		final List<CfgSlaveEntry> slaveList = cfgSlave.getSlaves();
		Date start = new Date();
		// sys_time is seconds since the epoch, taken from getCurrentDateTime, so overriding that
		// method changes the stored value.
		final Long sysTime = (getCurrentDateTime().getTime() / 1000);
		final String insertStatementString = "insert into tmp_slaves (slave_id, slave_name, host, ip_port, max_processes, type, sys_time, ubtnr_master) values (?,?,?,?,?,?,?,?)";
		final PreparedStatement insertStatement = preparedStatementFactory.prepareStatement(insertStatementString);
		int slaveId = 0;
		Object[] bicSlave = null;
		Iterator<CfgSlaveEntry> slaveIterator = slaveList.iterator();
		while( slaveIterator.hasNext()) {
			CfgSlaveEntry slave = slaveIterator.next();
			final String slaveName = slave.getName();
			final String host = slave.getHost();
			final CtrlSlave.Type type = slave.getType();
			final Integer ipPort = slave.getPort();
			final Integer maxProcesses = slave.getMax();
			final boolean fhPermanent = slave.fhPermanent();
			final String typeString = type.toString();
			// Derived attributes
			final Integer ubtnrMaster = calcUbtnrMaster(slaveName, fhPermanent, type);
			// The positions match the columns after slave_id, so element i is bound to parameter
			// i+2.
			Object[] slaveData = new Object[]{slaveName, host, ipPort, maxProcesses, typeString, sysTime, ubtnrMaster}; 
			// The name is compared case-insensitively, so "bic_slave" is also deferred to the end.
			if ("BIC_SLAVE".equalsIgnoreCase(slaveName)) {
				bicSlave = slaveData;
			} else {
				slaveId++;
				Integer slaveIdObject = slaveId;
				insertStatement.setObject(1, slaveIdObject);
				for (int i=0; i< slaveData.length; i++) {
					insertStatement.setObject(i+2, slaveData[i]);
				}
				insertStatement.addBatch();
			}
		}
		if (bicSlave != null) {
			// write special BIC_SLAVE at the end.
			slaveId++;
			slaveId++;
			Integer slaveIdObject = slaveId;
			insertStatement.setObject(1, slaveIdObject);
			for (int i=0; i< bicSlave.length; i++) {
				Object value = bicSlave[i];
				// Only the BIC_SLAVE row has null fields replaced with empty strings; the other
				// slaves are bound with nulls as they are.
				if (value == null) {
					value = "";
				}
				insertStatement.setObject(i+2, value);
			}
			insertStatement.addBatch();
		}
		insertStatement.executeBatch();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		insertStatement.close();
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " slavesToDb ");
		}
		userOutput.println(durationString(start, end) + "slavesToDb end ");
	}
	
	/**
	 * Builds the ubtnr_master bit set from the slave's flags and case-insensitive name checks;
	 * exactly one of the BOM and normal bits is always set. For a non-BOM slave named "localhost"
	 * with fhPermanent, the result is 1|32|256 = 289; for a non-BOM "BIC_SLAVE", it is 8|256 =
	 * 264.
	 */
	private Integer calcUbtnrMaster(String slaveName, boolean fhPermanent, CtrlSlave.Type type) {
		int ubtnrMaster = 0;
		if (fhPermanent) {
			ubtnrMaster |= UBTNR_MASTER_FH_PERMANENT;
		}
		if ("BIC_SLAVE".equalsIgnoreCase(slaveName)) {
			ubtnrMaster |= UBTNR_MASTER_SLAVE4BIG;
		}
		if ("localhost".equalsIgnoreCase(slaveName)) {
			ubtnrMaster |= UBTNR_MASTER_DECL_LOCALHOST;
		}
		if ("loopback".equalsIgnoreCase(slaveName)) {
			ubtnrMaster |= UBTNR_MASTER_DECL_LOOPBACK;
		}
		if (CtrlSlave.Type.BOMSLAVE.equals(type)) {
			ubtnrMaster |= UBTNR_MASTER_BOM_SLAVE;
		} else {
			ubtnrMaster |= UBTNR_MASTER_NORMAL_SLAVE;
		}
		return ubtnrMaster;
	}
	
	public Date getCurrentDateTime() {
		return new Date();
	}


	/**
	 * Combines four ASCII row writers into one MultiSchemaRowHandler, in the order added; only the
	 * standard writer's constructor can fail, and its IOException is wrapped.
	 */
	private static MultiSchemaRowHandler getCAsciiWriteHandler() throws ConvertException {
		ISchemahandler allKeysAsciiSchemaRowWriteHandler = new AllKeysAsciiSchemaRowWriteHandler();
		final ISchemahandler standardAsciiSchemaRowWriteHandler;
		try {
			standardAsciiSchemaRowWriteHandler = new StandardAsciiSchemaRowWriteHandler();
		} catch (IOException e) {
			throw new ConvertException(e);
		}
		final ISchemahandler attrStringsAsciiSchemaRowWriteHandler = new AttrStringsAsciiSchemaRowWriteHandler();
		final ISchemahandler stringsAsciiSchemaRowWriteHandler = new StringsAsciiSchemaRowWriteHandler();
		MultiSchemaRowHandler multiSchemaRowHandler = new MultiSchemaRowHandler();
		multiSchemaRowHandler.addSchemaRowhandler(allKeysAsciiSchemaRowWriteHandler);
		multiSchemaRowHandler.addSchemaRowhandler(standardAsciiSchemaRowWriteHandler);
		multiSchemaRowHandler.addSchemaRowhandler(attrStringsAsciiSchemaRowWriteHandler);
		multiSchemaRowHandler.addSchemaRowhandler(stringsAsciiSchemaRowWriteHandler);
		return multiSchemaRowHandler;
	}
	
	/**
	 * Reads the rows of the _TMP-suffixed tables described by the current c ASCII schema, in the
	 * given column order per table, and passes them to the combined ASCII writers.
	 */
	protected void cAsciiDbExport() throws ConvertException {
		SchemaDescription schemaDescription = readSchemaDescription(C_ASCII_SCHEMA_XML[0]);
		final ISchemahandler cAsciiWriteHandler = getCAsciiWriteHandler();
		try {
			connection.setAutoCommit(false);
			final JdbcSchemaDataReader cJdbcDataReader = new JdbcSchemaDataReader(schemaDescription, cAsciiWriteHandler, connection);
			// The keys are schema table names; each order clause fixes the row order in the
			// written files.
			cJdbcDataReader.addOrder("account.new", "account_id");
			cJdbcDataReader.addOrder("jobsteps.new", "job_id, sequence_no");
			cJdbcDataReader.addOrder("strings.new", "string_id, str_index");
			cJdbcDataReader.addOrder("attrstrings.new", "string_id, part");
			cJdbcDataReader.addOrder("cfg_jselect.new", "jselect_id");
			cJdbcDataReader.addOrder("funccall.new", "job_id, js_sequence_no, js_curr_retry, fc_sequence_no, fc_curr_retry");
			cJdbcDataReader.setPostfix("_TMP");
			cJdbcDataReader.read();
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Loads the c ASCII files described by the current schema into the _TMP-suffixed tables, with
	 * autocommit off.
	 */
	protected void cAsciiDbImport() throws ConvertException {
		SchemaDescription schemaDescription = readSchemaDescription(C_ASCII_SCHEMA_XML[0]);
		try {
			connection.setAutoCommit(false);
			AsciiToJdbcHandler cAsciiToJJdbcSqlConvertHandler = new AsciiToJdbcHandler(connection, fMaxBatchCount, fMaxFetchSize);
			cAsciiToJJdbcSqlConvertHandler.setTablePostFix("_TMP");
			SchemaDataReader cAsciiDataReader = new AsciiFileSchemaDataReader(schemaDescription, cAsciiToJJdbcSqlConvertHandler);
			cAsciiDataReader.read();
		}
		catch (Exception e) {
			throw new ConvertException(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs the install script first, then loads the ASCII files of the current schema and commits.
	 * If the reader reports a WrongVersionException, the schema for the files' version is looked
	 * up and update migrates the data instead. In that path, update does its own commits.
	 */
	public void jAsciiDbImport() throws ConvertException {
		dbCreate();
		try {
			connection.setAutoCommit(false);
			SchemaDescription schemaDescription = readSchemaDescription(J_JDBC_SCHEMA_XML[0]);
			AsciiToJdbcHandler asciiToJdbcHandler = new AsciiToJdbcHandler(connection, fMaxBatchCount, fMaxFetchSize);
			SchemaDataReader schemaDataReader = new AsciiFileSchemaDataReader(schemaDescription, asciiToJdbcHandler);
			try {
				schemaDataReader.read();
				connection.commit();
			} catch (WrongVersionException e) {
				String version = e.getVersion();
				LOG.info("Update ASCII files from version " +version);
				SchemaDescription oldSchemaDescription = getJAsciiSchema(version);
				update(oldSchemaDescription);
			}
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	/**
	 * Migrates ASCII files of an older version. It drops and recreates that version's tmp tables
	 * (drop errors are ignored, create errors are not), stores the jobstep rcblog flags, loads the
	 * old files into the _TMP tables, commits, runs the version's update script with autocommit
	 * off, and then reports leftover rcblog rows. For version "x", the scripts are
	 * removeTmpTables.x.sql, createTmpTables.x.sql and update.x.sql.
	 */
	private void update(SchemaDescription oldSchemaDescription) throws ConvertException   {
		final String version = oldSchemaDescription.getVersion();
		final boolean isFailOnErrorEnabled = false;
		boolean isAutocommitEnabled = true;
		sqlExec("removeTmpTables."+version+".sql", isFailOnErrorEnabled, isAutocommitEnabled);
		sqlExec("createTmpTables."+version+".sql", true, isAutocommitEnabled);
        try {
			// This runs while autocommit is still on from the preceding sqlExec calls, so its rows
			// are committed as they are inserted.
			readCtrlCfgJsRcblog();
			connection.setAutoCommit(false);
			AsciiToJdbcHandler asciiToJdbcHandler = new AsciiToJdbcHandler(connection, fMaxBatchCount, fMaxFetchSize);
			asciiToJdbcHandler.setTablePostFix("_TMP");
			SchemaDataReader schemaDataReader = new AsciiFileSchemaDataReader(oldSchemaDescription, asciiToJdbcHandler);
			schemaDataReader.read();
			connection.commit();
			isAutocommitEnabled = false;
			sqlExec("update."+version+".sql", true, isAutocommitEnabled);
			checkCtrlCfgJsRcblog();
		} catch (Exception e) {
			throw new ConvertException(e);
		}	
	}

	/**
	 * Logs a warning naming jobid.step for each tmp_jobstep_rcblog row whose JOBID is not null
	 * once the update script has run; such rows do not fail the conversion.
	 */
	private void checkCtrlCfgJsRcblog() throws SQLException {
		Date start = new Date();
		String selectStatementString = "select JOBID, STEP from tmp_jobstep_rcblog where jobid is not null";
		Statement selectStatement = createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(selectStatementString);
			while (resultSet.next()) {
				int colIndex = 1;
				Object jobId = resultSet.getObject(colIndex++);
				Object step = resultSet.getObject(colIndex++);
				if (LOG.isWarnEnabled()) {
					LOG.warn("Can not read 'rcblog' attribute for jobstep: "+ jobId+"."+step);
				}
			}
		} finally {
			selectStatement.close();
		}
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " checkCtrlCfgJsRcblog ");
		}
		userInfo(durationString(start, end) + " checkCtrlCfgJsRcblog end ");
	}

	/**
	 * Stores one tmp_jobstep_rcblog row per job step from the job configuration, with steps
	 * numbered from 1 and RCBLOG as 1 or 0. For example, a job with three steps gives rows with
	 * step 1, 2 and 3.
	 */
	private void readCtrlCfgJsRcblog() throws SQLException  {
		Date start = new Date();
		String insertStatementString = "insert into tmp_jobstep_rcblog (JOBNAME, STEP, RCBLOG) values (?, ?, ?)";
		Statement selectStatement = createStatement();
		try {
			PreparedStatement insertStatement = prepareStatement(insertStatementString);
			for( Map.Entry<String, CfgJobEntry> entry: cfgJob.getEntries().entrySet()) {
	        	String jobName = entry.getKey();
	        	List<CfgJobStep> steps = entry.getValue().getSteps();
	        	for(int step=1; step <= steps.size(); step++) {
	                CfgJobStep cfgJobStep = steps.get(step-1);
	                Integer rcblog;
                    if (cfgJobStep.getRcbLog()) {
                        rcblog = 1;
                    } else {
                        rcblog = 0;
                    }
					int varIndex = 1;
					insertStatement.setObject(varIndex++, jobName);
					insertStatement.setObject(varIndex++, step);
					insertStatement.setObject(varIndex++, rcblog);
					insertStatement.addBatch();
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
			LOG.debug(durationString(start, end) + " readCtrlCfgJsRcblog ");
		}
		userInfo(durationString(start, end) + " readCtrlCfgJsRcblog end ");
	}

	/**
	 * Unmarshals the schema files in array order and returns the first whose version equals the
	 * given one; if none matches, it throws a ConvertException.
	 */
	private SchemaDescription getJAsciiSchema(String version) throws ConvertException {
		for(String schemaName: J_JDBC_SCHEMA_XML) {
			SchemaDescription schemaDescription = readSchemaDescription(schemaName);
			if (version.equals(schemaDescription.getVersion())) {
				return schemaDescription;
			}
		}
		throw new ConvertException("Schema description not found for version "+version);
	}

	/**
	 * Writes the database tables (without a postfix) of the current schema to ASCII files using
	 * only the standard writer, with the rows of the listed tables sorted by the given columns.
	 */
	public void jAsciiDbExport() throws ConvertException {
		SchemaDescription schemaDescription = readSchemaDescription(J_JDBC_SCHEMA_XML[0]);
		try {
			final ISchemahandler cAsciiWriteHandler = new StandardAsciiSchemaRowWriteHandler();
			connection.setAutoCommit(false);
			final JdbcSchemaDataReader cJdbcDataReader = new JdbcSchemaDataReader(schemaDescription, cAsciiWriteHandler, connection);
			cJdbcDataReader.addOrder("CTRL_CFGJS", "ID, STEP");
			cJdbcDataReader.addOrder("CTRL_CFGJSL", "ID");
			cJdbcDataReader.addOrder("CTRL_FC", "JOBID, JOBSTEP, STEPRETRY, SEQNR, SEQRETRY, CALL_LEVEL");
			cJdbcDataReader.addOrder("CTRL_CFGJSPAR", "JSID, STEP, NR");
			cJdbcDataReader.read();
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Runs the uninstall script with autocommit on and errors ignored, so statements that fail do
	 * not stop the rest of the script.
	 */
	public void dbRemove() throws ConvertException {
		userOutput.println("dbRemove start");
		Date start = new Date();
		final boolean isFailOnErrorEnabled = false;
		final boolean isAutocommitEnabled = true;
		sqlExec("controllerUninstall.sql", isFailOnErrorEnabled, isAutocommitEnabled);
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " dbRemove ");
		}
		userOutput.println(durationString(start, end) + " dbRemove end ");
	}

	/**
	 * Runs the install script with autocommit on; with fail-on-error enabled, the first failing
	 * statement aborts it.
	 */
	public void dbCreate() throws ConvertException {
		userOutput.println("dbCreate start");

		Date start = new Date();
		final boolean isFailOnErrorEnabled = true;
		final boolean isAutocommitEnabled = true;
		sqlExec("controllerInstall.sql", isFailOnErrorEnabled, isAutocommitEnabled);
		Date end = new Date();
		if (LOG.isDebugEnabled()) {
			LOG.debug(durationString(start, end) + " dbCreate ");
		}
		userOutput.println(durationString(start, end) + " dbCreate end ");
	}
	
	/**
	 * Splits the elapsed milliseconds into hours, minutes, seconds and milliseconds. For example,
	 * 3,723,456 ms gives 1 h, 2 min, 3 s and 456 ms, printed as "01:02:03.456" followed by the
	 * total in parentheses. The total uses MessageFormat's default-locale number format, so it may
	 * contain grouping separators.
	 */
	public static String durationString(Date start, Date end) {
		long durationFullMillis = end.getTime() - start.getTime();
		long milliseconds = durationFullMillis % 1000;
		long seconds = durationFullMillis / 1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		long hours = minutes / 60;
		minutes = minutes % 60;
		String durationString = MessageFormat.format("{0, number, ####00}:{1,number,00}:{2,number,00}.{3,number,000} ({4} ms)", hours, minutes, seconds, milliseconds, durationFullMillis);
		return durationString;
	}
	
	@SuppressWarnings("boxing")
	private SchemaDescription readSchemaDescription(InputStream schemaInputStream) throws ConvertException {
		try {
			Unmarshaller unmarschaller = schemaContext.createUnmarshaller();
			SchemaDescription schemaDescription = (SchemaDescription) unmarschaller.unmarshal(schemaInputStream);
			return schemaDescription;
		} catch (JAXBException e) {
			throw new ConvertException(e);
		}
	}

	private SchemaDescription readSchemaDescription(String name) throws ConvertException {
		// The schema XML is loaded as a classpath resource through Main's class loader, and the
		// stream is closed after unmarshalling.
		InputStream schemaInputStream = Main.class.getClassLoader().getResourceAsStream(name);
		SchemaDescription schemaDescription = readSchemaDescription(schemaInputStream);
		try {
			schemaInputStream.close();
			return schemaDescription;
		} catch (IOException e) {
			throw new ConvertException(e);
		}
	}

	public void userInfo(String string) {
		userOutput.println(string);
	}

	/**
	 * For each older schema (index 1 onward), writes removeTmpTables.<version>.sql and
	 * createTmpTables.<version>.sql into the given directory; these are the names update later
	 * runs from sqlDir. Table names are the schema names with dots replaced by underscores,
	 * upper-cased, plus "_TMP", so "account.new" becomes ACCOUNT_NEW_TMP, matching the postfix the
	 * import handlers use.
	 */
	public void createTmpSqlSchema(File sqlDerbyDstDir) throws ConvertException {
		List<String> jJdbcSchemaXmlList = Arrays.asList(J_JDBC_SCHEMA_XML);
		for(int schemaIndex = 1; schemaIndex < jJdbcSchemaXmlList.size(); schemaIndex++) {
			String jJdbcSchemaXml = jJdbcSchemaXmlList.get(schemaIndex);
			SchemaDescription schemaDescription = readSchemaDescription(jJdbcSchemaXml);
			// mkdirs also returns false when the directory already exists, so this is only logged
			// at debug level and never stops the run.
			if( !sqlDerbyDstDir.mkdirs() && LOG.isDebugEnabled()) {
				LOG.debug("Can not create directory: "+sqlDerbyDstDir.getAbsolutePath());
			}
			List<TableDescription> tableDescriptionList = schemaDescription.getTableDescriptions();
			String version = schemaDescription.getVersion();
			File createTmpTablesFile = new File(sqlDerbyDstDir, "createTmpTables."+version+".sql");
			File dropTmpTablesFile = new File(sqlDerbyDstDir, "removeTmpTables."+version+".sql");
			final PrintWriter dropTmpTablesPrintWriter;
			try {
				dropTmpTablesPrintWriter = new PrintWriter(new FileWriter(dropTmpTablesFile));
			} catch (IOException e) {
				throw new ConvertException(e);
			}
			for(TableDescription tableDescription: tableDescriptionList) {
				String fileName = tableDescription.getName();
				String postfix = "_TMP";
				String tableName;
					// Locale.ENGLISH keeps the upper-casing independent of the default locale,
					// whose rules can change letters such as i.
					tableName = fileName.replaceAll("\\.", "_").toUpperCase(Locale.ENGLISH)+postfix;
					dropTmpTablesPrintWriter.print("DROP TABLE "+tableName+";\n\n");
			}
			dropTmpTablesPrintWriter.close();
			
			final PrintWriter createTmpTablesPrintWriter;
			try {
				createTmpTablesPrintWriter = new PrintWriter(new FileWriter(createTmpTablesFile));
			} catch (IOException e) {
				throw new ConvertException(e);
			}
			List<TableDescription> tableDescriptionList2 = schemaDescription.getTableDescriptions();
			for(TableDescription tableDescription: tableDescriptionList2) {
				String fileName = tableDescription.getName();
				String postfix = "_TMP";
				String tableName;
					tableName = fileName.replaceAll("\\.", "_").toUpperCase(Locale.ENGLISH)+postfix;
				createTmpTablesPrintWriter.print("CREATE TABLE "+tableName+"(\n");
				List<IColumnDescription> columnDescriptionList = tableDescription.getColumnDescriptions();
				for(int i=0; i<columnDescriptionList.size(); i++) {
					IColumnDescription columnDescription = columnDescriptionList.get(i);
					String columnName = columnDescription.getName();
					// Separates the column definitions with ",\n" before every column except the
					// first, so there is no trailing comma before the closing parenthesis.
					if (i != 0) {
						createTmpTablesPrintWriter.print(",\n");
					}
					// Integer and hex columns both become DECIMAL(30,0), string columns get
					// VARCHAR of their maxlength (200 if unset), char columns VARCHAR(200), and
					// any other kind is written with no type.
					if (columnDescription instanceof IntegerColumnDescription) {
						createTmpTablesPrintWriter.print("	"+columnName+" DECIMAL(30,0)");
					} else if (columnDescription instanceof HexColumnDescription) {
						createTmpTablesPrintWriter.print("	"+columnName+" DECIMAL(30,0)");
					} else if (columnDescription instanceof StringColumnDescription) {
						StringColumnDescription stringColumnDescription = (StringColumnDescription)columnDescription;
						Integer maxlength = stringColumnDescription.getMaxlength();
						if (maxlength == null) {
							maxlength = 200;
						}
						createTmpTablesPrintWriter.print("	"+columnName+" VARCHAR("+maxlength+")");
					} else if (columnDescription instanceof CharColumnDescription) {
						createTmpTablesPrintWriter.print("	"+columnName+" VARCHAR(200)");
					} else {
						createTmpTablesPrintWriter.print("	"+columnName);
					}
				}
				createTmpTablesPrintWriter.print("\n);\n\n");
			}
			createTmpTablesPrintWriter.close();
		}
	}
	
	public CfgJob getCfgJob() {
		return cfgJob;
	}

	/**
	 * Statements created here carry the batch and fetch settings the factory was built with.
	 */
	public PreparedStatement prepareStatement(String statementString)
			throws SQLException {
		return preparedStatementFactory.prepareStatement(statementString);
	}

	/**
	 * Unlike prepareStatement, this creates a plain statement directly on the connection, without
	 * those factory settings.
	 */
	protected Statement createStatement() throws SQLException {
		return getConnection().createStatement();
	}

}
