/*
 * Reads a plain-text parameter file line by line and fills the validated fields inherited from
 * TrkApiPar. It can also render those fields back, one "NAME: value" line each. Given no filename,
 * the constructor returns at once and every field keeps the parent's default. Otherwise load
 * resolves the path through ActisFile, records it as the storage name, and passes each recognised
 * name/value pair to the matching parent setter. Bad lines, unknown names and rejected values are
 * logged and skipped, so one bad entry does not stop loading; only a failure to open or read the
 * file propagates.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.lib.util.ActisFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextTrkApiPar extends TrkApiPar {

	/**
	 * Constants mirror the parameter names accepted in the file; their order does not matter
	 * because lookup goes through the map below.
	 */
	private static enum Ident {
		TRKTHROWEX, TRKPRODUCTNAME, TRKLOCALADDR, TRKTNAME, TRKIPADDR, TRKIPPORT, TRKIPADDR_BKUP,
		TRKIPPORT_BKUP, TRKTRACE, TRKTRCFILE, ON_INIT_ALL_JS, WF_TRACKED_OBJECT, EO_TRACKED_OBJECT,
		TRKTSIZE, JAVA_SENTINEL_CLIENT;
	}

	/**
	 * Looking up an unknown name here returns null rather than throwing as Ident.valueOf would, so
	 * load can treat unknown names as an ordinary skip. A new name must be added to the enum, to
	 * this map and to the switch in load, or it is reported as unknown.
	 */
	private static Map<String, Ident> id = new Hashtable<>();
	static {
		id.put("TRKTHROWEX", Ident.TRKTHROWEX);
		id.put("TRKPRODUCTNAME", Ident.TRKPRODUCTNAME);
		id.put("TRKLOCALADDR", Ident.TRKLOCALADDR);
		id.put("TRKTNAME", Ident.TRKTNAME);
		id.put("TRKTSIZE", Ident.TRKTSIZE);
		id.put("TRKIPADDR", Ident.TRKIPADDR);
		id.put("TRKIPPORT", Ident.TRKIPPORT);
		id.put("TRKIPADDR_BKUP", Ident.TRKIPADDR_BKUP);
		id.put("TRKIPPORT_BKUP", Ident.TRKIPPORT_BKUP);
		id.put("TRKTRACE", Ident.TRKTRACE);
		id.put("TRKTRCFILE", Ident.TRKTRCFILE);
		id.put("ON_INIT_ALL_JS", Ident.ON_INIT_ALL_JS);
		id.put("WF_TRACKED_OBJECT", Ident.WF_TRACKED_OBJECT);
		id.put("EO_TRACKED_OBJECT", Ident.EO_TRACKED_OBJECT);
		id.put("JAVA_SENTINEL_CLIENT", Ident.JAVA_SENTINEL_CLIENT);
	}
	
	
	/**
	 * Values are read back through the parent's getters, so parameters absent from the file show
	 * their defaults, and strings without a default print as null.
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append("\nTRKTHROWEX: "); out.append(getTrkThrowEx());
		out.append("\nTRKPRODUCTNAME: "); out.append(getTrkProductName());
		out.append("\nTRKLOCALADD: "); out.append(getTrkLocalAddr());
		
		out.append("\nTRKTNAME: "); out.append(getTrkOvfFilename());
		out.append("\nTRKTSIZE: "); out.append(getTrkOvfFileSize());

		out.append("\nTRKIPADDR: "); out.append(getTrkIpAddr());
		out.append("\nTRKIPPORT: "); out.append(getTrkIpPort());
		out.append("\nTRKIPADDR_BKUP: "); out.append(getTrkIpAddr2());
		out.append("\nTRKIPPORT_BKUP: "); out.append(getTrkIpPort2());
		
		out.append("\nTRKTRACE: "); out.append(getTrkTrace());
		out.append("\nTRKTRCFILE: "); out.append(getTrkTrcFilename());
		
		out.append("\nON_INIT_ALL_JS: "); out.append(getOnInitAllJs());
		out.append("\nWF_TRACKED_OBJECT: "); out.append(getWfTrackedObj());
		out.append("\nEO_TRACKED_OBJECT: "); out.append(getEoTrackedObj());
		
		out.append("\nJAVA_SENTINEL_CLIENT: "); out.append(getJavaSentinelClient());
		return out.toString();
	}
	
	/**
	 * A null or empty filename returns early without error and keeps all defaults; a read failure
	 * is logged with the filename and then rethrown unchanged.
	 */
	public TextTrkApiPar(String filename) throws IOException {
		Log log = LogFactory.getLog("master.cfg.TrkApiPar");
		try {
			if(this.notSet(filename)) return;
			load(filename, log);
		} catch(IOException x) {
			log.error("Cannot read sentinel parameters file: " + filename, x);
			throw x;
		}
	}

	private void load(String filename, Log log) throws IOException {
		String paramName=null;
		Ident ident=null;
		String value=null;
		
		String sfile = null;
		String textLine = null;
		File file = null;
		BufferedReader br = null;
		String line = null;
		int lineNo = 0;
		
		log.info("reading " + filename);
		// Repeats the constructor's check so that load fails with a clear message if it is reached
		// without a name.
		if (filename == null || filename.length() <= 0) {
			throw new IOException("No filename defined!");
		}
		// ActisFile turns the given name into the path that is actually opened; an empty result is
		// treated like a missing file.
		sfile = new ActisFile(filename, 1).toString();
		if (sfile == null || sfile.length() <= 0) {
			throw new IOException("No ACTIS file: " + filename);
		}
		file = new File(sfile);
		try {
			br = new BufferedReader ( new InputStreamReader (new FileInputStream(file)) );
			try {
				// The resolved path is stored before any parameter line is read. A path over 255
				// characters is rejected by the setter, but that is only logged and loading
				// continues.
				setMyStorageName("trkapipath", sfile);
			} catch(Exception e) {
				log.error("Cannot store trkapipath parameter:", e);
			}
			
			// lineNo counts every physical line, including blank and comment lines, so logged
			// numbers match positions in the file.
			for(line = br.readLine(); line != null; line = br.readLine()) {
				lineNo++;
				if (log.isTraceEnabled()) {
					log.trace("trkapipar line " + lineNo + ": " + line);
				}
				
				textLine = line.trim();
				// Trimming first means that indented comments and whitespace-only lines are
				// skipped as well.
				if (textLine.length() <= 0 || textLine.startsWith("#")) {
					if (log.isTraceEnabled()) {log.warn("Skip line!");}
					continue;
				}

				paramName = TextCfg.getParamName(textLine);
				if (paramName == null) {
					log.error("No parameter found, line " + lineNo);
					continue;
				}

				ident = id.get(paramName);
				value = null;
				// value is reset to null first, so a CfgException from either call leaves it null
				// and the line falls through to the unknown-parameter branch below.
				try {
					value = TextCfg.getParam(textLine);
					value = TextCfg.trimCutComment(value);
				} catch(CfgException e) {
					log.warn(e.getMessage() + " in line " + lineNo + ", ignored");
				}

				if (ident != null && value != null) {
					try {
						// Each setter validates its value. A name that appears twice simply
						// overwrites the earlier value, so its last occurrence in the file wins.
						switch (ident) {
						case TRKTHROWEX:setTrkThrowEx(paramName, value);break;
						case TRKPRODUCTNAME:setTrkProductName(paramName, value);break;
						case TRKLOCALADDR:setTrkLocalAddr(paramName, value);break;
						case TRKTNAME:setTrkOvfFilename(paramName, value);break;
						case TRKTSIZE:setTrkOvfFileSize(paramName, value);break;
						case TRKIPADDR:setTrkIpAddr(paramName, value);break;
						case TRKIPPORT:setTrkIpPort(paramName, value);break;
						case TRKIPADDR_BKUP:setTrkIpAddr2(paramName, value);break;
						case TRKIPPORT_BKUP:setTrkIpPort2(paramName, value);break;
						case TRKTRACE:setTrkTrace(paramName, value);break;
						case TRKTRCFILE:setTrkTrcFilename(paramName, value);break;
						case ON_INIT_ALL_JS:setOnInitAllJs(paramName, value);break;
						case WF_TRACKED_OBJECT:setWfTrackedObj(paramName, value);break;
						case EO_TRACKED_OBJECT:setEoTrackedObj(paramName, value);break;
						case JAVA_SENTINEL_CLIENT:setJavaSentinelClient(paramName, value);break;
						default:log.warn("Unknown identifier: " + ident + " in line " + line + ", ignored");
						}
					} catch (Exception fuck) {
						log.error("Cannot read parameter value: " + fuck);
					}
				} else {
					// This branch is also reached for a known name whose value could not be
					// extracted, not only for unknown names.
					if (log.isWarnEnabled()) { // NOT UNUSUAL!
						log.warn("Unknown parameter <" + textLine + "> in line " + lineNo);
					}
					continue;
				}
			}
		} finally {
			// Closing in finally releases the file even when a read error propagates; a failed
			// close is only logged, so it never replaces the original exception.
			if (br != null) {
				try {
					br.close();br = null;
				} catch(Exception e) {
					log.error("Cannot close " + sfile, e);
				}
			}
		}
	}
}
