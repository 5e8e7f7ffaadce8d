// Stand-in for the maker's Sentinel router API (de.dalrolia.common.sentinelrouter.api): a client that
// sends tracking messages (events and cycle links) to a Sentinel data hub.
package de.dalrolia.common.sentinelrouter.api;

/**
 * A client of the Sentinel tracking server.
 */
public interface ISentinelClient {
  /** @return a new event message for the tracked object of the category ("Workflow", "Ediobject") */
  ITrkMessageUAEvent createNewTrkMessageEvent(String traceCategory);

  /** @return 0 when the event was accepted */
  int sendMessage(ITrkMessageUAEvent event);

  /** @return a new message linking the child cycle to the parent cycle */
  ITrkMessageUALink createNewTrkMessageLink(String parentToName, String parentCycleId, String childToName,
      String childCycleId);

  /** @return 0 when the link was accepted */
  int sendMessage(ITrkMessageUALink link);

  /** @return whether the client can send */
  boolean isActive();

  /** Stops the client. */
  void stop();

  /** @return the name of the tracked object the event is addressed to */
  String getTrackedObject(ITrkMessageUAEvent event) throws SentinelRouterException;
}
