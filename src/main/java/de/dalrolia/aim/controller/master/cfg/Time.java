package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date/time which may match a given date
 * <br>Immutable instance: 
 * at midnight changing the date must not change any properties
 */
class Time {
	private int h=-1, m=-1, s=-1;
	
	/**
	 * Reads h, m, s in the same order write() emits them.
	 */
	public Time(ClusterStream ois) throws IOException {
		h = ois.readInt();
		m = ois.readInt();
		s = ois.readInt();
	}
    
	public void write(ClusterStream oos) throws IOException {
		oos.writeInt(h);
		oos.writeInt(m);
		oos.writeInt(s);
	}
	
	public Time(int h, int m, int s) {
		this.h = h;
		this.m = m;
		this.s = s;
	}
	
	/**
	 * Compares only the time of day and ignores the date. An equal time gives false: 08:30:00 is
	 * before 08:30:15, but not before 08:30:00.
	 */
	public boolean before(Date date) {
		Calendar c = new GregorianCalendar();
		c.clear();
		c.setTime(date);
		if (h < c.get(Calendar.HOUR_OF_DAY)) return true;
		if (h > c.get(Calendar.HOUR_OF_DAY)) return false;
		if (m < c.get(Calendar.MINUTE)) return true;
		if (m > c.get(Calendar.MINUTE)) return false;
		if (s < c.get(Calendar.SECOND)) return true;
		return false;
	}
	
	/**
	 * @return true if this time in combination of the given date is after the given date
	 * @param date
	 */
	public boolean after(Date date) {
		Date thisDate = getDate(date);
		return thisDate.after(date);
	}
	
	/**
	 * @return the given date with this time
	 */
	public Date getDate(Date from) {
		Calendar c = new GregorianCalendar();
		c.clear();
		c.setTime(from);
		// Keeps the date and milliseconds of from. 10:00:00 on a from of 09:12:44.500 gives
		// 10:00:00.500, so after(from) is false when the times are equal.
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		return c.getTime();
	}
	
	@Override
	public String toString() {
		// Pads each field to two digits, so 9, 5, 0 gives "09:05:00".
		return ""
			+ (h < 10 ? "0" : "") + h 
			+ ":" + (m < 10 ? "0" : "") + m
			+ ":" + (s < 10 ? "0" : "") + s 
		;
	}
}
