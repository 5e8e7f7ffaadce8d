// Stand-in for the maker's common API (de.dalrolia.common.api): the answer of a licence check
// (de.dalrolia.lib.license.LizCrypt.lizViolation).
package de.dalrolia.common.api;

/**
 * Result of a licence check.
 */
public interface ILicRc {
  /** @return 0 when licensed, otherwise the violation code */
  int getLicRc();

  /** @return the text describing the violation */
  String getErrMsg();
}
