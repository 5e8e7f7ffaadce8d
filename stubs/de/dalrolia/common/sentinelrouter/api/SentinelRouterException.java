// Stand-in for the maker's Sentinel router API (de.dalrolia.common.sentinelrouter.api): the checked
// exception of the Sentinel clients.
package de.dalrolia.common.sentinelrouter.api;

/**
 * A Sentinel client could not do what was asked.
 */
public class SentinelRouterException extends Exception {
  private static final long serialVersionUID = 1L;

  public SentinelRouterException(String msg) {
    super(msg);
  }
}
