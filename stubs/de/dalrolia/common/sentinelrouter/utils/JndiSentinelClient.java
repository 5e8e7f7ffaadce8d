// Stand-in for the maker's Sentinel router library (de.dalrolia.common.sentinelrouter.utils): the
// client that locates the Sentinel router through JNDI. That router cannot be had, so this client finds
// none: it knows no tracked object (getTrackedObject throws, and Tsim2Sentinel then switches tracking
// off with a Logbook error), and it delivers no message.
package de.dalrolia.common.sentinelrouter.utils;

import de.dalrolia.common.sentinelrouter.api.ISentinelClient;
import de.dalrolia.common.sentinelrouter.api.ITrkMessageUAEvent;
import de.dalrolia.common.sentinelrouter.api.ITrkMessageUALink;
import de.dalrolia.common.sentinelrouter.api.SentinelRouterException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sentinel client of a product that would reach the Sentinel router through JNDI; no router is found.
 */
public class JndiSentinelClient implements ISentinelClient {
  private static Log log = LogFactory.getLog("sentinelrouter.JndiSentinelClient");

  private final String productName;

  /** An event of a trace category. */
  private static class Event implements ITrkMessageUAEvent {
    private final String category;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    Event(String category) {
      this.category = category;
    }

    public void setAttribute(String name, String value) {
      attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
      attributes.put(name, String.valueOf(value));
    }

    public String toString() {
      return "Event " + category + " " + attributes;
    }
  }

  /** A link of two cycles. */
  private static class Link implements ITrkMessageUALink {
    private final String text;

    Link(String parentToName, String parentCycleId, String childToName, String childCycleId) {
      text = parentToName + "/" + parentCycleId + " -> " + childToName + "/" + childCycleId;
    }

    public String toString() {
      return "Link " + text;
    }
  }

  /**
   * @param productName the name the product is known by at the router
   */
  public JndiSentinelClient(String productName) {
    this.productName = productName;
  }

  public ITrkMessageUAEvent createNewTrkMessageEvent(String traceCategory) {
    return new Event(traceCategory);
  }

  /** @return -1: there is no router to take the event */
  public int sendMessage(ITrkMessageUAEvent event) {
    log.warn("No Sentinel router for " + productName + ", not sent: " + event);
    return -1;
  }

  public ITrkMessageUALink createNewTrkMessageLink(String parentToName, String parentCycleId, String childToName,
      String childCycleId) {
    return new Link(parentToName, parentCycleId, childToName, childCycleId);
  }

  /** @return -1: there is no router to take the link */
  public int sendMessage(ITrkMessageUALink link) {
    log.warn("No Sentinel router for " + productName + ", not sent: " + link);
    return -1;
  }

  /** @return false: no router was found */
  public boolean isActive() {
    return false;
  }

  /** Nothing is held open, so there is nothing to release. */
  public void stop() {
  }

  /** The router names the tracked objects; there is none. */
  public String getTrackedObject(ITrkMessageUAEvent event) throws SentinelRouterException {
    throw new SentinelRouterException("No Sentinel router found through JNDI for product " + productName
        + ": tracked object of " + event + " unknown");
  }

  public String toString() {
    return "JndiSentinelClient: product: " + productName + ", no router";
  }
}
