// Stand-in for the maker's Java EDI interface library (de.dalrolia.lib.jeif): creates an event at the
// master the way an EDI component does, over LogProt on the master service port of this installation
// (MASTER_SERVICE in $ACTISEDI/param/ipc.par or param/ediboss.par, default 9129, host 127.0.0.1):
// "EventCheck" with eventId 0 obtains a new event id, then "Event" carries the parameters as event
// attributes NAME=value (names in upper case, e.g. obj_class -> OBJ_CLASS).
package de.dalrolia.lib.jeif;

import de.dalrolia.lib.logprot.LogProtSendPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.util.ActisFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * Java EDI interface: sends events to the master.
 */
public class Jeif {
  /** the LogProt version the master speaks (master Globals.getLogProtVersion()) */
  private static final LogProtVersion LPV = new LogProtVersion(3805);

  private final int masterPort;

  /**
   * Reads the master service port of the installation.
   */
  public Jeif() throws IOException {
    int port = 9129;
    for (String name : new String[] { "param/ipc.par", "param/ediboss.par" }) {
      String file = new ActisFile(name, 1).toString();
      if (file == null)
        continue;
      BufferedReader br = new BufferedReader(new FileReader(file));
      try {
        String line;
        while ((line = br.readLine()) != null) {
          int i = line.indexOf('=');
          if (line.trim().startsWith("#") || i <= 0
              || !line.substring(0, i).trim().equalsIgnoreCase("MASTER_SERVICE"))
            continue;
          String val = line.substring(i + 1);
          if (val.indexOf('#') >= 0)
            val = val.substring(0, val.indexOf('#'));
          port = Integer.parseInt(val.trim());
        }
      } finally {
        br.close();
      }
    }
    masterPort = port;
  }

  /**
   * Carries out a Jeif action; the only action is "SEND_EVENT".
   * @return the id of the created event
   * @throws IOException if the master refuses or does not answer
   */
  public int create(String action, JeifParam param) throws Exception {
    if (!"SEND_EVENT".equals(action))
      throw new IllegalArgumentException("unknown Jeif action: " + action);

    Message check = new Message("EventCheck");
    check.set("eventId", 0);
    Message answer = request(check);
    if (!Integer.valueOf(0).equals(answer.get("answer")))
      throw new IOException("no new event id from master: " + answer);
    int eventId = ((Integer) answer.get("eventId")).intValue();

    List<String[]> params = param.getParams();
    String[] attributes = new String[params.size()];
    for (int i = 0; i < attributes.length; i++)
      attributes[i] = params.get(i)[0].toUpperCase() + "=" + params.get(i)[1];
    Message event = new Message("Event");
    event.set("eventId", eventId);
    event.set("eventType", 0);
    event.set("EventSyncFlag", 0);
    event.set("initiator", "Jeif");
    event.set("coreFunctionId", "");
    event.set("eventParamLeft", new String[0]);
    event.set("eventParamRight", new String[0]);
    event.set("attributes", attributes);
    answer = request(event);
    Object rc = answer.get("answer");
    if (!Integer.valueOf(0).equals(rc) && !Integer.valueOf(2).equals(rc))
      throw new IOException("event " + eventId + " refused by master: " + answer);
    return eventId;
  }

  /** One request on its own line, as the master expects. */
  private Message request(Message msg) throws Exception {
    Socket line = new Socket("127.0.0.1", masterPort);
    LogProtSendPort lpsp = new LogProtSendPort("Jeif", null, LPV, line.getInputStream(), line.getOutputStream(), line);
    try {
      lpsp.startPort();
      return lpsp.send(msg);
    } finally {
      lpsp.stopPort();
    }
  }
}
