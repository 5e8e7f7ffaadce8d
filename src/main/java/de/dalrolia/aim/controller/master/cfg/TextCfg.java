package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.lib.util.ActisFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * Contains some static methods to read and calculate configuration parameter
 */


final public class TextCfg {
	// static class
	private TextCfg() {
		
	}

	/**
	 * parse param name to upper case
	 * @param line with parameter name and value
	 * @return parameter name if found
	 */
	public static String getParamName(String line) {
		// A missing '=' or one in first position gives null, so a line like "=x" has no name.
		int i = line.indexOf('=');
		if (i <=0) {
			return 	null;
		}
		
		return line.substring(0,i).trim().toUpperCase();
	}
	
	
	/**
	 * Cut the comment from a config file value and trim it
	 * @param val
	 * @return the trimmed value without comment
	 */
	public static String trimCutComment(String val) {
		// Everything from the first '#' on is dropped, so a value cannot contain '#'.
		int i = val.indexOf('#');
		if (i != -1) {
			val = val.substring(0, i);
		}
		return val.trim();
	}
	
	

	/**
	 * returns an int from a configuration file entry
	 * @param a configuration file entry
	 * @return the integer encoded in the configuration entry
	 */
	public static int getInt(String param) {
		int ret = 0;
		boolean neg = false;
		int x = 0;

		// Reads an optional sign and then leading digits, stopping at the first other character:
		// "-12ab" gives -12, while "abc" and "" give 0.
		if (param == null || param.length() <=0) {
			return 0;
		}
		
		char c = param.charAt(0); 
		switch (c) {
			case '-': {neg = true; x++; break; }
			case '+': {x++; break;}
		}

		for (; x < param.length() && param.charAt(x) >= '0' && param.charAt(x) <= '9'; x++) {
			ret *= 10;
			ret += (param.charAt(x)-'0');
		}

		if (neg) {
			return ret * -1;
		}
		
		return ret;

	}
	
	/**
	 * returns an boolean from a configuration file entry
	 * @param a configuration file entry
	 * @return true, if the first character of the configuration entry starts with y, Y or 1
	      false, if the first character of the configuration entry starts with n, N or 0
	 */
	public static boolean getBool(String param) throws CfgException {
		// The parameter must not be empty. Only the first character counts, so "yes" gives true
		// and "no" gives false.
		if (param.charAt(0) == 'Y' || param.charAt(0) == 'y' || param.charAt(0) == '1') {
			return true;
		}
		if (param.charAt(0) == 'N' || param.charAt(0) == 'n' || param.charAt(0) == '0') {
			return false;
		}
				
		throw new CfgException("Invalid boolean value: '"+param.charAt(0)+"' (valid: y/n)");
	}


	/**
	 * returns the value after the '=' of a configuration entry
	 * @param line a configuration entry with parametervalue pairs
	 * @return the selected parameter value
	 */
	public static String getParam(String line) throws CfgException {
		int start = line.indexOf('=');
		if (start < 0) {
			throw new CfgException("no value in "+line);
		}

		// The value is everything after the first '='. An empty value gives "" rather than an
		// exception.
		return line.substring(start + 1).trim();
	}

	/**
	 * returns time in String format
	 * @param time
	 * @return
	 */
	public static String getTime(int time) {
		// Formats seconds as [D:]HH.MM.SS: 90061 gives "1:01.01.01" and 3725 gives "01.02.05".
		StringBuffer out = new StringBuffer();
		int timeS = time % 60;
		int timeM = (time/60) % 60;
		int timeH = (time/3600) % 24;
		int timeD = (time/3600)/24;
		out.append((timeD > 0) ? timeD + ":" : "");
		out.append((timeH > 9) ? ""+timeH : "0"+timeH);
		out.append('.');
		out.append((timeM > 9) ? ""+timeM : "0"+timeM);
		out.append('.');
		out.append((timeS > 9) ? ""+timeS : "0"+timeS);
		return out.toString();
	}
	
	
	/**
	 * returns the time in seconds from a configuration file entry
	 * @param a configuration file entry
	 * @return the time in seconds encoded in the configuration entry
	 */	
	public static int getTime(String param) throws CfgException {
		int sec=0;

		int i = param.indexOf('#');
		String p = param;
		if (i > 0) {
			p = param.substring(0,i).trim();
		}
		// Fields split at ':' or '.' fill from the right (seconds, minutes, hours, days).
		// "1:02.03.04" gives 86400+7200+180+4 = 93784, and "5.30" gives 330.
		String day[] = p.split("[:\\.]");
		int index = 0;
		if (day.length>4) {
			throw new CfgException("unknown format for time: "+p);
		}

		if (day.length>3) {
			sec = 86400 * getInt(day[index++]);
		}
		if (day.length>2) {
			sec += 3600*getInt(day[index++]);
		}
		if (day.length>1) {
			sec += 60*getInt(day[index++]);
		}
		if (day.length>0) {
			sec += getInt(day[index++]);
		}

		return sec;
	}
	
	
	/**
	 * test if a loc file is in ACTISEDI directory
	 * @param logbook 
	 * @param log 
	 * @param path to lock file for testing
	 * @return lockfile
	 * @throws IOException
	 */
	public static File checkSetLock(ILogbook logbook, Log log, String path) throws IOException {
		int count = 1;
		File lockFile = null;
		
		// Polls every 2 seconds for up to 60 attempts (about 2 minutes) while the lock file
		// exists. Once it is gone, the file is created and returned.
		while (count <= 60) {
			lockFile = new File(ActisFile.getACTISEDI()+"/"+path);
			if (lockFile.exists()) {
				try {
					if (log!=null && log.isDebugEnabled()) log.debug("lock file " + path + " found at attempt number:" + count + "; waiting for it to be removed");
					Thread.currentThread().sleep(2000);
					count++;
					continue;
				} catch (InterruptedException e) {
					if (log!=null && log.isDebugEnabled()) log.debug("Error while thread.sleep: " + e.getMessage());
					// continue as file lock file still exists
					continue;
				}
			}
			lockFile.createNewFile();
			if (log!=null && log.isDebugEnabled()) log.debug("lock file " + path + " not found; create it and continue reading file");
			break;
		}
		
		// count reaches 61 only when every attempt found the lock. The file is then returned
		// without being created here, and the caller goes on anyway.
		if (count == 61) {
			logbook.warning(new StringBuffer().append("lock file: ").append(path).append(" is still there after 2 min; will continue reading the file anyway.").toString());
			if (log!=null) log.warn("lock file: " + path + " is still there after 2 min; will continue reading the file anyway.");
		}
		
		return lockFile;
	}
	
	
}
