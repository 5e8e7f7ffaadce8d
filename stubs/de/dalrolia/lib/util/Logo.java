// Stand-in for the maker's utility library (de.dalrolia.lib.util): the product banner written to the log
// at start-up.
package de.dalrolia.lib.util;

/**
 * The product banner.
 */
public class Logo {
  private Logo() {
  }

  /**
   * @return one line naming the product, its version and the maker
   */
  public static String getCRString(String product, String version) {
    return product + "  " + version + "  (c) dalrolia";
  }
}
