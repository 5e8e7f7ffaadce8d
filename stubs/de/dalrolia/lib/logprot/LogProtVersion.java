// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): the protocol version a port
// speaks (the master uses Globals.getLogProtVersion(), 3805). The stand-in framing has one layout
// for all versions, so the version is carried for status texts only.
package de.dalrolia.lib.logprot;

/**
 * A LogProt protocol version.
 */
public class LogProtVersion {
  public final int EDImanVersion;

  public LogProtVersion(int version) {
    EDImanVersion = version;
  }

  @Override
  public String toString() {
    return "LogProtVersion " + EDImanVersion;
  }
}
