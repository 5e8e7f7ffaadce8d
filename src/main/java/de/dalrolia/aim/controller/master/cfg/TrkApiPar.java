/*
 * Holds the tracking API parameters with built-in defaults and validates each value as it is set.
 * Strings must be non-empty and within a maximum length; integers must parse and fall in a fixed
 * range. Setters take the parameter name only to build error messages, and on a rejected value
 * they throw ParameterException and keep the old value. Subclasses fill the fields through the
 * setters, and checkContent reports in one exception which of the three required parameters are
 * still unset. Getters return stored values as they are, so strings without a default come back
 * null until set.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ParameterException;

/**
 * Parameters of TrkApiPar
 */
public abstract class TrkApiPar {
    // const
    private static final int LEN_INTERN_ID = 16;
    /**
     * Length limits applied by checkLen: 16 for port strings, 64 for names and addresses, and 255
     * for paths and class names.
     */
    private static final int LEN_HOST_NAME = 64;
    private static final int LEN_PATH_NAME = 255;
    /**
     * These are fully qualified class names. The first is the default for javaSentinelClient, but
     * the setter accepts any non-empty name of up to 255 characters.
     */
    public static final String TSIM_SENTINEL_CLIENT = "de.dalrolia.aim.controller.master.account.TsimSentinelClient";
    public static final String JNDI_SENTINEL_CLIENT = "de.dalrolia.common.sentinelrouter.utils.JndiSentinelClient";

	/**
	 * Set to the resolved path of the parameter file during loading; it stays null until then.
	 */
	private String myStorageName = null;
	private String trkProductName = "TSIM";
	private String trkOvfFilename = "spool/trk2sentinel/TSIM_Overflow.trk";
	/**
	 * The setter accepts only 1..1024 for this value.
	 */
	private int trkOvfFileSize = 128;
	private String trkLocalAddr = "";
	/**
	 * Ports are kept as strings of at most 16 characters and are never checked as numbers. Only
	 * the primary address and port are required by checkContent; the backup pair may stay null.
	 */
	private String trkIpAddr,trkIpPort, trkIpAddr2, trkIpPort2;
	//no trk trace 
	private int trkTrace = 0; private String trkTrcFilename;
	/**
	 * This field defaults to 0 as an int field. Its setter accepts only 0 or 1, as trkThrowEx's
	 * does.
	 */
	private int onInitAllJs;
	private int trkThrowEx = 0;
	//workflow tracked object
	private String wfTrackedObj;
	//event object tracked object
	private String eoTrackedObj;
	//Name of client class for sending a sentinel message
	private String javaSentinelClient = TSIM_SENTINEL_CLIENT;

//PRIVATE
	private static void checkLen(String name, String val, int maxLen) throws ParameterException {
		// Because empty values are rejected, a parameter can never be cleared back to null once it
		// has been set.
		if (val == null || val.length() <= 0) {
			throw new ParameterException("Parameter " + name + " is null or empty!");
		}
		if (val.length() > maxLen) {
			throw new ParameterException("Illegal value len == " + val.length() + " of parameter " + name + ", max: " + maxLen);
		}
	}
	/**
	 * The range is inclusive at both ends. With min 0 and max 4, "4" returns 4, "5" throws an
	 * out-of-range error, and "x" throws with the NumberFormatException attached as its cause.
	 */
	private static int parseCheckInt(String name, String val, int min, int max) throws ParameterException {
		int i;
		try {
			i = Integer.parseInt(val);
			// This throw sits inside the try, but it is not a NumberFormatException, so it
			// propagates with its own message instead of being rewrapped.
			if (i < min || i > max) {
				throw new ParameterException("Parameter " + name + ": value '" + val + "' out of range, min = " + min + ", max = " + max);
			}
		} catch(NumberFormatException e) {
			throw new ParameterException("Illegal int value '" + val + "' of parameter " + name + ", " + e,e);
		}
		return i;
	}

//SET    
    public void setTrkThrowEx(String name, String val) throws ParameterException {
    	this.trkThrowEx = parseCheckInt(name, val, 0, 1);
    }
    public void setTrkProductName(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_HOST_NAME);
    	this.trkProductName = val;
    }
    public void setTrkLocalAddr(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_HOST_NAME);
    	this.trkLocalAddr = val;
    }
    public void setTrkOvfFilename(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_PATH_NAME);
    	this.trkOvfFilename = val;
    }
    public void setTrkIpAddr(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_HOST_NAME);
    	this.trkIpAddr = val;
    }
    public void setTrkIpPort(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_INTERN_ID);
    	this.trkIpPort = val;
    }
    public void setTrkIpAddr2(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_HOST_NAME);
    	this.trkIpAddr2 = val;
    }
    public void setTrkIpPort2(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_INTERN_ID);
    	this.trkIpPort2 = val;
    }
    public void setTrkTrace(String name, String val) throws ParameterException {
    	this.trkTrace = parseCheckInt(name, val, 0, 4);
    }
    public void setTrkTrcFilename(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_PATH_NAME);
    	this.trkTrcFilename = val;
    }
    public void setOnInitAllJs(String name, String val) throws ParameterException {
    	this.onInitAllJs = parseCheckInt(name, val, 0, 1);
    }	
    public void setWfTrackedObj(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_HOST_NAME);
    	this.wfTrackedObj = val;
    }
    public void setEoTrackedObj(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_HOST_NAME);
    	this.eoTrackedObj = val;
    }

    /** Remember path name stored in a class variable */
    public void setMyStorageName(String name, String val) throws ParameterException {
    	// Uses the path limit, so a resolved file path over 255 characters is rejected and
    	// myStorageName stays null.
    	checkLen(name, val, LEN_PATH_NAME);
    	this.myStorageName = val;
    }
	public void setTrkOvfFileSize(String name, String val) throws ParameterException {
    	this.trkOvfFileSize= parseCheckInt(name, val, 1, 1024);
	}
	public void setJavaSentinelClient(String name, String val) throws ParameterException {
    	checkLen(name, val, LEN_PATH_NAME);
    	this.javaSentinelClient = val;
	}
	
