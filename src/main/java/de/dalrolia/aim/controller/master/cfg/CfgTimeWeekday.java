/*
 * Keeps an on/off flag for each weekday, indexed 0 to 6 from Sunday to Saturday by the HDOC
 * constants. It converts that set between a one-byte bitmask on a ClusterStream, a
 * whitespace-separated text spec and a readable string.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;

/**
 * Entry of day of week 
 * 
 */
public class CfgTimeWeekday {

	/**
	 * Starts all false, so any day the text constructor does not name stays off.
	 */
	private boolean days[] = { false, false, false, false, false, false, false };
	private static final int HDOC_SUNDAY_INDEX = 0;
	private static final int HDOC_MONDAY_INDEX = 1;
	private static final int HDOC_TUESDAY_INDEX = 2;
	private static final int HDOC_WEDNESDAY_INDEX = 3;
	private static final int HDOC_THURSDAY_INDEX = 4;
	private static final int HDOC_FRIDAY_INDEX = 5;
	private static final int HDOC_SATURDAY_INDEX = 6;
	private static final int WEEKDAY_COUNT = 7;

	/**
	 * Hands out the live array, so a caller's change alters this instance.
	 */
	public boolean[] getDays() {

		return days;
	}

	public CfgTimeWeekday(ClusterStream ois) throws IOException {
		super();

		byte b = ois.readByte();
		byte c = (byte) 1;

		// Mask c walks bits 0 to 6: byte 0x05 turns on days 0 and 2, and bit 7 is never looked at;
		// write builds the byte the same way, so the two round-trip.
		for (int x = 0; x < days.length; x++) {
			if ((b & c) == c)
				days[x] = true;
			c <<= 1;
		}
	}

	public void write(ClusterStream oos) throws IOException {
		byte b = (byte) 0;
		byte c = (byte) 1;

		for (int x = 0; x < days.length; x++) {
			if (days[x])
				b |= c;

			c <<= 1;
		}

		oos.writeByte(b);
	}

	public CfgTimeWeekday(String param) throws CfgException {

		if (param == null) {
			for (int i = 0; i < days.length; i++)
				days[i] = true;
			return;
		}

		// These tokens shadow the field, hence this.days below; '3' turns day 3 on, '!3' turns it
		// off, and a later token for the same day wins.
		String days[] = param.trim().split("[ \t]+");

		for (int x = 0; x < days.length; x++) {
			int len = days[x].length();

			if (len < 1 || len > 2)
				throw new CfgException("Unknown format for weekday: '" + param + "'");

			boolean active = true;

			int day = -1;

			if (days[x].charAt(0) == '!') {
				active = false;
				day = TextCfg.getInt(days[x].substring(1));
			} else
				day = TextCfg.getInt(days[x]);

			if (day < 0 || day > 6)
				throw new CfgException("Unknown format for weekday: '" + param + "'");

			this.days[day] = active;
		}
	}

	private static CfgTimeWeekday defaultWeekday;
	static {
		try {
			// A null argument takes the branch that sets all seven days and returns before any
			// check that could throw.
			defaultWeekday = new CfgTimeWeekday((String) null);
		} catch (CfgException e) {
			
		}
	}
	
	public static CfgTimeWeekday getDefault() {
		return defaultWeekday;
	}

	@Override
	public String toString() {

		StringBuffer ret = new StringBuffer();

		ret.append("CfgTimeWeekday: ");

		for (int x = 0; x < WEEKDAY_COUNT; x++) {
			// Off days get a leading '!', so only Monday on prints 'CfgTimeWeekday: !0 1 !2 !3 !4
			// !5 !6 ' and a newline.
			ret.append(days[x] ? "" + x : "!" + x);
			ret.append(' ');
		}

		ret.append('\n');

		return ret.toString();
	}
}
