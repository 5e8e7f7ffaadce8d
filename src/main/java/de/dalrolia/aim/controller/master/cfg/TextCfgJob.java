/*
 * Reads a line-oriented job configuration file and builds job entries, each holding an ordered
 * list of job steps, in the CfgJob base class. TextCfg splits each non-blank line not starting
 * with # into a parameter name and a value. The name is mapped through the identifier table to an
 * Ident, and the value goes either to the currently open job step or to the current job. A JOBNAME
 * line starts a new job, a JOBSTEP line opens a new step in it, and the lines after it apply to
 * that step until the next JOBSTEP or JOBNAME. A lock file is taken before reading and deleted
 * after the read, or before throwing when the file is unreadable.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgJobStepRcReaction;
import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.master.ISequence;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Create a job list from a text file */
public class TextCfgJob extends CfgJob {
	@SuppressWarnings("unused")
	private static final String VERSION = "$Id: TextCfgJob.java 230684 2017-06-15 09:57:05Z devuser $";
	private static Log log = LogFactory.getLog("master.cfg.TextCfgJob");
	/**
	 * Keys the two parser switches work on; several spellings in the file can map to one key.
	 */
	private enum Ident {
		JOBNAME,
		PARAM_FORMAL,
		USED_CF,
		EVENT_TRIGG,
		WAIT_REMOVE_JOB,
		COMMENT,

		PUBLISHED_AS_WS,
		WS_NAME,
		WS_PARAMETERS,
		WSS_TIMESTAMP,
		WSS_SIGNATURE,
		WSS_AUTHENTICATION,
		WSS_TS_TIME_TO_LIVE,
		SOAP_VERSION,

		JOBSTEP,		// new JobStep
		APPL_MESSG,
		ERROR_CLASS,
		ASSIGN,
		ASSIGN_MODE,
		BACKGROUND,
		MAX_RETRY,		// in JobStep
		RETRY_DELAY,	// in JobStep
		MAX_EXEC_TIME,	// in JobStep
		STEP_SEQU,		// in JobStep
		TIME_DELAY,		// in JobStep
		TIME_WINDOW,	// in JobStep
		HOSTID,			// in JobStep
		IN_RCCLASS,
		RCC_REACTION,
		HC_DIRECTION,	// not implemented
		LOGICAL_END,	// in JobStep
	}
	/**
	 * Hashtable keys match exactly, so a name is recognised only in the spelling that
	 * TextCfg.getParamName returns for it.
	 */
	private static Map<String,Ident> identifier = new Hashtable<String,Ident>();
	static {
		identifier.put("JOBNAME", Ident.JOBNAME);
		identifier.put("PARAM_FORMAL", Ident.PARAM_FORMAL);	// not implemented
		identifier.put("USED_CF", Ident.USED_CF);			// not implemented
		identifier.put("EVENT_TRIGG", Ident.EVENT_TRIGG);	// not implemented
		identifier.put("WAIT_REMOVE_JOB", Ident.WAIT_REMOVE_JOB);
		// Four spellings map to COMMENT, so each is accepted and then skipped by the job-level
		// switch.
		identifier.put("F_COMMENT", Ident.COMMENT);			// not implemented
		identifier.put("G_COMMENT", Ident.COMMENT);			// not implemented
		identifier.put("E_COMMENT", Ident.COMMENT);			// not implemented
		identifier.put("COMMENT", Ident.COMMENT);			// not implemented
		identifier.put("PUBLISHED_AS_WS", Ident.PUBLISHED_AS_WS);
		identifier.put("WS_NAME", Ident.WS_NAME);
		identifier.put("WS_PARAMETERS", Ident.WS_PARAMETERS);
		identifier.put("WSS_TIMESTAMP", Ident.WSS_TIMESTAMP);
		identifier.put("WSS_SIGNATURE", Ident.WSS_SIGNATURE);
		identifier.put("WSS_AUTHENTICATION", Ident.WSS_AUTHENTICATION);
		identifier.put("WSS_TS_TIME_TO_LIVE", Ident.WSS_TS_TIME_TO_LIVE);
		identifier.put("SOAP_VERSION", Ident.SOAP_VERSION);
		identifier.put("JOBSTEP", Ident.JOBSTEP);
		identifier.put("APPL_MESSG", Ident.APPL_MESSG);
		identifier.put("ERROR_CLASS", Ident.ERROR_CLASS);
		identifier.put("ASSIGN", Ident.ASSIGN);
		identifier.put("ASSIGN_MODE", Ident.ASSIGN_MODE);
		identifier.put("BACKGROUND", Ident.BACKGROUND);				// not implemented
		identifier.put("MAX_RETRY", Ident.MAX_RETRY);
		identifier.put("RETRY_DELAY", Ident.RETRY_DELAY);
		identifier.put("MAX_EXEC_TIME", Ident.MAX_EXEC_TIME);
		identifier.put("STEP_SEQU", Ident.STEP_SEQU);
		identifier.put("TIME_DELAY", Ident.TIME_DELAY);
		identifier.put("TIME_WINDOW", Ident.TIME_WINDOW);
		identifier.put("HOSTID", Ident.HOSTID);
		identifier.put("IN_RCCLASS", Ident.IN_RCCLASS);
		identifier.put("RCC_REACTION", Ident.RCC_REACTION);
		identifier.put("HC_DIRECTION", Ident.HC_DIRECTION);	//not implemented
		identifier.put("LOGICAL_END", Ident.LOGICAL_END);
	}

