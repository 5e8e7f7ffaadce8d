package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * klasse die eine Zeile der Zeitsteuerung (DATE(weekday) (TIME)*) enthaelt
 */
public class CfgTimeDate {
   private List<CfgTimeTime>  time    = new ArrayList<>();
   private CfgTimeOneDate     date;
   /**
    * Null means no weekday was set; getWeekday() then supplies CfgTimeWeekday.getDefault().
    */
   private CfgTimeWeekday     weekday = null;

   public List<CfgTimeTime> getTime() {
      return time;
   }

   protected Log      log     = LogFactory.getLog("master.cfg.CfgTimeDate");

   public CfgTimeOneDate getDate() {
      return date;
   }

   public CfgTimeWeekday getWeekday() {
      if (weekday == null) {
         return CfgTimeWeekday.getDefault();
      }
      return weekday;
   }

   /**
    * Konstruktor
    * 
    * @param ois der Stream aus dem die Config gelesen wird
    * @throws IOException
    */
   public CfgTimeDate(ClusterStream ois) throws IOException {
      // The read order (date, weekday, time count, times) must match write().
      date = new CfgTimeOneDate(ois);
      weekday = new CfgTimeWeekday(ois);
      for (int count = ois.readInt(), x = 0; x < count; x++) {
         time.add(new CfgTimeTime(ois));
      }
   }

   /**
    * Write the date to a ClusterStream
    * 
    * @param oos the stream to write to
    * @throws IOException
    */
   public void write(ClusterStream oos) throws IOException {
      date.write(oos);
      // The default is written when no weekday was set, so an object read back always holds an
      // explicit weekday.
      getWeekday().write(oos);
      oos.writeInt(time.size());
      Iterator<CfgTimeTime> it = time.iterator();
      while (it.hasNext()) {
         it.next().write(oos);
      }
   }

   /**
    * Konstruktor fuer das Date
    * 
    * @param date das Datum
    */
   public CfgTimeDate(CfgTimeOneDate date) {
      this.date = date;
   }

   /**
    * Setze einen Weekday fuer dieses Date
    * 
    * @param weekday Wochentag(ee)
    */
   public void setWeekday(CfgTimeWeekday weekday) throws CfgException {
      this.weekday = weekday;
   }

   /**
    * gibt das Date als String aus
    * 
    * @return als String
    */
   @Override
   public String toString() {
      StringBuffer ret = new StringBuffer();

      ret.append("DATE=");
      ret.append(date.toString() + '\n');

      ret.append("\tWEEKDAY=");
      ret.append(getWeekday().toString());
      Iterator<CfgTimeTime> it = time.iterator();
      while (it.hasNext()) {
         ret.append("\t\tTIME=");
         ret.append(it.next().toString());
         ret.append('\n');
      }
      ret.append('\n');
      return ret.toString();
   }

   /**
    * Uhrzeiten hinzufuegen
    * 
    * @param time hinzuzufuegende Zeit
    */
   public void addTime(CfgTimeTime time) {
      this.time.add(time);
   }

   /**
    * True, wenn erlaubt ist
    * 
    * @return true wenn erlaubt
    */
   public boolean isAllowed() {
      // Only the date's allow flag is consulted; weekday and times are not.
      return date.isAllowed();
   }

}
