// Stand-in for the maker's Sentinel router API (de.dalrolia.common.sentinelrouter.api): a tracking
// event, a bag of named attributes addressed to a tracked object.
package de.dalrolia.common.sentinelrouter.api;

/**
 * A tracking event.
 */
public interface ITrkMessageUAEvent {
  /** Sets the attribute to the value. */
  void setAttribute(String name, String value);

  /** Sets the attribute to the number. */
  void setAttribute(String name, int value);
}
