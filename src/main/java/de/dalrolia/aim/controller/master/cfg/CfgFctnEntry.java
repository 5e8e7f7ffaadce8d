/*
 * A named function made of numbered sequences. Callers address the sequences starting at 1, and
 * most accessors return 0, false or null when the number is past the last sequence. Priority,
 * level, slave, grouping and return-code queries all delegate to the addressed CfgFctnSequence.
 * The stream constructor reads a sequence count, the sequences and then the name, which matches
 * the order write uses. A static list of slave handlers is shared by all entries.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.ClusterStream;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.IJobStep;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.TreeSlave;
import de.dalrolia.aim.controller.master.log.Logbook;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CfgFctnEntry {
	/**
	 * Shared by every entry; addBic and removeBics lock on the list itself, so any other code
	 * touching it must take the same lock.
	 */
	public static List<SlaveHandler> bics = new ArrayList<SlaveHandler>();

	private List<CfgFctnSequence> seq = new ArrayList<>();

	public List<CfgFctnSequence> getSeq() {
		return seq;
	}

	private TreeSlave slaves;

	private CfgRc cfgRc;

	private String name;

	public CfgFctnEntry(ClusterStream ois, CfgRc cfgRc, TreeSlave slaves) throws IOException {
		this.cfgRc = cfgRc;
		this.slaves = slaves;
		int count = ois.readInt();
		for (int x = 0; x < count; x++) {
			seq.add(new CfgFctnSequence(ois, cfgRc, slaves));
		}
		name = ois.readUTF();
	}

	public void write(ClusterStream oos) throws IOException {
		oos.writeInt(seq.size());
		for (Iterator<CfgFctnSequence> it = seq.iterator(); it.hasNext();) {
			it.next().write(oos);
		}
		oos.writeUTF(name);
	}

	public CfgFctnEntry(String name, TreeSlave slaves, CfgRc cfgRc) {
		this.name = name;
		this.slaves = slaves;
		this.cfgRc = cfgRc;
	}

	public String getName() {
		return name;
	}

	/**
	 * The sequence number N reads index N-1, and only the upper bound is checked, so N must be at
	 * least 1. Example: with 2 sequences, seqNo 3 returns 0 and seqNo 2 reads index 1.
	 */
	public int getPrio(int seqNo) {
		if (seq.size() < seqNo) {
			return 0;
		}
		return seq.get(seqNo - 1).getPrio();
	}

	public int getLevel(int seqNo, int rc) {
		if (seq.size() < seqNo) {
			return 0;
		}
		return seq.get(seqNo - 1).getLevel(rc);
	}

	public static void removeBics() {
		synchronized (bics) {
			bics.clear();
		}
	}

	public static void addBic(SlaveHandler bic) {
		synchronized (bics) {
			bics.add(bic);
		}
	}

	public boolean isBomSlave(int seq) {
		if (this.seq.size() < seq) {
			return false;
		}
		return this.seq.get(seq - 1).isBomSlave();
	}

	/**
	 * For a BOMSLAVE sequence only the first BOMSLAVE handler owning one of
	 * the host's addresses is returned.
	 * 
	 * @param seq
	 * @param hostname
	 * @return List of SlaveHandler
	 */
	public List<SlaveHandler> getSlaves(int seq, String hostname) {
		// Past the end this returns null, but a BOMSLAVE sequence with an unresolvable host
		// returns an empty list, so callers must handle both results.
		if (this.seq.size() < seq) {
			return null;
		}
		if (isBomSlave(seq)) {
			List<SlaveHandler> sl = new ArrayList<>();
			InetAddress[] addr;
			try {
				// Every address of the host is checked against each handler in the slave tree's
				// iteration order, which decides the winner when several handlers match. If none
				// match, the result is an empty list.
				addr = InetAddress.getAllByName(hostname);
			} catch (UnknownHostException e) {
				Logbook.getLogbook().warning("unknown host <" + hostname + "> for BOMSLAVE");
				return sl;
			}
			SlaveHandler slaveHandler;
			CtrlSlave slave;
			for (Iterator<SlaveHandler> it = slaves.iterator(); it.hasNext();) {
				slaveHandler = it.next();
				slave = slaveHandler.getSlave();
				for (int x = 0; x < addr.length; x++) {
					if (slave.getType() == CtrlSlave.Type.BOMSLAVE && slave.containsIp(addr[x])) {
						sl.add(slaveHandler);
						return sl;
					}
				}
			}
			return sl;
		}
		return this.seq.get(seq - 1).getSlaves();
	}

	public List<CfgSlaveEntry> getSlaveEntryList(int seq) {
		if (this.seq.size() < seq) {
			return null;
		}
		return this.seq.get(seq - 1).getSlaveEntryList();
	}

	public boolean isGrouped(int seq) {
		if (this.seq.size() < seq) {
			return false;
		}
		return this.seq.get(seq - 1).isGrouped();
	}

	public boolean groupNameMustEval(int seq) {
		if (this.seq.size() < seq) {
			return false;
		}
		return this.seq.get(seq - 1).groupNameMustEval();
	}

	public String getGroupName(int seq) {
		if (this.seq.size() < seq) {
			return null;
		}
		return this.seq.get(seq - 1).getGroupName();
	}

	public int getMaxCalls(int seq) {
		if (this.seq.size() < seq) {
			return 0;
		}
		return this.seq.get(seq - 1).getMaxCalls();
	}

	public CtrlFunctionCall createFc(IJobStep parent, int seqNo, int seqRetry, int level) throws CfgException,
			SQLException {
		// Unlike the other lookups, a sequence number past the end throws here instead of
		// returning a default.
		if (seq.size() < seqNo) {
			throw new CfgException("invalid sequence: " + seqNo);
		}
		return seq.get(seqNo - 1).createFc(parent, seqNo, seqRetry, level);
	}

	public void newSeq(CfgFctnSequence seq) {
		this.seq.add(seq);
	}

	public CfgFctnSequence getSeq(int seq) {
		if (this.seq.size() < seq) {
			return null;
		}
		return this.seq.get(seq - 1);
	}

	public int getMaxSeqRetry(int seqNr) {
		if (seq.size() < seqNr) {
			return 0;
		}
		return seq.get(seqNr - 1).getMaxRetry();
	}

	public int getSeqCount() {
		return seq.size();
	}

	public String getRcName(int seqNr, int retValue, int level) {
		if (seq.size() < seqNr) {
			return null;
		}
		CfgFctnSequence aseq = seq.get(seqNr - 1);
		return aseq.getRcName(retValue, level);
	}

	public CfgRcEntry getCfgRcEntry(int seqNr, int retValue, int level) {
		if (seq.size() < seqNr) {
			return null;
		}
		CfgFctnSequence aseq = seq.get(seqNr - 1);
		return aseq.getCfgRcEntry(retValue, level);
	}

	/**
	 * Past the last sequence, the reaction comes from the global return-code table and level is
	 * ignored. An entry named OK, or an rc of 0 with no entry, gives RETURN; anything else gives
	 * RETRY. Example: with 2 sequences, getRcReaction(3, 5, 1) and no entry for 5 returns RcRetry.
	 */
	public CfgFctnRcReaction getRcReaction(int seqNr, int rc, int level) {
		if (seq.size() < seqNr) {
			CfgRcEntry rcEntry = cfgRc.getEntry(rc);
			if (rcEntry == null) {
				if (rc == 0) {
					return CfgFctnRcReaction.RcReturn;
				}
				return CfgFctnRcReaction.RcRetry;
			}
			if (rcEntry.getName().equals("OK")) {
				return CfgFctnRcReaction.RcReturn;
			}
			return CfgFctnRcReaction.RcRetry;
		}
		CfgFctnSequence aseq = seq.get(seqNr - 1);
		return aseq.getRcReaction(rc, level);
	}

	public String getCmdLine(int seqNr) {
		if (seq.size() < seqNr) {
			return null;
		}
		return seq.get(seqNr - 1).getCmdLine();
	}
}
