package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Eine Uhrzeit via von..via bis..
 */
public class CfgTimeTime {
   /**
    * Shared by getFrom() and getTo() and cleared each time, so the base date handed to
    * Time.getDate is 1 January 1970, midnight local time.
    */
   Calendar    calendar  = GregorianCalendar.getInstance();
   private boolean isAllowed = true;
   private Time    to        = null;
   private Time    from      = null;

   /**
    * ist die Uhrzeit freigegeben (in Zeit von, to)
    * 
    * @return boolean ob die Uhrzeit erlaubt ist
    */
   public boolean isAllowed() {
      return isAllowed;
   }

   /**
    * gibt das Datum der Zeit mit den info von from zurueck
    * 
    * @return Date
    */
   public Date getFrom() {
      calendar.clear();
      return from.getDate(calendar.getTime());
   }

   /**
    * gibt das Datum der Zeit mit den info von to zurueck
    * 
    * @return Date
    */
   public Date getTo() {
      calendar.clear();
      return to.getDate(calendar.getTime());
   }

   /**
    * Konstruktor
    * 
    * @param ois der Stream aus dem die Config gelesen wird
    * @throws IOException
    */
   public CfgTimeTime(ClusterStream ois) throws IOException {
      isAllowed = ois.readBoolean();
      // Stream order is the allow flag, then a presence flag and to, then a presence flag and
      // from; to comes before from, as in write().
      if (ois.readBoolean()) {
         to = new Time(ois);
      }
      if (ois.readBoolean()) {
         from = new Time(ois);
      }
   }

   /**
    * Write the time to a ClusterStream
    * 
    * @param oos the stream to write to
    * @throws IOException
    */
   public void write(ClusterStream oos) throws IOException {
      oos.writeBoolean(isAllowed);
      if (to == null) {
         oos.writeBoolean(false);
      } else {
         oos.writeBoolean(true);
         to.write(oos);
      }
      if (from == null) {
         oos.writeBoolean(false);
      } else {
         oos.writeBoolean(true);
         from.write(oos);
      }
   }

   /**
    * Konstruktor, der Parameter wird aus der Konfiguration gelesen
    * 
    * @param param Parameter aus der Konfiguration
    * @throws CfgException
    */
   public CfgTimeTime(String param) throws CfgException {
      String p = param.trim();
      // The text form is [!]HH:MM:SS[-HH:MM:SS], where '!' marks the span as blocked.
      if (p.charAt(0) == '!') {
         isAllowed = false;
         p = p.substring(1);
      }
      String[] ft = p.split("-");
      if (ft.length > 2) {
         throw new CfgException("unknown format: " + param);
      }
      if (ft.length > 1) {
         to = getValue(ft[1]);
      }
      if (ft.length > 0) {
         from = getValue(ft[0]);
      } else {
         throw new CfgException("unknown format: " + param);
      }
   }

   /**
    * liefert das zeitnaheste correcte Datum fuer requestDate
    * 
    * @param requestDate das Datum das nach dem correcten gesucht wird
    * @return zeitnaheste correcte Datum
    */
   public Date nearestEnabled(Date requestDate) {
      // For an allowed span: before from, move to from on the same day; after to, move to from on
      // the next day; otherwise the request stands.
      if (isAllowed) {
         // wenn Start gesetzt und noch nicht erreicht, auf Start verschieben
         if (from != null && from.after(requestDate)) {
            return from.getDate(requestDate);
         }

         // wenn ende gesetzt, dann wird evtl. Start fuer naechsten Tag
         // genommen
         if (to != null && to.before(requestDate)) {
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(requestDate);
            c.add(Calendar.DAY_OF_YEAR, 1);
            return from.getDate(c.getTime());
         }
         return requestDate;
      }

      // nun ist der Job nicht erlaubt
      if (from != null && from.after(requestDate)) {
         // Sperrzeitraum hat noch nicht begonnen, Datum ist erlaubt
         return requestDate;
      }

      // wenn To nicht gesetzt, dann bis Ende des Tages kein Start mehr
      if (to == null) {
         // For a blocked span with no end, nothing may start for the rest of that day, which is
         // signalled by null.
         return null;
      }

      // wenn TO vor Datum liegt ist ok, sonst auf nachstes To setzen
      if (to.before(requestDate)) {
         return requestDate;
      }

      // Inside a blocked span the next start is one second after to, with milliseconds cleared. If
      // that rolls into another day (e.g. to 23:59:59 gives 00:00:00), null is returned.
      Calendar calendar = GregorianCalendar.getInstance();
      calendar.setTime(to.getDate(requestDate));
      calendar.add(Calendar.SECOND, 1);
      calendar.set(Calendar.MILLISECOND, 0);

      Date next = calendar.getTime();
      calendar.setTime(requestDate);
      int dof1 = calendar.get(Calendar.DAY_OF_YEAR);
      calendar.setTime(next);
      int dof2 = calendar.get(Calendar.DAY_OF_YEAR);
      if (dof1 == dof2) {
         return next;
      }
      return null;
   }

   /**
    * gibt info zu einer Zeit als Time zurueck
    * 
    * @param value Informationen zur Zeit
    * @return Time
    * @throws CfgException
    */
   private static Time getValue(String value) throws CfgException {
      String[] val = value.split(":");
      if (val.length != 3) {
         throw new CfgException("unknown format: " + value);
      }
      return new Time(TextCfg.getInt(val[0].trim()), TextCfg.getInt(val[1].trim()),
            TextCfg.getInt(val[2].trim()));
   }

   /**
    * gibt das Datum als String aus
    * 
    * @return als String
    */
   @Override
   public String toString() {
      // Expects from to be set, as the text constructor always does.
      return (isAllowed ? "" : "!") + from.toString() + (to == null ? "" : "-" + to.toString());
   }
}
