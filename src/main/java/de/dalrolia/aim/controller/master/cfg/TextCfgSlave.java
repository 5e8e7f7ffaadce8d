/*
 * Reads a slave configuration text file line by line and turns it into slave entries registered
 * through the inherited newEntry. A SLAVE_NAME line opens a new entry, and every following
 * parameter line fills in that entry until the next SLAVE_NAME. Loading runs from the constructor
 * under a lock file obtained from TextCfg.checkSetLock, which is deleted when reading ends or the
 * file proves unreadable. Malformed or unknown lines are logged to the logbook and skipped rather
 * than ending the load.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.master.CtrlSlave;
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

public class TextCfgSlave extends CfgSlave {

	private static Log log = LogFactory.getLog("master.cfg.TextCfgSlave");

	/**
	 * Keys are upper case and lookups use the upper-cased value, so SLAVE_TYPE values match
	 * regardless of case; connectionType below works the same way for CONNECTION.
	 */
	public static Map<String, CtrlSlave.Type> type = new Hashtable<String, CtrlSlave.Type>();
	static {
		type.put("SLAVE", CtrlSlave.Type.SLAVE);
		type.put("BOMSLAVE", CtrlSlave.Type.BOMSLAVE);
	}

	public static Map<String, CtrlSlave.ConnectionType> connectionType = new Hashtable<String, CtrlSlave.ConnectionType>();
	static {
		connectionType.put("LOGPROT", CtrlSlave.ConnectionType.LOGPROT);
		connectionType.put("CLIENTCONNECTION", CtrlSlave.ConnectionType.CLIENTCONNECTION);
	}

	private enum Ident {
		SLAVE_NAME, IP_PORT, HOST_NAME, MAX_PROCESSES, COMMENT, CONNECTION, SLAVE_TYPE, FH_PERMANENT, SRC_ADDRESS
	}

	/**
	 * Maps the parameter name returned by TextCfg.getParamName to its identifier; any name not in
	 * this table is reported as unknown and its line skipped.
	 */
	private static Map<String, Ident> identifier = new Hashtable<String, Ident>();
	static {
		identifier.put("SLAVE_NAME", Ident.SLAVE_NAME);
		identifier.put("IP_PORT", Ident.IP_PORT);
		identifier.put("HOST_NAME", Ident.HOST_NAME);
		identifier.put("MAX_PROCESSES", Ident.MAX_PROCESSES);
		identifier.put("COMMENT", Ident.COMMENT);
		identifier.put("CONNECTION", Ident.CONNECTION);
		identifier.put("SLAVE_TYPE", Ident.SLAVE_TYPE);
		identifier.put("FH_PERMANENT", Ident.FH_PERMANENT);
		identifier.put("SRC_ADDRESS", Ident.SRC_ADDRESS);
	}

	private File file;

	/**
	 * The whole file is parsed here, so a constructed instance already holds its entries; an
	 * unreadable file ends construction with an IOException.
	 */
	public TextCfgSlave(File file) throws IOException {
		super();
		this.file = file;
		load();
	}

	private void load() throws IOException {

		ILogbook logbook = Logbook.getLogbook();
		File slaveLock = TextCfg.checkSetLock(logbook, log, Ediboss.slavePath
				+ ".lock");
		logbook.info("reading " + file.getAbsolutePath());
		if (!file.canRead()) {
			if (slaveLock.exists()) {
				slaveLock.delete();
			}

			throw new IOException("Can not read " + file.getAbsolutePath());
		}

		// Open Slave.cfg config file
		int count = 0;
		int lineNo = 0;
		CfgSlaveEntry entry = null;

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file)));
		try {
			for (String line = br.readLine(); line != null; line = br
					.readLine()) {

				++lineNo;
				String tLine = line.trim();
				// Blank and '#' lines are skipped after lineNo is incremented, so logged line
				// numbers still match the file.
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
				Ident id = identifier.get(TextCfg.getParamName(tLine));
				String param = null;
				String uParam = null;
				try {
					param = TextCfg.getParam(tLine);
					uParam = param.toUpperCase();
				} catch (CfgException e) {
					logbook.warning(e.getMessage() + " in line " + lineNo
							+ ", ignored");
					// continue even parameter not present
				}

				if (id == null) {
					logbook.warning("unknown parameter " + tLine + " in line "
							+ lineNo);
					continue;
				}

				// A missing value was already warned about above; the line is dropped without
				// touching the current entry.
				if (param == null) {
					continue;
				}

				// Every parameter except SLAVE_NAME attaches to the most recent entry, so a
				// HOST_NAME before the first SLAVE_NAME, for example, is logged and ignored.
				if ((id != Ident.SLAVE_NAME) && (entry == null)) {
					logbook.error("no SLAVE_NAME defined, line: " + lineNo);
					continue;
				}

				// Slave name must be first
				switch (id) {
				case SLAVE_NAME:
					// The entry is registered at once and later lines call setters on this same
					// object; count counts SLAVE_NAME lines, not complete entries.
					entry = new CfgSlaveEntry(param);
					newEntry(entry);
					++count;
					break;
				case IP_PORT:
					// IP_PORT may be set with '/MyIP=123' that must be
					// accepted but ignored
					{
						String p = param;
						// Example: '4711/MyIP=123' gives i=4 and the port is parsed from '4711'; a
						// value starting with '/' gives i=0 and is passed whole.
						int i = p.indexOf('/');
						if (i > 0) {
							p = p.substring(0, i);
						}
						entry.setPort(TextCfg.getInt(p));
					}
					break;
				case HOST_NAME:
					entry.setHost(param);
					break;
				case MAX_PROCESSES:
					entry.setMax(TextCfg.getInt(param));
					break;
				case CONNECTION:
					CtrlSlave.ConnectionType ct = connectionType.get(uParam);
					if (ct == null) {
						logbook.error("unknown connection type: " + uParam
								+ ", ignored, line " + lineNo);
						break;
					}
					entry.setConnection(ct);
					break;
				case COMMENT:
					// value is ignored for Slave.cfg
					break;
				case SLAVE_TYPE:
					// An empty value keeps the entry's current type.
					if (uParam.length() > 0) {
						CtrlSlave.Type t = type.get(uParam);
						if (t == null) {
							logbook.error("unknown type: " + uParam
									+ ", ignored, line " + lineNo);
							break;
						}
						entry.setType(t);
					}
					break;
				case FH_PERMANENT:
					// An invalid boolean only logs an error; the entry keeps the value that
					// fhPermanent() reports.
					try {
						entry.setFhPermanent(TextCfg.getBool(uParam));
					} catch (CfgException e) {
						logbook.error("Invalid value '"
								+ param
								+ "' for parameter "
								+ paramName
								+ ": "
								+ e
								+ ", use "
								+ entry.fhPermanent() + " as default.");
					}
					break;
				case SRC_ADDRESS:
					entry.setSrcAddress(param);
					break;
				default:
					logbook.warning("parameter " + tLine + " in line " + lineNo
							+ " not implemented");
				}
			}
		} finally {
			br.close();
		}

		// Releases the lock taken at the start once the file has been read and closed.
		if (slaveLock.exists()) {
			slaveLock.delete();
		}

		logbook.info(file.getName() + ": " + count + " entries");
	}

}
