/*
 * Parses a time window configuration text file into a three-level structure: a WINDOWNAME line
 * opens an entry registered through newEntry, a DATE line adds a date to that entry, and WEEKDAY
 * and TIME lines refine the most recent date. The current entry and date live in local variables
 * that later lines depend on, so the order of lines in the file matters. Loading runs from the
 * constructor under a lock file that is deleted when reading ends or the file is unreadable, and
 * bad lines are logged and skipped.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextCfgTimeWindow extends CfgTimeWindow {

	private static Log log = LogFactory.getLog("master.cfg.TextCfgTimeWindow");

	private enum Ident {
		WINDOWNAME, CALENDAR, DATE, WEEKDAY, TIME
	}

	private static Map<String, Ident> identifier = new Hashtable<String, Ident>();
	static {
		identifier.put("WINDOWNAME", Ident.WINDOWNAME);
		identifier.put("CALENDAR", Ident.CALENDAR);
		identifier.put("DATE", Ident.DATE);
		identifier.put("WEEKDAY", Ident.WEEKDAY);
		identifier.put("TIME", Ident.TIME);
	}

	private File file;

	public TextCfgTimeWindow(File file) throws IOException, CfgException {
		super();
		this.file = file;
		load();
	}

	private void load() throws IOException {

		ILogbook logbook = Logbook.getLogbook();
		File twLock = TextCfg.checkSetLock(logbook, log, Ediboss.timeWindowPath
				+ ".lock");
		logbook.info("reading " + file.getAbsolutePath());
		if (!file.canRead()) {

			if (twLock.exists()) {
				twLock.delete();
			}

			throw new IOException("Can not read " + file.getAbsolutePath());
		}

		// Open time window config file
		int count = 0;
		int lineNo = 0;
		CfgTimeWindowEntry entry = null;
		CfgTimeDate date = null;
		CfgTimeWeekday wd = null;

		if (log.isDebugEnabled()) {
			log.debug("open Timewindow configuration file: '" + file + "'");
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file)));
		try {
			if (log.isDebugEnabled()) {
				log.debug("Timewindow configuration file: '" + file
						+ "' opended.");
			}
			for (String line = br.readLine(); line != null; line = br
					.readLine()) {

				++lineNo;
				String tLine = line.trim();
				if (log.isDebugEnabled()) {
					log.debug("read line: '" + line + "'");
				}
				if (tLine.length() <= 0 || tLine.startsWith("#")) {
					continue;
				}

				// Parse line
				// cut the leading identifier
				String paramName = TextCfg.getParamName(tLine);
				if (paramName == null) {
					logbook.error("no parameter found, line " + lineNo);
					continue;
				}
				Ident id = identifier.get(paramName);
				String param = null;
				try {
					param = TextCfg.getParam(tLine);
				} catch (CfgException e) {
					logbook.warning(e.getMessage() + " in line " + lineNo
							+ ", ignored");
				}

				if (id == null) {
					logbook.warning("Unknown parameter " + tLine + " in line "
							+ lineNo);
					continue;
				}

				// Unlike the slave file, an empty value is also skipped, so a parameter with no
				// value never reaches the switch.
				if (param == null || param.length() <= 0) {
					continue;
				}

				// A WINDOWNAME whose constructor failed leaves entry null, so the DATE, WEEKDAY
				// and TIME lines that follow it are rejected here.
				if ((id != Ident.WINDOWNAME) && (entry == null)) {
					logbook.error("no WINDOWNAME defined, line: " + lineNo);
					continue;
				}

				switch (id) {
				case WINDOWNAME:
					try {
						// The previous entry is logged only when the next window starts; the last
						// one is logged after the loop.
						if ((entry != null) && log.isDebugEnabled()) {
							log.debug("Timewindow entry read: " + entry);
						}
						entry = new CfgTimeWindowEntry(param.trim());
						newEntry(entry);
						++count;
					} catch (CfgException e) {
						entry = null;
						logbook.error("" + e.getMessage() + ", ignored, line "
								+ lineNo);
					}
					// Clearing the current date keeps WEEKDAY and TIME lines from attaching to a
					// date of the previous window.
					date = null;
					wd = null;
					break;

				case CALENDAR:
					// CALENDAR is accepted as a known name but its value is ignored.
					continue;

				case DATE:
					if (entry != null) {
						try {
							date = new CfgTimeDate(new CfgTimeOneDate(param));
							entry.addDate(date);
							// Each new date starts with the default weekday, which a later WEEKDAY
							// line replaces.
							date.setWeekday(CfgTimeWeekday.getDefault());
						} catch (CfgException e) {
							// With date cleared, WEEKDAY and TIME lines after a bad DATE are
							// logged and ignored until the next valid DATE.
							date = null;
							logbook.error("" + e.getMessage()
									+ ", ignored, line " + lineNo);
						}
						wd = null;
					} else {
						logbook.error("No WINDOW_NAME defined, ignore "
								+ paramName + " parameter.");
					}
					break;

				case WEEKDAY:
					if (date != null) {
						try {
							wd = new CfgTimeWeekday(param);
							date.setWeekday(wd);
						} catch (CfgException e) {
							wd = null;
							logbook.error("" + e.getMessage()
									+ ", ignored, line " + lineNo);
						}
					} else {
						logbook.error("No DATE entry for WINDOWNAME defined, ignore "
								+ paramName + " parameter.");
					}
					break;

				case TIME:
					if (date != null) {
						try {
							// A date may collect several TIME lines; a bad one is logged and the
							// others are still added.
							date.addTime(new CfgTimeTime(param));
						} catch (CfgException e) {
							logbook.error("" + e.getMessage()
									+ ", ignored, line " + lineNo);
						}
					} else {
						logbook.error("No DATE entry for WINDOWNAME defined, ignore "
								+ paramName + " parameter.");
					}
					break;

				default:
					logbook.warning("Parameter " + tLine + " in line " + lineNo
							+ " not for TimeWindow.");
					break;
				}
			}
			if ((entry != null) && log.isDebugEnabled()) {
				log.debug("Timewindow entry read: " + entry);
			}
		} finally {
			br.close();
		}

		// Releases the lock once the file has been read and closed.
		if (twLock.exists()) {
			twLock.delete();
		}

		logbook.info(file.getName() + ": " + count + " entries");
	}
}
