// Stand-in for the maker's licence library (de.dalrolia.lib.license): the licence check. The maker's
// licence format and key cannot be had, so this stand-in knows no format and has no key: it reads no
// licence, lists no entries, and every check answers a non-zero rc with the message that no valid
// licence was found. Nothing passes it.
package de.dalrolia.lib.license;

import de.dalrolia.common.api.ILicRc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Licence file check that always refuses.
 */
public class LizCrypt {
  /** rc of every check: no valid licence */
  private static final int NO_VALID_LICENSE = 1;

  private final String licenseFile;

  /**
   * @param licenseFile the licence file, null when there is none
   */
  public LizCrypt(String licenseFile) {
    this.licenseFile = licenseFile;
  }

  /** @return the valid entries of the licence file: none */
  public List<LicenseEntry> getEntries() {
    return new ArrayList<LicenseEntry>();
  }

  /**
   * Checks the licence of the components; always a violation.
   * @return rc {@value #NO_VALID_LICENSE} and the message that no valid licence was found
   */
  public ILicRc lizViolation(String[] components, String port, String version, boolean b1, boolean b2, int n) {
    final String msg = "No valid license found for " + Arrays.toString(components)
        + (licenseFile == null ? " (no license file)" : " in " + licenseFile);
    return new ILicRc() {
      public int getLicRc() {
        return NO_VALID_LICENSE;
      }

      public String getErrMsg() {
        return msg;
      }
    };
  }
}
