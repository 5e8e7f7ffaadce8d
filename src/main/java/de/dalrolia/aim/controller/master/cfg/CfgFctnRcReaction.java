/*
 * Describes what to do for a return code: one of the fixed actions, or an exception text that may
 * name a builtin through a BUILT_IN= prefix. A reaction can carry an ordered list of return-code
 * entries, each with its own reaction, which forms a tree that is read and written recursively.
 * The stream layout is the exception text, the builtin flag, an action byte and then the nested
 * list.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CfgFctnRcReaction {
	/**
	 * Maps the configuration keywords to actions. The lookup is case-sensitive, and EXCEPTION and
	 * UNKNOWN have no keyword.
	 */
	private static Map<String, Action> id = new Hashtable<>();
	public static final String S_RETURN = "RETURN";
	public static final String S_RETRY = "RETRY";
	public static final String S_FAIL = "FAIL";
	public static final String S_SKIP = "SKIP";
	public static final String S_STOP_JOB = "STOP_JOB";
	public static final String S_SUSPEND_JOB = "SUSPEND_JOB";
	private String sException = null;

	public enum Action {

		RETURN, RETRY, FAIL, SKIP, STOP_JOB, SUSPEND_JOB,
		/* and now the exception */
		EXCEPTION, UNKNOWN
	}

	static {
		id.put(S_RETURN, Action.RETURN);
		id.put(S_RETRY, Action.RETRY);
		id.put(S_FAIL, Action.FAIL);
		id.put(S_SKIP, Action.SKIP);
		id.put(S_STOP_JOB, Action.STOP_JOB);
		id.put(S_SUSPEND_JOB, Action.SUSPEND_JOB);
	}

	private Action action = Action.UNKNOWN;

	private boolean isBuiltin = false;

	private List<CfgRcEntry> rclist = new ArrayList<>();

	private Hashtable<CfgRcEntry, CfgFctnRcReaction> reaction = new Hashtable<>();

	public CfgFctnRcReaction(ClusterStream ois, CfgRc cfgRc) throws IOException {
		sException = ois.readString();
		isBuiltin = ois.readBoolean();
		// Byte codes follow the order in which Action is declared and must match write; any other
		// byte throws.
		byte code = ois.readByte();
		switch (code) {
		case 0:
			action = Action.RETURN;
			break;
		case 1:
			action = Action.RETRY;
			break;
		case 2:
			action = Action.FAIL;
			break;
		case 3:
			action = Action.SKIP;
			break;
		case 4:
			action = Action.STOP_JOB;
			break;
		case 5:
			action = Action.SUSPEND_JOB;
			break;
		case 6:
			action = Action.EXCEPTION;
			break;
		case 7:
			action = Action.UNKNOWN;
			break;
		default:
			throw new IllegalArgumentException("unknown action code: " + code);
		}
		readRcList(ois, rclist, reaction, cfgRc);
	}

	public void write(ClusterStream oos) throws IOException {
		oos.writeString(sException);
		oos.writeBoolean(isBuiltin);
		switch (action) {
		case RETURN:
			oos.writeByte(0);
			break;
		case RETRY:
			oos.writeByte(1);
			break;
		case FAIL:
			oos.writeByte(2);
			break;
		case SKIP:
			oos.writeByte(3);
			break;
		case STOP_JOB:
			oos.writeByte(4);
			break;
		case SUSPEND_JOB:
			oos.writeByte(5);
			break;
		case EXCEPTION:
			oos.writeByte(6);
			break;
		case UNKNOWN:
			oos.writeByte(7);
			break;
		default:
			throw new IllegalArgumentException("unknown action: " + action);
		}
		writeRcList(oos, rclist, reaction);
	}

	/**
	 * Each item is a return-code name, resolved through cfgRc, followed by its reaction, which is
	 * read recursively. An unknown name throws. The list and the map are filled together, so
	 * writeRcList can replay the list in the same order.
	 */
	public static void readRcList(ClusterStream ois, List<CfgRcEntry> rclist,
			Hashtable<CfgRcEntry, CfgFctnRcReaction> reaction, CfgRc cfgRc) throws IOException {
		int count = ois.readInt();
		for (int x = 0; x < count; x++) {
			String name = ois.readUTF();
			CfgRcEntry rce = cfgRc.getValue(name);
			if (rce == null) {
				throw new IllegalArgumentException("rc entry " + name + " not found");
			}
			rclist.add(rce);
			reaction.put(rce, new CfgFctnRcReaction(ois, cfgRc));
		}
	}

	/**
	 * rclist fixes the written order, and every entry in it must have a reaction in the map,
	 * because write is called on the result of get.
	 */
	public static void writeRcList(ClusterStream oos, List<CfgRcEntry> rclist,
			Hashtable<CfgRcEntry, CfgFctnRcReaction> reaction) throws IOException {
		oos.writeInt(rclist.size());
		CfgRcEntry rce;
		for (Iterator<CfgRcEntry> it = rclist.iterator(); it.hasNext();) {
			rce = it.next();
			oos.writeUTF(rce.getName());
			reaction.get(rce).write(oos);
		}
	}

	private CfgFctnRcReaction(Action action) {
		this.action = action;
	}

	/**
	 * A keyword not found in the table leaves action null, so the text is kept as an exception.
	 * Example: "built_in=X" matches the prefix case-insensitively and sets isBuiltin, while a
	 * lowercase "retry" also becomes an exception because the table lookup is case-sensitive.
	 */
	public CfgFctnRcReaction(String sAction) throws CfgException {
		this(id.get(sAction));
		if (/* exception */action == null) {
			/* check if it starts with built_in */
			sException = sAction;
			action = Action.EXCEPTION;
			if (sAction.toUpperCase().startsWith("BUILT_IN=")) {
				isBuiltin = true;
			}
		}
	}

	public boolean isBuiltin() {
		return isBuiltin;
	}

	public String getException() {
		if (action != Action.EXCEPTION) {
			return null;
		}
		return sException;
	}

	public void addReaction(CfgRcEntry cfgRc, String action) throws CfgException {
		// On a duplicate return code, the earlier reaction is restored and rclist is left
		// unchanged, which keeps the list and the map consistent.
		CfgFctnRcReaction old = reaction.put(cfgRc, new CfgFctnRcReaction(action));
		if (old != null) {
			reaction.put(cfgRc, old);
			throw new CfgException(cfgRc.getName() + " already in list, ignored");
		}
		rclist.add(cfgRc);
	}

	public List<CfgRcEntry> getRcList() {
		return rclist;
	}

	public Hashtable<CfgRcEntry, CfgFctnRcReaction> getRcClass() {
		return reaction;
	}

	public Action getAction() {
		return action;
	}

	@Override
	public String toString() {
		return getAction().toString();
	}

	/**
	 * Each constant is a single shared instance, so reactions added to one through addReaction
	 * would be seen by every user of that constant.
	 */
	public static final CfgFctnRcReaction RcReturn = new CfgFctnRcReaction(Action.RETURN);
	public static final CfgFctnRcReaction RcRetry = new CfgFctnRcReaction(Action.RETRY);
	public static final CfgFctnRcReaction RcFail = new CfgFctnRcReaction(Action.FAIL);
	public static final CfgFctnRcReaction RcSkip = new CfgFctnRcReaction(Action.SKIP);
	public static final CfgFctnRcReaction RcStopJob = new CfgFctnRcReaction(Action.STOP_JOB);
	public static final CfgFctnRcReaction RcSuspendJob = new CfgFctnRcReaction(Action.SUSPEND_JOB);
}
