/*
 * Reads a line-based selection configuration file and turns it into CfgJSelectEntry objects, each
 * passed to the inherited newEntry. An EV_ATTRI line hands the entry being built to newEntry and
 * opens a new one. Every other known parameter up to the next EV_ATTRI sets a field on that open
 * entry, and the last open entry is handed over after the loop. A lock file is taken before
 * reading and deleted after parsing, or before throwing when the file is unreadable. Many bad
 * lines are logged and skipped rather than ending the read, and in classic mode a catch-all ".*"
 * entry is added when the file has none.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.master.ISequence;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lockDaemon.LockException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Parse j_select.cfg
 * 
 */
public class TextCfgJSelect extends CfgJSelect {
	/**
	 * Parameter names this parser recognises; HOSTID and WS_OPERATION have no case in the switch,
	 * so they reach the default branch and are reported as not implemented.
	 */
	private enum Ident {
		EV_ATTRI, JOBN_PAR, EA_SIGNIFIC, JOB_SEQU, JOB_PRIO, ACCEPT_P, EVN_TYPE, TIME_WINDOW, TPERIODE, HOSTID, ON_ERROR, ON_RETRY_FULL, ACCOUNTING_ON, ACC_USRCOL, ARCHIVE, ARCHIVE_KEEP, KEEP, COMMENT, WS_OPERATION, BUILT_IN, HC_DIRECTION, POP_ENABLE
	};

	/**
	 * Maps the exact, case-sensitive parameter name to its Ident; a name missing here is logged as
	 * an unknown parameter and its line is skipped.
	 */
	private static Map<String, Ident> identifier = new Hashtable<String, Ident>();

	static {
		identifier.put("EV_ATTRI", Ident.EV_ATTRI);
		identifier.put("JOBN_PAR", Ident.JOBN_PAR);
		identifier.put("EA_SIGNIFIC", Ident.EA_SIGNIFIC);
		identifier.put("JOB_SEQU", Ident.JOB_SEQU);
		identifier.put("JOB_PRIO", Ident.JOB_PRIO);
		identifier.put("ACCEPT_P", Ident.ACCEPT_P);
		identifier.put("EVN_TYPE", Ident.EVN_TYPE);
		identifier.put("TIME_WINDOW", Ident.TIME_WINDOW);
		identifier.put("TPERIODE", Ident.TPERIODE);
		identifier.put("HOSTID", Ident.HOSTID);
		identifier.put("ON_ERROR", Ident.ON_ERROR);
		identifier.put("ON_RETRY_FULL", Ident.ON_RETRY_FULL);
		identifier.put("ACCOUNTING_ON", Ident.ACCOUNTING_ON);
		identifier.put("ACC_USRCOL", Ident.ACC_USRCOL);
		identifier.put("ARCHIVE", Ident.ARCHIVE);
		identifier.put("ARCHIVE_KEEP", Ident.ARCHIVE_KEEP);
		identifier.put("KEEP", Ident.KEEP);
		identifier.put("COMMENT", Ident.COMMENT);
		identifier.put("WS_OPERATION", Ident.WS_OPERATION);
		identifier.put("BUILT_IN", Ident.BUILT_IN);
		identifier.put("HC_DIRECTION", Ident.HC_DIRECTION);
		identifier.put("POP_ENABLE", Ident.POP_ENABLE);
	}