	/** Constructor to start the load.
	 * @param file Configuration file to be parsed.
	 * @param timeWindow to resolve time windows
	 * @param cfgRc the known return code classes.
	 * @param globalRemoveDelay remove delay set on every job, ignored if negative.
	 * @param dataSource data source passed to each job entry.
	 * @param jsSequence Provider for the internal JS job sequence number
	 * @throws IOException if the file cannot be read */
	public TextCfgJob(File file, CfgTimeWindow timeWindow, CfgRc cfgRc,
	int globalRemoveDelay,
	DataSource dataSource, ISequence jsSequence) throws IOException {
		super(timeWindow);	// base class which holds the job entries
		String tLine;
		String param;
		String uParam;
		CfgTimeWindowEntry tw;
		ILogbook logbook = Logbook.getLogbook();
		String paramName;
		CfgJobEntry entry = null;
		CfgJobStep jsEntry = null;
		CfgRcEntry inRcClass = null;
		Ident id;
		String rcbErrorClass = null;
		String entryName;
		// logEndSet becomes true once any step of the current job gets LOGICAL_END=Y, and it is
		// reset only when a job ends.
		String logEndStr = "";
		boolean jsParameter;
		boolean rcbMsg = false;
		boolean logEndSet = false;
		int x, i = -1;
		int maxRetry;
		int time;

		// The lock file is taken before anything is read.
		File lock = TextCfg.checkSetLock(logbook, log,
			Ediboss.jobPath + ".lock");
		logbook.info("Reading " + file.getAbsolutePath());
		if (file.canRead() == false) {
			if (lock.exists()) {
				lock.delete();
			}
			throw new IOException("Cannot read " + file.getAbsolutePath());
		}
		int count = 0;
		int lineNo = 0;
		BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(file) ) );
		try {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				lineNo++;
				tLine = line.trim();
				// Blank lines and lines starting with # are skipped; lineNo still counts them, so
				// the messages show the real line position.
				if (tLine.length() > 0 && tLine.startsWith("#") == false) {
					paramName = TextCfg.getParamName(tLine);
					if (paramName == null) {
						logbook.error("No parameter found, line " + lineNo + ".");
						continue;	// in next line
					}
					// The name is looked up again and gives the same value as paramName; a null id
					// means an unrecognised name.
					id = identifier.get(TextCfg.getParamName(tLine));
					param = null;
					uParam = null;
					// A value that cannot be parsed leaves param and uParam null, so the checks
					// below drop the line instead of failing the whole load.
					try {
						param = TextCfg.getParam(tLine);
						// for some comparings: uppercase
						uParam = param.toUpperCase();
					} catch (CfgException e) {
						logbook.warning(e.getMessage()
							+ " in line " + lineNo + ", ignored");
						// ignore
					}
					// An unknown name is reported only when it carries a value; with an empty
					// value it is skipped without a message.
					if (id == null) {
						if (param != null && param.length() > 0) {
							logbook.warning("Unknown parameter "
								+ tLine + " in line " + lineNo + ".");
							// ignore
						}
						continue;	// in next line
					}
					if (param == null || param.length() == 0) {
						// Keine komplette Zeile zum bestimmen, weiter ohne Weiterverarbeitung:
						continue;
					}

					// Every parameter except JOBNAME needs a current job. After a JOBNAME that
					// newEntry rejected, entry is null again, so lines are refused here until the
					// next JOBNAME.
					if (id != Ident.JOBNAME) {
						if (entry == null) {
							// Es gibt noch keinen JobNamen, also nicht weitermachen
							logbook.error("No JOBNAME defined, line: " + lineNo + ".");
							continue;	// in next line
						}
					}

					// While a step is open, the first switch handles step parameters and
					// jsParameter stays true, so the job-level switch is skipped. Any other id
					// reaches default, which clears jsParameter and passes the line on to the
					// job-level switch.
					jsParameter = false;
					if (jsEntry != null) {
						jsParameter = true;
						switch (id) {
						case MAX_RETRY:
							maxRetry = TextCfg.getInt(param);
							// Larger values are clamped, e.g. 40000 is stored as 32767.
							if (maxRetry > 32767) {
								logbook.warning("MAX_RETRY max 32676, line " + lineNo + ".");
								maxRetry = 32767;
							}
							jsEntry.setMaxRetry(maxRetry);
							break;
						case STEP_SEQU:
							// Only Y, in either case, enables sequencing; any other value passes
							// false.
							jsEntry.setSeq(uParam.equals("Y"));
							break;
						case RETRY_DELAY:
							try {
								jsEntry.setRetryDelay(TextCfg.getTime(param));
							} catch (CfgException e) {
								logbook.error(e.getMessage() + ", ignored, line " + lineNo + ".");
								// ignore
							}
							break;
						case TIME_DELAY:
							try {
								jsEntry.setDelay(TextCfg.getTime(param));
							} catch (CfgException e) {
								logbook.error(e.getMessage() + ", ignored, line " + lineNo + ".");
							}
							break;
						case TIME_WINDOW:
							// Time windows are looked up by their upper-cased name.
							tw = timeWindow.get(uParam);
							if (tw == null) {
								logbook.error("Timewindow " + uParam + " not found, ignored.");
								// ignore
							} else {
								jsEntry.setTimeWindow(tw);
							}
							break;
						case BACKGROUND:
							// not implemented
							break;
						case HC_DIRECTION:
							// not implemented
							break;
						case MAX_EXEC_TIME:
							try {
								// Only a positive parsed time is stored; zero or a negative value
								// leaves the step unchanged.
								if ((time = TextCfg.getTime(param)) > 0) {
									jsEntry.setMaxExecTime(time);
								}
							} catch (CfgException e) {
								logbook.error(e.getMessage() + ", ignored, line " + lineNo + ".");
							}
							break;
						case ASSIGN_MODE:
							// Modes are separated by runs of spaces. Each invalid mode is reported
							// on its own, so the valid modes on the same line are still added.
							String modes[] = param.split(" +");
							for (x = 0; x < modes.length; x++) {
								try {
									jsEntry.addAssignMode(modes[x]);
								} catch (CfgException e) {
									logbook.error(e.getMessage() + ", ignored, line " + lineNo + ".");
									// ignore
								}
							}
							break;
						case IN_RCCLASS:
							// The resolved class is kept only for the next line, because of the
							// reset after this switch.
							inRcClass = cfgRc.getValue(uParam);
							if (inRcClass == null) {
								logbook.error("rcc_name " + uParam + " not defined, ignored, line " + lineNo + ".");
							}
							break;
						case RCC_REACTION:
							// Reached when no IN_RCCLASS line came directly before, or when its
							// name could not be resolved.
							if (inRcClass == null) {
								logbook.error("in_rcclass not defined, ignore rcc_reaction.");
								// ignore
							} else {
								try {
									jsEntry.addRcClass(inRcClass, new CfgJobStepRcReaction(param));
								} catch (ParameterException e) {
									logbook.error(e.getMessage() + ", ignored, line " + lineNo);
								}
							}
							break;
						case ASSIGN:
							try {
								jsEntry.addAssign(param);
							} catch (CfgException e) {
								logbook.error("ASSIGN: " + e.getMessage() + ", ignored, line " + lineNo + ".");
							}
							break;
						case ERROR_CLASS:
							rcbErrorClass = param.trim();
							// The error class is cut to 32 characters, e.g. a 40-character value
							// keeps its first 32.
							if (rcbErrorClass.length() > 32) {
								logbook.warning("ERROR_CLASS: " + rcbErrorClass + " too long (max 32), line " + lineNo + ".");
								rcbErrorClass = rcbErrorClass.substring(0, 32);
							}
							jsEntry.setErrorClass(rcbErrorClass);
							break;
						case HOSTID:
							// not implemented
							logbook.warning("Parameter " + tLine + " in line " + lineNo + " not implemented.");
							break;
						case APPL_MESSG:
							// The upper-cased value is split on single whitespace characters; only
							// a token equal to RCBLOG=Y turns rcbLog on, and nothing here turns it
							// off.
							String applMsgDecls[] = uParam.split("\\s");
							for (i = 0; i < applMsgDecls.length; i++) {
								if (applMsgDecls[i].toUpperCase().equals("RCBLOG=Y")) {
									jsEntry.setRcbLog(true);
								}
							}
							break;
						case LOGICAL_END:
							logEndStr = param.trim();
							// Y sets the flag and marks logEndSet, N clears it, and any other
							// value is logged to both logs and also clears it.
							if (logEndStr.toUpperCase().equals("Y")) {
								jsEntry.setLogicalEndFlag(true);
								logEndSet = true;
								if (log.isDebugEnabled()) log.info("LOGICAL_END found: "
									+ entry.getName() + "/" + jsEntry.getStep() + ":" + jsEntry.getName(0));
							} else if (logEndStr.toUpperCase().equals("N")) {
								jsEntry.setLogicalEndFlag(false);
								if (log.isDebugEnabled()) log.debug("LOGICAL_END NO-Flag found: "
									+ entry.getName() + "/" + jsEntry.getStep() + ":" + jsEntry.getName(0));
							} else {
								log.warn("Wrong value for parameter LOGICAL_END found: '" + param
									+ "', line: " + lineNo + ".");
								logbook.warning("Wrong value for parameter LOGICAL_END found: '" + param
									+ "', line: " + lineNo + ".");
								jsEntry.setLogicalEndFlag(false);
							}
							break;
						default:
							jsParameter = false;
							break;
						}
						
						// An RCC_REACTION must therefore directly follow its IN_RCCLASS, and each
						// IN_RCCLASS serves one RCC_REACTION.
						if (id != Ident.IN_RCCLASS) {
							inRcClass = null;
						}
						
					}	// end of: if (jsEntry != null)

					if (jsParameter == false) {
						switch (id) {
						case JOBNAME:
							// When the previous job ends, its last step is flagged as logical end
							// unless a step of that job had LOGICAL_END=Y.
							if (jsEntry != null && logEndSet == false) {
								// LOGICAL_END defaultmaessig fuer bereits angelegte JobStep setzen:
								jsEntry.setLogicalEndFlag(true);
								if (log.isDebugEnabled()) {
									entryName = (entry == null) ? "no entry name" : entry.getName();
									log.debug("LOGICAL_END default: " + entryName
										+ "/" + jsEntry.getStep() + ":" + jsEntry.getName(0));
								}
							}
							logEndSet = false;
							// new JobName
							entry = new CfgJobEntry(dataSource, jsSequence, param);
							// reset old refs
							inRcClass = null;
							// A non-negative global delay is set when the job is created; a later
							// WAIT_REMOVE_JOB line still replaces it.
							if (globalRemoveDelay >= 0) {
								entry.setRemoveDelay(globalRemoveDelay);
							}
							// If newEntry rejects the job, entry is set to null, so the following
							// lines are refused at the JOBNAME check; count includes only the jobs
							// it accepted.
							try {
								newEntry(entry);
								jsEntry = null;
								count++;
							} catch (CfgException e) {
								logbook.error(e.getMessage() + ", ignored, line " + lineNo + ".");
								entry = null;
								continue;	// in next line
							}
							break;
						case WAIT_REMOVE_JOB:
							try {
								entry.setRemoveDelay(TextCfg.getTime(param));
							} catch (CfgException e) {
								logbook.error(e.getMessage() + " in line " + lineNo);
								// ignore
							}
							break;
						case JOBSTEP:
							// The step number is one more than getStepCount() at that moment, e.g.
							// 3 when the job already reports 2 steps.
							jsEntry = new CfgJobStep(param, entry.getStepCount() + 1);
							entry.addStep(jsEntry);
							break;
						// These ids are recognised but have no effect at job level.
						case PUBLISHED_AS_WS:
						case COMMENT:
						case PARAM_FORMAL:
						case USED_CF:
						case EVENT_TRIGG:
						case WS_NAME:
						case WS_PARAMETERS:
						case WSS_TIMESTAMP:
						case WSS_SIGNATURE:
						case WSS_AUTHENTICATION:
						case WSS_TS_TIME_TO_LIVE:
						case SOAP_VERSION:
							// not implemented
							break;
						// Also reached by step-only ids such as MAX_RETRY when no step is open
						// yet.
						default:
							logbook.warning("Parameter " + tLine + " in line " + lineNo + " not for Job.");
							break;
						}
						
					}	// end of: if (jsParameter == false)

				}					
			}	// end of: for (String line = br.readLine(); ...
			// After the last line, the final step gets the same logical-end default that a JOBNAME
			// applies.
			if (jsEntry != null && logEndSet == false) {
				// LOGICAL_END defaultmaessig fuer letzten JobStep setzen:
				jsEntry.setLogicalEndFlag(true);
				if (log.isDebugEnabled()) {
					entryName = (entry == null) ? "no entry name" : entry.getName();
					log.debug("LOGICAL_END default: " + entryName
										+ "/" + jsEntry.getStep() + ":" + jsEntry.getName(0));
				}
			}
			logEndSet = false;
		} finally {
			// The reader is closed whether the loop ends normally or by an exception.
			br.close();
		}
		if (lock.exists()) {
			lock.delete();
		}
		logbook.info(file.getName() + ": " + count + " entries");
	}	// end of TextCfgJob constructor
}	// end of TextCfgJob class
