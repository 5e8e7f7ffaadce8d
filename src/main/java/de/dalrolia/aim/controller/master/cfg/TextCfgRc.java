/*
 * Reads a return-code class file of name/value lines and registers each class in the CfgRc base
 * class under its upper-cased name. An RCC_NAME line sets a pending class name, and the next
 * RC_VALUE line builds a CfgRcEntry from that name and its value. The name is then cleared, so
 * each RC_VALUE needs its own RCC_NAME before it. As in the job file, a lock file is taken before
 * reading and removed afterwards.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.ParameterException;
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

/** Build a RC list from a text file */
public class TextCfgRc extends CfgRc {
	private static Log log = LogFactory.getLog("master.cfg.TextCfgRc");
	private enum Ident {RCC_NAME, RC_VALUE}
	private static Map<String,Ident> identifier = new Hashtable<String,Ident>();
	static {
		identifier.put("RCC_NAME", Ident.RCC_NAME);		// Name der Klasse
		identifier.put("RC_VALUE", Ident.RC_VALUE);		// Wert zugeordnet
	};
	/** File to be loaded, full path */
	private File file;

	/** Constructor to load the file
	 * @param file to load, full path */
	public TextCfgRc(File file) throws IOException {
		this.file = file;
		// Loading runs inside the constructor, so a new instance is already filled, or
		// construction failed with an IOException.
		load();
	}
	/** Load the file */
	private void load() throws IOException {
		ILogbook logbook = Logbook.getLogbook();
		File lock = TextCfg.checkSetLock(logbook, log, Ediboss.rccPath + ".lock");

		logbook.info("reading " + file.getAbsolutePath());
		if (file.canRead() == false) {
			if (lock.exists()) {
				lock.delete();
			}
			throw new IOException("Can not read " + file.getAbsolutePath());
		}
		int count = 0;
		int lineNo = 0;
		String name = null;
		String paramName;
		BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(file) ) );
		try {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				lineNo++;
				String tLine = line.trim();
				// Blank lines and lines starting with # are skipped, but they still count toward
				// lineNo.
				if (tLine.length() > 0 && tLine.startsWith("#") == false) {
					paramName = TextCfg.getParamName(tLine);
					if (paramName == null) {
						logbook.error("no parameter found, line " + lineNo);
						continue;	// in next line
					}
					Ident id = identifier.get(TextCfg.getParamName(tLine));
					String uParam = null;
					String param = null;
					try {
						param = TextCfg.getParam(tLine);
						uParam = param.toUpperCase();	// for some comparings
					} catch (CfgException e) {
						logbook.warning(e.getMessage() + " in line " + lineNo + ", ignored");
						// ignore
					}
					// Unlike the job parser, an unknown name is reported even when its value is
					// empty.
					if (id == null) {
						logbook.warning("unknown parameter " + tLine + " in line " + lineNo);
						continue;	// in next line
					}
					// An empty value still goes through the switch; only a value that could not be
					// parsed is skipped.
					if (param == null) {
						continue;	// in next line
					}
					switch (id) {
					case RCC_NAME:
						// The name is stored upper-cased, so rcc names that differ only in case
						// refer to the same class.
						name = uParam;
						break;
					case RC_VALUE:
						if (name == null) {
							logbook.error("no rcc_name defined, line " + lineNo);
						} else {
							try {
								newEntry(name, new CfgRcEntry(name, param));
								count++;
							} catch (ParameterException e) {
								logbook.error(e.getMessage() + ", ignored, line " + lineNo);
							}
						}
						// The name is cleared even after an error, so a second RC_VALUE without a
						// new RCC_NAME is reported as lacking a name.
						name = null;
						break;
					default:
						logbook.warning("parameter " + tLine + " in line " + lineNo + " not implemented");
						break;
					}
				}					
			}
		} finally {
			br.close();
		}
		if (lock.exists()) {
			lock.delete();
		}
		// count holds only the entries whose CfgRcEntry was built without a ParameterException.
		logbook.info(file.getName() + ": " + count + " entries");
	}

}
