/*
 * Holds the configured slave entries in insertion order. It writes them to a ClusterStream as an
 * int count followed by each entry, and the stream constructor reads that same layout back, so
 * both must change together.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CfgSlave {
   private List<CfgSlaveEntry> slaves = new ArrayList<>();

   public CfgSlave(ClusterStream ois) throws IOException {
      for (int count = ois.readInt(), x = 0; x < count; x++) {
         slaves.add(new CfgSlaveEntry(ois));
      }
   }

   public void write(ClusterStream oos) throws IOException {
      oos.writeInt(slaves.size());
      for (CfgSlaveEntry entry : slaves) {
         entry.write(oos);
      }
   }

   public CfgSlave() {
      // empty
   }

   public void newEntry(CfgSlaveEntry entry) {
      slaves.add(entry);
   }

   public List<CfgSlaveEntry> getSlaves() {
      return slaves;
   }

}
