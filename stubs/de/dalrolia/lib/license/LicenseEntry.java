// Stand-in for the maker's licence library (de.dalrolia.lib.license): one entry of a licence file, as
// written to the Logbook. The stand-in LizCrypt knows no licence format and lists no entries.
package de.dalrolia.lib.license;

/**
 * One licensed component: who may use it where, and until when.
 */
public class LicenseEntry {
  private final String component;
  private final String logClient;
  private final String clientName;
  private final String hostname;
  private final int portId;
  private final String txtUseNo;
  private final String osName;
  private final String osVersion;
  private final String ediVersion;
  private final String licenseNo;
  private final String licenseType;
  private final int expiry;

  public LicenseEntry(String component, String logClient, String clientName, String hostname, int portId,
      String txtUseNo, String osName, String osVersion, String ediVersion, String licenseNo, String licenseType,
      int expiry) {
    this.component = component;
    this.logClient = logClient;
    this.clientName = clientName;
    this.hostname = hostname;
    this.portId = portId;
    this.txtUseNo = txtUseNo;
    this.osName = osName;
    this.osVersion = osVersion;
    this.ediVersion = ediVersion;
    this.licenseNo = licenseNo;
    this.licenseType = licenseType;
    this.expiry = expiry;
  }

  /** @return the licensed component, e.g. EDIMAN */
  public String getComponent() {
    return component;
  }

  /** @return the logical customer name */
  public String getLogClient() {
    return logClient;
  }

  /** @return the full customer name */
  public String getClientName() {
    return clientName;
  }

  /** @return the licensed host */
  public String getHostname() {
    return hostname;
  }

  /** @return the licensed port */
  public int getPortId() {
    return portId;
  }

  /** @return the number of partner relations */
  public String getTxtUseNo() {
    return txtUseNo;
  }

  public String getOsName() {
    return osName;
  }

  public String getOsVersion() {
    return osVersion;
  }

  /** @return the licensed product version */
  public String getEdiVersion() {
    return ediVersion;
  }

  public String getLicenseNo() {
    return licenseNo;
  }

  public String getLicenseType() {
    return licenseType;
  }

  /** @return the date the licence is valid until */
  public int getExpiry() {
    return expiry;
  }
}
