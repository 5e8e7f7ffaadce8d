// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): the constants of the protocol.
// Only the application message conditions are used by the master.
package de.dalrolia.lib.logprot;

/**
 * LogProt constants.
 */
public interface LogProtData {
  /**
   * Application message conditions of a job step ("object browser: yes", "job step browser: yes").
   */
  enum ApplMsgCond {
    AMSG_OBRW_YES, AMSG_JSBRW_YES;

    /** @return the bit mask of the given conditions, one bit per condition */
    public static int bits(ApplMsgCond[] conds) {
      int b = 0;
      for (ApplMsgCond c : conds)
        b |= 1 << c.ordinal();
      return b;
    }
  }
}
