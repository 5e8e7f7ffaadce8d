package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Ein Datum mit von - bis
 */
public class CfgTimeOneDate {
   private boolean isAllowed = true;
   private Date    from      = null;
   /**
    * A null to means the range is the single day from.
    */
   private Date    to        = null;

   /**
    * Konstruktor
    * 
    * @param ois der Stream aus dem die Config gelesen wird
    * @throws IOException
    */
   public CfgTimeOneDate(ClusterStream ois) throws IOException {
      isAllowed = ois.readBoolean();
      from = ois.readDate();
      to = ois.readDate();
   }

   /**
    * Write the date to a ClusterStream
    * 
    * @param oos the stream to write to
    * @throws IOException
    */
   public void write(ClusterStream oos) throws IOException {
      oos.writeBoolean(isAllowed);
      oos.writeDate(from);
      oos.writeDate(to);
   }

   /**
    * ist das Datum erlaubt
    * 
    * @return erlaubt
    */
   public boolean isAllowed() {
      return isAllowed;
   }

   /**
    * Datum in der Zeit von
    * 
    * @return Datum von
    */
   public Date getFrom() {
      return from;
   }

   /**
    * Konstruktor, der Parameter wird aus der Konfiguration gelesen
    * 
    * @param param Parameter aus der Konfiguration
    * @throws CfgException
    */
   public CfgTimeOneDate(String param) throws CfgException {
      if (param.length() < 1) {
         throw new CfgException("empty param not allowed");
      }
      String p = param.trim();
      // A leading '!' marks the range as blocked instead of allowed, e.g.
      // "!DD.MM.YYYY-DD.MM.YYYY".
      if (p.charAt(0) == '!') {
         isAllowed = false;
         p = p.substring(1).trim();
      }
      // One part gives a single day, two give a from-to range. An equal from and to is accepted;
      // only to before from is refused.
      String[] ft = p.split("-");
      if (ft.length < 1 || ft.length > 2) {
         throw new CfgException("unknown format for DATE: " + param);
      }
      from = getVal(ft[0]);
      if (ft.length > 1) {
         to = getVal(ft[1]);
         if (to.before(from)) {
            throw new CfgException("from is not before to: " + param);
         }
      }
   }

   /**
    * gibt den String "DD.MM.YYYY" als Date zurueck
    * 
    * @param val String
    * @return Date
    * @throws CfgException
    */
   private static Date getVal(String val) throws CfgException {
      String[] d = val.split("\\.");
      if (d.length != 3) {
         throw new CfgException("unknown format for day: " + val);
      }
      Calendar c = new GregorianCalendar();
      // clear() zeroes the time fields, so each date is midnight local time. Months are 1-based in
      // the text and 0-based in Calendar, hence the -1. The calendar is lenient, so day 32 of
      // month 1 becomes day 1 of month 2.
      c.clear();
      c.set(TextCfg.getInt(d[2]), TextCfg.getInt(d[1]) - 1, TextCfg.getInt(d[0]));
      return c.getTime();
   }

   /**
    * gibt das Date als String aus
    * 
    * @return als String
    */
   @Override
   public String toString() {
      // Date's deprecated getters give years since 1900 and 0-based months, hence the offsets.
      return (isAllowed ? "" : "!") + two(from.getDate()) + "." + two(1 + from.getMonth()) + "."
            + (1900 + from.getYear()) + (to == null ? "" : "-" + two(to.getDate()) + "." + two(1 + to.getMonth()) + "."
            + (1900 + to.getYear()));
   }

   /**
    * Hilfsfunktion, die eine Zahl als mindestens zweistelligen String zurueckgibt
    * 
    * @param no die Zahl
    * @return String
    */
   private static String two(int no) {
      // Pads to two digits: 7 gives "07", 12 stays "12".
      return (no < 10 ? "0" : "") + no;
   }

   /**
    * Datum in der Zeit bis
    * 
    * @return Datum bis
    */
   public Date getTo() {
      return to;
   }
}
