// Stand-in for the maker's Sentinel router API (de.dalrolia.common.sentinelrouter.api): a tracking
// message linking two cycles. The callers use it only as a type.
package de.dalrolia.common.sentinelrouter.api;

/**
 * A message linking a child cycle to a parent cycle.
 */
public interface ITrkMessageUALink {
}