	/**
	 * Parses the whole file in the constructor, so a finished object already holds every accepted
	 * entry; IOException is thrown when the file cannot be read.
	 */
	public TextCfgJSelect(File jselect, File jobsdcl,
                          CfgTimeWindow timeWindow, CfgRc cfgRc, boolean classic,
                          Ediboss ediboss, ISequence jslSequence, DataSource dataSource, ISequence jsSequence)
			throws IOException, SQLException, LockException {
		super(timeWindow, ediboss);
		// cfgJob stays null unless classic is set, and every job-related step below (JOBN_PAR, the
		// default ".*" entry) checks for that null and is skipped outside classic mode.
		this.cfgJob = null;
		if (classic)
			this.cfgJob = new TextCfgJob(jobsdcl, timeWindow, cfgRc, ediboss.getJobRemoveDelay(), dataSource, jsSequence);

		ILogbook logbook = Logbook.getLogbook();

		int count = 0;
		// The lock is taken before the readability check so that check can delete it again before
		// throwing.
		File jSelectLock = TextCfg.checkSetLock(logbook, log,
				Ediboss.jslPath + ".lock");

		logbook.info("reading " + jselect.getAbsolutePath());

		if (!jselect.canRead()) {
			if (jSelectLock.exists())
				jSelectLock.delete();
			throw new IOException("Can not read " + jselect
					.getAbsolutePath());
		}

		String attr = null;
		CfgJSelectEntry entry = null;

		int lineNo = 0;
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(jselect)));
		try {
			String line = br.readLine();
			while (line != null) {
				lineNo++;

				String tLine = line.trim();

				// Blank lines and lines whose trimmed text starts with '#' are skipped but still
				// counted in lineNo, so reported line numbers match the file.
				if (tLine.length() > 0 && !tLine.startsWith("#")) {
					String paramName = TextCfg.getParamName(tLine);

					if (log.isDebugEnabled())
						log.debug("paramName: " + paramName);

					if (paramName == null) {
						logbook.error("No parameter found, line " + lineNo);
					} else {

                        // The name is looked up again from the same trimmed line, so id matches
                        // paramName above.
                        Ident id = identifier.get(TextCfg.getParamName(tLine));
                        String param = null;
                        String uParam = null;

                        // If the value cannot be extracted, param stays null and the null check
                        // further down skips the line after this warning.
                        try {
                            param = TextCfg.getParam(tLine);
                            uParam = param.toUpperCase();
                        } catch (CfgException e) {
                            logbook.warning(e.getMessage() + " in line " + lineNo + ", ignored");
                        }

                        if (log.isDebugEnabled())
                            log.debug("param: " + param);

                        if (id == null)
                            logbook.warning("Unknown parameter " + tLine + " in line " + lineNo);
						else {
							// j_select.cfg empty of information
							if (param == null || (id != Ident.EV_ATTRI && param
									.length() == 0))
								;
							else {

								// On previous entry?
								if (id != Ident.EV_ATTRI && entry == null) {
                                    // A field parameter with no open entry has nowhere to go; it
                                    // is logged through log rather than the logbook and dropped.
                                    log.error("No EV_ATTRI defined, line: " + lineNo);
								} else

									switch (id) {
									// Hands the previous entry to newEntry before starting a new
									// one; a CfgException there loses only that entry, and parsing
									// continues.
									case EV_ATTRI:
										if (entry != null) {
											try {
												newEntry(attr, entry);
											} catch (CfgException e) {
												logbook.error(e.getMessage() + " in line: " + lineNo);
											}
										}

										// count is raised for every EV_ATTRI line, including ones
										// whose entry newEntry later rejects, so the final
										// "entries" figure counts EV_ATTRI blocks, not accepted
										// entries.
										count++;

										attr = param;

										// Unlike the other parameters, EV_ATTRI may have an empty
										// value; attr then holds "" and is passed to newEntry when
										// this entry is closed.
										entry = new CfgJSelectEntry(null,
												getEdiboss(), lineNo,
												jslSequence, dataSource,
												count);
										break;

									case EA_SIGNIFIC:
										entry
												.setEaSignific(
														TextCfg
																.getInt(param));
										break;

									case JOBN_PAR:
                                        try {
                                            // Without cfgJob (non-classic mode) JOBN_PAR is
                                            // accepted but has no effect.
                                            if (cfgJob != null)
                                                entry.setJobNPar(cfgJob.getEntries(), param);
                                        } catch (ParameterException e) {
                                            logbook.error(e.getMessage() + ", ignored, line " + lineNo);
                                        }
                                        break;

									case JOB_SEQU:
										// Case-insensitive: "y" or "Y" gives sequential; any other
										// value, such as "yes", gives false.
										boolean seq = uParam.equals("Y");
										entry.setSeq(seq);
										break;

									case EVN_TYPE:
										// Only the value TIME, in any case, marks a time event;
										// any other type leaves the entry as non-time.
										entry.setTimeEvent(uParam
												.equals("TIME"));
										break;

									case JOB_PRIO:
										entry.setPrio(TextCfg.getInt(param));
										break;

									case TIME_WINDOW:
										CfgTimeWindowEntry tw = timeWindow
												.get(uParam);
										// A missing window is only logged; setTimeWindow is still
										// called with null and the upper-cased name.
										if (tw == null)
											logbook.error("timewindow "
																	+ uParam + " not found");
										entry.setTimeWindow(tw, uParam);
										break;

									case BUILT_IN:
										// The value is passed with its parameter name put back in
										// front, e.g. value "x" becomes "BUILT_IN=x".
										entry.setBuiltin("BUILT_IN=" + param);
										break;

									case TPERIODE:
                                        try {
                                            entry.setTPeriode(TextCfg.getTime(param));
                                        } catch (CfgException e) {
                                            logbook.error(e.getMessage()
                                                    + " in line " + lineNo);
                                        }
                                        break;

									case ON_ERROR:
										if (log.isDebugEnabled())
											log.debug("set ON_ERROR: '"
													+ param
													+ "'");

										// Values longer than 1000 characters are rejected with an
										// error; a value of exactly 1000 characters is accepted.
										if (param.length() > 1000)
                                            logbook.error("ON_ERROR"
                                                    + " param too long in line "
                                                    + lineNo);
                                        else
                                            entry.setOnError(param);
                                        break;

									case ON_RETRY_FULL:
										if (log.isDebugEnabled())
											log
													.debug("set ON_RETRY_FULL: '"
															+ param + "'");

                                        if (param.length() > 1000)
                                            logbook.error("ON_RETRY_FULL"
                                                    + " param too long in line "
                                                    + lineNo);
                                        else
                                            entry.setOnRetryFull(param);
                                        break;

									case ACC_USRCOL:

										if (param.length() > 1000)
											logbook.error("ACC_USRCOL"
													+ " param too long in line "
													+ lineNo);
										else
											entry.setAccUsrColStr(param);
										break;

									case ARCHIVE:
										// Same 1000-character limit, but the error goes to log
										// instead of the logbook.
										if (param.length() > 1000)
                                            log.error("ARCHIVE"
                                                    + " param too long in line "
                                                    + lineNo);
                                        else
                                            entry.setArchCompStr(param);
                                        break;

									case KEEP:
										if (param.length() > 1000)
                                            logbook.error("KEEP"
                                                    + " param too long in line "
                                                    + lineNo);
                                        else
                                            entry.setKeepCompStr(param);

                                        break;

									case ARCHIVE_KEEP:
										// One value sets both the archive and the keep string, the
										// same as writing ARCHIVE and KEEP lines with the same
										// value.
										if (param.length() > 1000)
                                            logbook.error("ARCHIVE_KEEP"
                                                    + " param too long in line "
                                                    + lineNo);
                                        else {
                                            entry.setArchCompStr(param);
                                            entry.setKeepCompStr(param);
                                        }
                                        break;

									case ACCOUNTING_ON:
										try {
											entry.setAccountingOn(TextCfg
													.getBool(param));
                                        } catch (CfgException e) {
                                            logbook.error("ACCOUNTING_ON"
                                                    + " param has invalid value in line "
                                                    + lineNo
                                                    + ", msg: "
                                                    + e.getMessage());
                                        }
                                        break;

									// Recognised parameters that are accepted without changing the
									// entry, so they raise neither the unknown-parameter nor the
									// not-implemented warning.
									case ACCEPT_P:
										break;
									case COMMENT:
										break;
                                    case HC_DIRECTION:
                                    case POP_ENABLE:
										break;
									// Reached by recognised names with no case of their own
									// (HOSTID, WS_OPERATION).
									default:
										logbook.warning("parameter "
                                                + tLine
                                                + " in line "
                                                + lineNo
                                                + " not implemented");
                                }
							}
						}
					}
				}

				line = br.readLine();
			}

			// The last entry is still open after the loop, so it is handed over here; if the file
			// had no EV_ATTRI at all, nothing is added, not even the default entry.
			if (entry != null) {
				try {
                    newEntry(attr, entry);
                    // add default entry .* with JOBN_PAR=WARNING if it is missing
                    try {
                        // In classic mode a catch-all ".*" entry is appended only when no parsed
                        // EV_ATTRI used ".*" exactly, so a user-defined catch-all is never
                        // duplicated.
                        if (cfgJob != null && !getJselectEntries().contains(".*")) {
                            if (log.isDebugEnabled())
                                log.debug("EV_ATTRI=.* does not exist in j_select.cfg; will add it with JOBN_PAR=WARNING");
                            // The default entry takes the next number after the parsed entries,
                            // e.g. three EV_ATTRI blocks give it 4, and it raises the logged
                            // count.
                            count++;
                            entry = createWarningEntry(jslSequence, dataSource, count, lineNo);
                            newEntry(".*", entry);
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("EV_ATTRI=.* already exists in j_select.cfg; will not add it again");
                        }
                    } catch (ParameterException e) {
                        // A ParameterException while building the default entry is only
                        // debug-logged, so the file still loads without the catch-all.
                        if (log.isDebugEnabled())
                            log.debug("Exception: " + e.getMessage() + " while creating new WARNING cfgJselect entry");
                    }

                } catch (CfgException e) {
                    // A CfgException from either newEntry call in this block is reported with the
                    // last line number read, not the line of that entry's EV_ATTRI.
                    logbook.error(e.getMessage() + " in line: " + lineNo);
                }
            }
        } finally {
            br.close();
        }

        // Removes the lock after a normal parse; this is skipped when an exception leaves the try
        // block.
        if (jSelectLock.exists())
            jSelectLock.delete();

        logbook.info(jselect.getName() + ": " + count + " entries");
    }

    /**
     * Builds the catch-all entry: significance 1, JOBN_PAR WARNING, non-time event, priority 500,
     * non-sequential. It needs a non-null cfgJob, which its only caller checks first.
     */
    private CfgJSelectEntry createWarningEntry(ISequence jslSequence, DataSource dataSource, int count, int lineNo)
            throws ParameterException {
        CfgJSelectEntry entry = new CfgJSelectEntry(null, getEdiboss(), lineNo, jslSequence, dataSource, count);
        entry.setEaSignific(1);
        entry.setJobNPar(cfgJob.getEntries(), "WARNING");
        entry.setTimeEvent(false);
        entry.setPrio(500);
        entry.setSeq(false);
        return entry;
    }

}
