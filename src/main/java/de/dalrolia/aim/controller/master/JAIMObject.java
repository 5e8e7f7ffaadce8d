/*
 * Builds an AIMObject snapshot of a controller job and its current step. The constructor first
 * calls setSeq, which takes the group name, max calls and function handler from the step. It then
 * copies identity, state and names from the CtrlJob, and takes sender, object class and receiver
 * from the update attributes or else from the job's event. Five user fields are filled from a
 * chain of fallback sources. When seqJob() or seqJobStep() is true, event attributes are also
 * copied, capped by ea_signific. getLength adds the string field lengths to a fixed 36.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.lib.aim.AIMObject;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JAIMObject extends AIMObject {

	private static Log log = LogFactory.getLog("master.JAIMObject");
	
	/**
	 * Stays -1 until the constructor copies it from the job; zero or less means no cap on copied
	 * event attributes.
	 */
	private int ea_signific = -1;
	
	private String initiatorHost;
	
	private int step;

	private int xx = 0;

	private static String userDataNames[] = { "USER_DATA1", "USER_DATA2",
		"USER_DATA3", "USER_DATA4", "USER_DATA5" };
	
	public JAIMObject(CtrlJob job, 
			Attributes<String> updAttr, 
			Attributes<String> schema,
			Attributes<String> initVar,
			final String  referenceNo
			) {

		setSeq(job.getCurrentStep(), updAttr, schema, initVar);
		
		// Object ID and job ID both come from the job id, narrowed to int, so ids beyond int range
		// wrap.
		setObjectID((int)job.getId());
		setJobID((int)job.getId());
		setState(job.getObjectStatus());
		setJobName(job.getName());
		setCreationDate(new Date(job.getCreationDate()));
		
		this.initiatorHost = job.getEvt() != null ? job.getEvt().getInitiatorHost() : null;

		if (updAttr != null) {
			setSender(updAttr.get("SENDER"));
			setObjectClass(updAttr.get("OBJ_CLASS"));
			setReceiver(updAttr.get("RECEIVER"));
			// The referenceNo argument is used only here; without update attributes the event's
			// reference is used, and with neither, these fields are left unset.
			setReferenceNo(referenceNo);
		} else {
			if (job.getEvt() != null &&
					job.getEvt().getAttr() != null) {
				setSender(job.getEvt().getAttr("SENDER"));
				setObjectClass(job.getEvt().getAttr("OBJ_CLASS"));
				setReceiver(job.getEvt().getAttr("RECEIVER"));
				setReferenceNo(job.getEvt().getRefNo());
			}
		}
		
		// The initVar value wins; a null or empty one falls back to the schema; if both are
		// missing, the field is "".
		if (initVar != null) {
			for (int i = 0; i < userDataNames.length; i++) {
				String v = initVar.get(userDataNames[i]);
				if (v == null || v.length() == 0) {
					if (schema != null) {
						v = schema.get(userDataNames[i]);
					} // if
				} // if
				setUserField(i, (v == null) ? "" : v);
			} // for
		} else { // initVar == null
			for (int i = 0; i < userDataNames.length; i++) {
				String v = null;
				Value<String> vVal = job.getVar(userDataNames[i]);
				// A non-empty job variable wins; otherwise, if an event exists, the event variable
				// and then the schema are tried. Example: job var "" and event var "A" gives "A".
				if ((vVal == null || (vVal.get().length() == 0)) && job.getEvt() != null) {
					v = job.getEvt().getVar(userDataNames[i]);
					if (v == null || v.length() == 0) {
						if (schema != null) {
							v = schema.get(userDataNames[i]);
						}
					}
				} else {
					v = vVal != null ? vVal.get() : null; 
				}
				setUserField(i, (v == null) ? "" : v);
			}
		}
		
		setJsName(job.getCurrentStepName());
		this.ea_signific = job.getEaSignific();
		this.step = job.getActiveStep();
		
		if (seqJob() || seqJobStep()) {
			// ea_signific 3 copies at most three attributes; 0 or -1 copies all of them.
			int x = ea_signific > 0 ? ea_signific : Integer.MAX_VALUE;
			Iterator<Attribute<String>> it;
			if (updAttr != null) {
				it = updAttr.iterator(0);
			} else if (job.getEvt() != null) {
				it = job.getEvt().getAttrList().iterator();
			} else {
				it = Collections.emptyIterator();
			}
			while (it.hasNext() && x > 0) {
				Attribute<String> a = it.next();
				addEvtAttr(a.getName(), a.get()); 
				x--;
			}
		}
		
		// Trace logs the whole object, while debug logs only the routing fields.
		if (log.isTraceEnabled()) {
			log.trace("created: " + this);
		} else if (log.isDebugEnabled()) {
			log.debug("created: " + this.getObjectID() + ", sender: " + this.getSender() + ", receive: " + this.getReceiver() + ", obj class: " + this.getObjectClass() );
		}
		
	}
	
	public void setSeq(CtrlJobStep js,
			Attributes<String> updAttr,
			Attributes<String> schema,
			Attributes<String> aimInitVar) {
		
		if (log.isDebugEnabled()) {
			log.debug("start:");
		}
		// A null step means no function handler, marked -1.
		if (js == null) {
			setFunctionHandler(-1); // No more calcs to do
		} else {
			// Only grouped steps set a group name and max calls. Update attributes make the
			// configured name an expression evaluated against the listed sources. Without them,
			// the step's plain name is used. An exception stores a marker name, but max calls is
			// still set.
			if (js.isGrouped()) {
				try {
					if (updAttr != null) {
						String cfgName = js.getRealGroupName();
						setGroupName(CtrlVar.eval(cfgName,
								false,
								false,
								js.getJob(),
								0,
								new Map[] { // 	Sources of all other variables:
											js.getVars(), // job step variables
											js.getJob().getVarTable(),  // current job variables
											updAttr,
											js.getJob().getJsl().getPar(),
											schema,
											aimInitVar
										}));
					} else {
						setGroupName(js.getGroupName());
					}
				} catch (Exception e) {
					setGroupName("*** invalid ***");
					log.warn("getGroupName", e);
				}
				setMaxCalls(js.getMaxGroupCalls());
			}
			if (log.isDebugEnabled()) {
				log.debug("JS name: " + this.getJsName() + " set group,maxCalls: " + this.getGroup() + "/" + this.getMaxCalls());
			}
			// The first slave handler becomes the function handler:
			try {
				List<SlaveHandler> sl = js.getSlaves();
				// Only the first slave's id is used; an empty list leaves the handler unchanged.
				if ( sl != null && sl.size() > 0 ) {
					setFunctionHandler((int)(sl.get(0).getId()));
				}
			} catch (CfgException e) {
				setFunctionHandler(-1); 
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("end:");
		}
	}
	
	public int getEaSignific() {
		return ea_signific;
	}
	
	public int getStep() {
		return step;
	}
	
	public int strlen(String str) {
		return (str == null) ? 0 : str.length();
	}

	/**
	 * Indexes 0 to 4 map to user fields 1 to 5; other indexes are only logged.
	 */
	private void setUserField(int fieldNo, String val) {
		switch (fieldNo) {
		case 0: setUserField1(val); break;
		case 1: setUserField2(val); break;
		case 2: setUserField3(val); break;
		case 3: setUserField4(val); break;
		case 4: setUserField5(val); break;
		default: log.error("Invalid user field number: " + fieldNo); break;
		}
	}

	/**
	 * With every string null or empty the result is 36; a step name "AB" alone makes it 38.
	 */
	public int getLength() {
		return 36 
			+ strlen(getJsName())
			+ strlen(getReferenceNo())
			+ strlen(getUserField1())
			+ strlen(getUserField2())
			+ strlen(getUserField3())
			+ strlen(getUserField4())
			+ strlen(getUserField5())
			+ strlen(getGroup())
			+ strlen(getSender())
			+ strlen(getObjectClass())
			+ strlen(getReceiver())
			+ strlen(getJobName());
	}
}
