package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class CfgRc {
   private List<CfgRcEntry>            entries = new ArrayList<>();
   /**
    * Lookup by name; entries keeps insertion order for write() and getEntry(int).
    */
   private Hashtable<String, CfgRcEntry> values  = new Hashtable<>();

   public CfgRc() {
      // empty
   }

   public CfgRc(ClusterStream ois) throws IOException {
      // Stream entries are keyed by getName() unchanged, while newEntry() keys by the upper-cased
      // argument. getValue() upper-cases the query, getEntry(String) does not.
      for (int count = ois.readInt(), x = 0; x < count; x++) {
         CfgRcEntry rce = new CfgRcEntry(ois);
         values.put(rce.getName(), rce);
         entries.add(rce);
      }
   }

   public void write(ClusterStream oos) throws IOException {
      oos.writeInt(entries.size());
      for (CfgRcEntry entry : entries) {
         entry.write(oos);
      }
   }

   public List<CfgRcEntry> getEntries() {
      return entries;
   }

   /**
    * Eintrag neuen Eintrag erstellen
    * 
    * @param name Name des Eintrags
    * @param value der Wert
    */
   public void newEntry(String name, CfgRcEntry value) throws CfgException {
      // A repeated name, compared in upper case, raises CfgException and is not appended to
      // entries.
      if (values.put(name.toUpperCase(), value) != null) {
         throw new CfgException("rc_class " + name + " already exists");
      }
      entries.add(value);
   }

   /**
    * gibt einen Wert zurueck, oder null
    * 
    * @param name Name
    * @return der gesuchte EIntrag
    */
   public CfgRcEntry getValue(String name) {
      return values.get(name.toUpperCase());
   }

   /**
    * gibt einen Wert zurueck, oder null
    * 
    * @param name Name
    * @return der gesuchte EIntrag
    */
   public CfgRcEntry getEntry(String name) {
      return values.get(name);
   }

   /**
    * gibt einen Wert zurueck, oder null
    * 
    * @param value Wert
    * @return der gesuchte EIntrag
    */
   public CfgRcEntry getEntry(int value) {
      // Returns the first entry in insertion order whose match accepts the value, or null.
      Iterator<CfgRcEntry> it = entries.iterator();
      while (it.hasNext()) {
         CfgRcEntry entry = it.next();
         if (entry.match(value)) {
            return entry;
         }
      }
      return null;
   }
}