//GET
    public int getTrkThrowEx() {return trkThrowEx;}
    public String getTrkProductName() {return trkProductName;}
    public String getTrkLocalAddr() {return trkLocalAddr;}
    public String getTrkOvfFilename() {return trkOvfFilename;}
    public String getTrkIpAddr() {return trkIpAddr;}
    public String getTrkIpPort() {return trkIpPort;}
    public String getTrkIpAddr2() {return trkIpAddr2;}
    public String getTrkIpPort2() {return trkIpPort2;}
    public int getTrkTrace() {return trkTrace;}
    public String getTrkTrcFilename() {return trkTrcFilename;}
    public int getOnInitAllJs() {return onInitAllJs;}
    public String getWfTrackedObj() {return wfTrackedObj;}
    public String getEoTrackedObj() {return eoTrackedObj;}
    public String getMyStorageName() {return myStorageName;}  
	public int getTrkOvfFileSize() {return trkOvfFileSize;}
	public String getJavaSentinelClient() {return javaSentinelClient;}

//PUBLIC
	public boolean notSet(String val) {return (val == null || val.length() == 0);}
	
    /**
     * Collects the name of every missing required field before throwing, so one call reports them
     * all. With only trkIpAddr set, the message ends with "trkIpPort, wfTrackedObj". No other
     * field is checked.
     */
    public void checkContent() throws ParameterException {
    	StringBuilder buf = new StringBuilder();
    	if (notSet(trkIpAddr)) {buf.append("trkIpAddr");}
    	// The separator is added only when an earlier name is already in buf, so the list never
    	// begins with a comma.
    	if (notSet(trkIpPort)) {if(buf.length() > 0) {buf.append(", ");}buf.append("trkIpPort");}
    	if (notSet(wfTrackedObj)) {if(buf.length() > 0) {buf.append(", ");}buf.append("wfTrackedObj");}
    	if (buf.length() > 0) {
        	throw new ParameterException("TrkApiPar content invalid: undefined parameters: "+buf);
    	}
    }
}
