// Stand-in for the maker's utility library (de.dalrolia.lib.util): string helpers.
package de.dalrolia.lib.util;

/**
 * String helpers.
 */
public class StringOp {
  private StringOp() {
  }

  /**
   * @return the elements joined with ", ", without brackets; "" for null
   */
  public static String arrayToString(Object[] a) {
    if (a == null) {
      return "";
    }
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < a.length; i++) {
      if (i > 0) {
        buf.append(", ");
      }
      buf.append(a[i]);
    }
    return buf.toString();
  }
}
