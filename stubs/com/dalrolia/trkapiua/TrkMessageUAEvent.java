// Stand-in for the maker's tracking client (com.dalrolia.trkapiua): an event for a tracked object,
// a bag of named attributes that TrkApiUA sends to the tracking server.
package com.dalrolia.trkapiua;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracking event: attributes addressed to a tracked object.
 */
public class TrkMessageUAEvent {
  private final String trackedObject;
  private final String version;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();

  /**
   * @param ua            the client that will send it
   * @param trackedObject name of the tracked object
   * @param version       version of the message format
   */
  public TrkMessageUAEvent(TrkApiUA ua, String trackedObject, String version) {
    this.trackedObject = trackedObject;
    this.version = version;
  }

  /** Sets the attribute; a second call for the same name replaces the value. */
  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

  /** Sets the attribute to the number, sent in decimal. */
  public void setAttribute(String name, int value) {
    attributes.put(name, String.valueOf(value));
  }

  /** @return the fields of the wire line: "EVENT", tracked object, version, then name=value per
   *  attribute (a null value as "") */
  String[] fields() {
    String[] f = new String[3 + attributes.size()];
    f[0] = "EVENT";
    f[1] = trackedObject;
    f[2] = version;
    int i = 3;
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      f[i++] = e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue());
    }
    return f;
  }

  public String toString() {
    return "TrkMessageUAEvent: " + trackedObject + " " + version + " " + attributes;
  }
}
