// Stand-in for the maker's AIM library (de.dalrolia.lib.aim): the AIM record of one job / EDI object
// that the master pushes to the JOSE object browser (subclass master.JAIMObject, frame type 1 of
// master.JobNew). send writes exactly the bytes JAIMObject.getLength() counts: 6 ints and 12 C strings,
// in the stand-in's own fixed order (the original order is not known):
//   int objectID, int jobID, int state, int creationDate (seconds), int functionHandler, int maxCalls,
//   jobName, jsName, referenceNo, sender, objectClass, receiver, group, userField1 .. userField5.
// The event attributes are kept but not sent (getLength does not count them).
package de.dalrolia.lib.aim;

import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The AIM record of a job.
 */
public class AIMObject {
  private int objectID;
  private int jobID;
  private int state;
  private Date creationDate;
  private int functionHandler = -1;
  private int maxCalls;
  private String jobName;
  private String jsName;
  private String referenceNo;
  private String sender;
  private String objectClass;
  private String receiver;
  private String groupName;
  private String userField1;
  private String userField2;
  private String userField3;
  private String userField4;
  private String userField5;
  private final List<String[]> evtAttr = new ArrayList<String[]>();

  public AIMObject() { }

  public void setObjectID(int v) { objectID = v; }
  public int getObjectID() { return objectID; }
  public void setJobID(int v) { jobID = v; }
  public void setState(int v) { state = v; }
  public void setJobName(String s) { jobName = s; }
  public String getJobName() { return jobName; }
  public void setCreationDate(Date d) { creationDate = d; }
  public void setSender(String s) { sender = s; }
  public String getSender() { return sender; }
  public void setObjectClass(String s) { objectClass = s; }
  public String getObjectClass() { return objectClass; }
  public void setReceiver(String s) { receiver = s; }
  public String getReceiver() { return receiver; }
  public void setReferenceNo(String s) { referenceNo = s; }
  public String getReferenceNo() { return referenceNo; }
  public void setUserField1(String s) { userField1 = s; }
  public void setUserField2(String s) { userField2 = s; }
  public void setUserField3(String s) { userField3 = s; }
  public void setUserField4(String s) { userField4 = s; }
  public void setUserField5(String s) { userField5 = s; }
  public String getUserField1() { return userField1; }
  public String getUserField2() { return userField2; }
  public String getUserField3() { return userField3; }
  public String getUserField4() { return userField4; }
  public String getUserField5() { return userField5; }
  public void setJsName(String s) { jsName = s; }
  public String getJsName() { return jsName; }
  public void setFunctionHandler(int v) { functionHandler = v; }
  public void setGroupName(String s) { groupName = s; }
  public String getGroup() { return groupName; }
  public void setMaxCalls(int v) { maxCalls = v; }
  public int getMaxCalls() { return maxCalls; }

  /**
   * Whether the job belongs to a sequence. The state carries no sequence flag in the stand-in
   * (the original bit layout is not known), so this is false.
   */
  public boolean seqJob() {
    return false;
  }

  /** Whether the job step belongs to a sequence; false, see {@link #seqJob()}. */
  public boolean seqJobStep() {
    return false;
  }

  /** Keeps an event attribute of the object. */
  public void addEvtAttr(String name, String value) {
    evtAttr.add(new String[] { name, value });
  }

  /**
   * Writes the record as the payload of a JOSE frame.
   * @param flag extended format flag of the original (the master passes !isDerby()); the stand-in has one format
   */
  public void send(ConnectionStream cs, boolean flag) throws IOException {
    cs.writeInt(objectID);
    cs.writeInt(jobID);
    cs.writeInt(state);
    cs.writeInt(creationDate == null ? 0 : (int) (creationDate.getTime() / 1000));
    cs.writeInt(functionHandler);
    cs.writeInt(maxCalls);
    cs.writeCString(jobName);
    cs.writeCString(jsName);
    cs.writeCString(referenceNo);
    cs.writeCString(sender);
    cs.writeCString(objectClass);
    cs.writeCString(receiver);
    cs.writeCString(groupName);
    cs.writeCString(userField1);
    cs.writeCString(userField2);
    cs.writeCString(userField3);
    cs.writeCString(userField4);
    cs.writeCString(userField5);
  }

  @Override
  public String toString() {
    return "AIMObject " + objectID + ", job " + jobID + " " + jobName + ", state " + state + ", step " + jsName
      + ", sender " + sender + ", class " + objectClass + ", receiver " + receiver + ", refNo " + referenceNo
      + ", group " + groupName + "/" + maxCalls + ", handler " + functionHandler + ", " + evtAttr.size() + " event attributes";
  }
}
