package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;
import java.util.List;

class JobUpdate extends MasterUpdate {
	private final int NO_OF_USERDATA = 5;
	private int objectId; // ID des Jobs
	private int status; // Jobstatus
	private String jsName = ""; // Aktiver Name
	private String refNo = ""; // ReferenzNummer
	private String groupName = ""; // ggf. Groupname
	private int maxCalls = -1; // Parallelitaetszahl fuer Gruppe
	private int slaveId = 0; // SlaveHandler ID (slave)
	private String[] userField = new String[NO_OF_USERDATA];

	/**
	 * Fills this update message with the values of the given job.
	 * 
	 * @param job
	 */
	public JobUpdate(IJob job) {

		for (int i = 0; i < NO_OF_USERDATA; i++) {
			userField[i] = "";
		}
		status = job.getObjectStatus();

		// Ids outside the int range keep only their low 32 bits.
		objectId = (int) job.getId();
		if (job.getCurrentStepName() != null) {
			jsName = job.getCurrentStepName();
		}

		if (job.getEvt().getRefNo() != null) {
			refNo = job.getEvt().getRefNo();
		}
		// USER_DATA1 to USER_DATA5 come from the job variable, fall back to the event variable
		// when missing or empty, and otherwise to "".
		for (int i = 0; i < NO_OF_USERDATA; i++) {
			String udName = "USER_DATA" + (i + 1);
			userField[i] = getVal(job.getVar(udName));
			if ((userField[i] == null) || (userField[i].length() == 0)) {
				userField[i] = job.getEvt().getVar(udName);
				if (userField[i] == null) {
					userField[i] = "";
				}
			} // if ( userfield... )
		} // for ( i...)
			// Wichtiges Feld
		IJobStep js = (IJobStep) job.getCurrentStep();
		try {
			if (js != null) {
				groupName = js.getGroupName();				
				if (groupName != null && groupName.length () > 0) {
					// maxCalls stays -1 unless the step has a non-empty group.
					maxCalls = js.getMaxGroupCalls ();												
				}
				else {
					groupName = "";
				}
			}						
		}
		catch (Exception e) {
			// ignorieren, nur bei falschen cfg-files
			groupName = "";
		}

		// Betriebsfuehrungbereich:
		// SlaveId kann sich zugegebenermassen während der Executionphase ändern. Jedoch spielt es in diesem Nachrichtentyp keine
		// Rolle für den Betriebsführungsbereich der SlaveID herauszufinden in dem der Status sich befindet.

		if (js != null) {
			try {
				List<SlaveHandler> s;
				// Default is the first slave; with several, the one whose name equals the slave
				// execution wins. No slaves gives -1, and no current step leaves 0.
				if ((s = js.getSlaves()) != null && s.size() > 0) {
					slaveId = (int) s.get(0).getId();				
					if (s.size() > 1) {
						for (SlaveHandler slaveHandler : s) {
							if ((slaveHandler.getSlave().getName()) != null
									&& slaveHandler.getSlave().getName().equals(js.getSlaveExecution())) {
								slaveId = (int) slaveHandler.getId();
								break;
							}
						}
					}
				}
				else {
					slaveId = -1;
				}
			} catch (CfgException e) {
				// A CfgException leaves slaveId at whatever it was set to so far.
				log.error("getSlaves(" + job.getId() + "): " + e.getMessage());
			}
		}
	}

	private String getVal(Value<String> val) {
		return val == null || val.get() == null ? "" : val.get(); // Eigentlich
																	// immer val
																	// !=null...
	}

	protected byte getType() {
		return 2;
	}

	public int getLength() {
		// 24 matches four 4-byte ints plus one extra byte for each of the eight strings.
		return 24 + refNo.length() + jsName.length() + groupName.length() + userField[0].length()
				+ userField[1].length() + userField[2].length() + userField[3].length()
				+ userField[4].length();
	}

	public void send(ConnectionStream cs) throws IOException {
		super.send(cs);

		// The field order must stay in step with getLength and with the receiving side.
		cs.writeInt(objectId);
		cs.writeInt(status);
		cs.writeCString(jsName);
		cs.writeCString(refNo);
		cs.writeCString(groupName);
		cs.writeInt(maxCalls);
		cs.writeInt(slaveId);

		for (int i = 0; i < NO_OF_USERDATA; i++) {
			cs.writeCString(userField[i]);
		}

	}

}
