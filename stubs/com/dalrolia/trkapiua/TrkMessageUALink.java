// Stand-in for the maker's tracking client (com.dalrolia.trkapiua): a message linking the cycle of a
// child tracked object to the cycle of a parent, sent by TrkApiUA to the tracking server.
package com.dalrolia.trkapiua;

/**
 * Tracking link: parent tracked object/cycle to child tracked object/cycle.
 */
public class TrkMessageUALink {
  private String parentTo;
  private String parentCycle;
  private String childTo;
  private String childCycle;

  /**
   * @param ua the client that will send it
   */
  public TrkMessageUALink(TrkApiUA ua, String parentTo, String parentCycle, String childTo, String childCycle) {
    this.parentTo = parentTo;
    this.parentCycle = parentCycle;
    this.childTo = childTo;
    this.childCycle = childCycle;
  }

  /** Sets the linked objects and cycles. */
  public void setAttribute(String parentTo, String parentCycle, String childTo, String childCycle) {
    this.parentTo = parentTo;
    this.parentCycle = parentCycle;
    this.childTo = childTo;
    this.childCycle = childCycle;
  }

  /** @return the fields of the wire line: "LINK", parent object, parent cycle, child object, child cycle */
  String[] fields() {
    return new String[] { "LINK", parentTo, parentCycle, childTo, childCycle };
  }

  public String toString() {
    return "TrkMessageUALink: " + parentTo + "/" + parentCycle + " -> " + childTo + "/" + childCycle;
  }
}
