/*
 * Builds, for one job, the table that resolves %CONST% placeholders in command lines to values.
 * The constructor fills it once, and callers read it through getTable. Fixed strings such as the
 * job name or the event initiator are captured as plain Values at that moment. Entries like the
 * return code, the time, the priority and the step counters are Fp objects that are given the job
 * itself. WF_ and BO_ entries appear only when Tsim2Sentinel has been initialized, and
 * OBJECT_CLASS appears only when the event carries that attribute.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.master.account.Tsim2Sentinel;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.util.ActisFile;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the values of the job constants that may appear
 * wrapped in Percent Symbols (%CONST%) in command lines.
 */

public class JobConst {

	/**
	 * Logs under the fixed category master.JobConst.
	 */
	private static Log log = LogFactory.getLog("master.JobConst");

	// constants
	public static final Value actisEdi = new Value(ActisFile.getACTISEDI());
	/**
	 * Keys of the table, written without the surrounding percent signs.
	 */
	public static final String ACTISEDI = "ACTISEDI";
	public static final String LAST_RC = "LAST_RC";
	public static final String CURRENT_TIME = "CURRENT_TIME";
	public static final String OBJ_CLASS = "OBJ_CLASS";
	public static final String OBJECT_CLASS = "OBJECT_CLASS";
	public static final String SEQ = "SEQUENTIALIZIED";
	public static final String PRIO = "PRIORITY";
	public static final String ID = "JOB_ID";
	public static final String TIL_JID = "TIL_JID";

	public static final String JOB_NAME = "JOB_NAME";
	public static final String JOBNAME = "JOBNAME";
	public static final String EVENT_ID = "EVENT_ID";
	public static final String EVENT_TYPE = "EVENT_TYPE";
	public static final String EVT_INITIATOR = "EVT_INITIATOR";
	public static final String EVT_CF_ID = "EVT_CF_ID";
	public static final String EVT_HOSTNAME = "EVT_HOSTNAME";
	public static final String EVT_ATTR_ITEMS = "EVT_ATTR_ITEMS";
	public static final String OBJECT_ID = "OBJECT_ID";
	public static final String REFNO = "REFNO";

	public static final String JOBSTEP_NO = "JOBSTEP_NO";
	public static final String JS_NAME = "JS_NAME";
	public static final String JS_RETRY = "JS_RETRY";
	public static final String JS_MAXRETRY = "JS_MAXRETRY";
	public static final String JS_REMAIN = "JS_REMAIN";
	public static final String JS_FC_COUNT = "JS_FC_COUNT";

	public static final String WF_CYCLE_ID = "WF_CYCLE_ID";
	public static final String WF_TO = "WF_TO";
	public static final String EXT_CYCLE_ID = "EXT_CYCLE_ID";
	public static final String EXT_TO = "EXT_TO";
	public static final String BO_CYCLE_ID = "BO_CYCLE_ID";
	public static final String BO_TO = "BO_TO";
	public static final String INITIATOR = "INITIATOR";

	/**
	 * Starts with room for 24 entries; the constructor puts 23 entries always and up to 5 more
	 * depending on the event and Tsim2Sentinel.
	 */
	private Hashtable<String, Value<String>> table = new Hashtable<String, Value<String>>(24);

	public JobConst(CtrlJob job) {
    
		table.put(ACTISEDI, actisEdi);
		table.put(LAST_RC, new FpLastRc(job));
		table.put(CURRENT_TIME, new FpCurrentTime(job));
		// Reads the event attribute OBJ_CLASS and stores it under OBJECT_CLASS; if the event has
		// no attributes or lacks that one, the key is absent.
		addAttr(OBJECT_CLASS, OBJ_CLASS, job.getEvt().getAttr());
		table.put(SEQ, new FpJobSeq(job));
		table.put(PRIO, new FpJobPrio(job));
		table.put(ID, new FpJobId(job));
		table.put(TIL_JID, new FpJobTil(job));
		// One Value object serves both JOB_NAME and JOBNAME and holds the name as it is read here.
		Value jobname =  new Value(job.getName());
		table.put(JOB_NAME, jobname);
		table.put(JOBNAME, jobname);
		// EVENT_ID, like JOB_ID above and OBJECT_ID below, gets its own FpJobId built from the
		// same job.
		table.put(EVENT_ID, new FpJobId(job));
		table.put(EVENT_TYPE, new FpEvtType(job.getEvt().isTimeEvent()));
		table.put(EVT_INITIATOR, new Value(job.getEvt().getInitiator()));
		table.put(EVT_CF_ID, new Value(job.getEvt().getCorefuncId()));
		table.put(EVT_HOSTNAME, new Value(job.getEvt().getInitiatorHost()));
		// Even without event attributes the job still gets a table: a warning goes to both the log
		// and the Logbook, and EVT_ATTR_ITEMS is set to 0.
		if (job.getEvt().getAttr() == null) {
			log.warn("Event Attributes for job " + job.getId() + " are missing");
			Logbook.getLogbook().warning("Event Attributes missing for job " + job.getId());
			table.put(EVT_ATTR_ITEMS, new FpEvtAttrSize(0));
		}
		else
			table.put(EVT_ATTR_ITEMS, new FpEvtAttrSize(job.getEvt().getAttr().size()));
		table.put(OBJECT_ID, new FpJobId(job));
		table.put(REFNO, new Value(job.getEvt().getRefNo()));
		table.put(JOBSTEP_NO, new FpJobStepNo(job));
		table.put(JS_NAME, new FpJobStepName(job));
		table.put(JS_RETRY, new FpJobStepRetry(job));
		table.put(JS_MAXRETRY, new FpJobStepMaxRetry(job));
		table.put(JS_REMAIN, new FpJobStepRemain(job));
		table.put(JS_FC_COUNT, new FpJsFcCount(job));

		// These four entries depend on Tsim2Sentinel; before it is initialized their keys are
		// absent, so placeholders such as %WF_TO% find no entry.
		if (Tsim2Sentinel.initialized()) {
			table.put(WF_TO, new WfTo());
			table.put(WF_CYCLE_ID, new WfCycleId(job));
			table.put(BO_TO, new BoTo());
			table.put(BO_CYCLE_ID, new BoCycleId(job));
		}
	}
	
	/**
	 * Returns the table itself, not a copy, so changes made by a caller show in this object.
	 */
	public Hashtable<String, Value<String>> getTable() {
		return table;

	}

    // stores the event attribute attrName under name, empty if its value is null
	private void addAttr(String name, String attrName, Attributes<String> attr) {
		String v = null;
		// A null attribute set leaves the key out, unlike a null value, which becomes an empty
		// string.
		if(attr == null) return;
		try {
			v = attr.get(attrName);
		}
		catch(NoSuchElementException e) {
			return;
		}
		if(v == null) v = "";
		table.put(name, new Value(v));
	}
	
}
