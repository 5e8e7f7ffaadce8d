// Stand-in for the maker's Java EDI interface library (de.dalrolia.lib.jeif): fetches a file from a
// slave over LogProt: "ObjectExchange" with the remote path, answered by "ObjectExchangeAnswer" with
// answer (0 ok, 5 source not found, 6 cannot open), fileLen and the file's bytes in "data"
// (served by the slave stand-in de.dalrolia.aim.slave.SlaveStandIn).
package de.dalrolia.lib.jeif;

import de.dalrolia.lib.logprot.LogProtSendPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Small file transfer client ("JOE" object exchange) of a slave.
 */
public class LittleJOE {
  private final String host;
  private final int port;
  private final LogProtVersion lpv;

  public LittleJOE(String host, int port, int edimanVersion) {
    this.host = host;
    this.port = port;
    this.lpv = new LogProtVersion(edimanVersion);
  }

  /**
   * Copies remoteFile of the slave into localFile.
   * @param flag meaning in the original not known (the master passes false); not used
   * @throws IOException if the slave cannot deliver the file
   */
  public void get(String localFile, String remoteFile, boolean flag) throws Exception {
    Message request = new Message("ObjectExchange");
    request.set("path", remoteFile);
    Socket line = new Socket(host, port);
    LogProtSendPort lpsp = new LogProtSendPort("LittleJOE", null, lpv, line.getInputStream(), line.getOutputStream(), line);
    Message answer;
    try {
      lpsp.startPort();
      answer = lpsp.send(request);
    } finally {
      lpsp.stopPort();
    }
    byte[] data = (byte[]) answer.get("data");
    if (!Integer.valueOf(0).equals(answer.get("answer")) || data == null)
      throw new IOException("cannot get " + remoteFile + " from " + host + ":" + port + ": " + answer);
    FileOutputStream out = new FileOutputStream(localFile);
    try {
      out.write(data);
    } finally {
      out.close();
    }
  }
}
