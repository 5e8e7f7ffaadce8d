// Stand-in for the maker's tracking client (com.dalrolia.trkapiua): the "user agent" that sends
// tracking messages to the tracking (Sentinel) server at the address it is given. The maker's wire format
// cannot be had; this one sends each message as one UTF-8 text line over a TCP connection, and spools
// the lines to its overflow file while the server cannot be reached, sending them first on the next
// connection that works.
package com.dalrolia.trkapiua;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of the tracking server. Wire format, one line per message, fields separated by TAB
 * ('\', TAB, CR and LF escaped as \\, \t, \r, \n):
 * <pre>
 * millis  product  EVENT  trackedObject  version  name=value ...
 * millis  product  LINK   parentTo  parentCycle  childTo  childCycle
 * </pre>
 * Each send opens a connection, writes the spooled lines and the new one, and closes it.
 */
public class TrkApiUA {
  private static Log log = LogFactory.getLog("trkapiua.TrkApiUA");

  /** milliseconds to wait for the connection to the server */
  private static final int CONNECT_TIMEOUT = 5000;

  private final String ipAddr;
  private final String ipPort;
  private String localAddr = "";
  private String productName = "";
  private File overflowFile = null;
  private long overflowMax = 0;
  private int traceLevel = 0;
  private PrintWriter trace = null;
  private boolean spooling = false;
  private boolean stopped = false;

  /**
   * @param ipAddr host of the tracking server
   * @param ipPort port of the tracking server
   */
  public TrkApiUA(String ipAddr, String ipPort) {
    this.ipAddr = ipAddr;
    this.ipPort = ipPort;
  }

  /**
   * Sets the file the messages are spooled to while the server cannot be reached.
   * @param file    the overflow file
   * @param maxSize its largest size in kilobytes
   * @return 0 when the file can be written, -1 otherwise
   */
  public synchronized int setOverflowFile(String file, int maxSize) {
    if (file == null || file.length() == 0 || maxSize <= 0) {
      return -1;
    }
    File f = new File(file).getAbsoluteFile();
    File dir = f.getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return -1;
    }
    if (f.exists() ? !f.isFile() || !f.canWrite() : !dir.canWrite()) {
      return -1;
    }
    overflowFile = f;
    overflowMax = maxSize * 1024L;
    return 0;
  }

  /** @param addr the local address to send from; empty for any */
  public synchronized void setLocalAddr(String addr) {
    localAddr = addr;
  }

  /** @param name the sender identity written into each message */
  public synchronized void setProductName(String name) {
    productName = name;
  }

  /**
   * Traces the work of the client into a file.
   * @param level 0 none, 1 connection problems and spooling, 2 and more also every line sent
   * @param file  the trace file, appended to
   */
  public synchronized void setUATrace(int level, String file) {
    closeTrace();
    traceLevel = level;
    if (level > 0 && file != null) {
      try {
        trace = new PrintWriter(new FileWriter(file, true), true);
      } catch (IOException e) {
        log.warn("Cannot open trace file " + file + ": " + e);
      }
    }
  }

  /** @return 0 when sent or spooled, -1 when lost */
  public int sendMessage(TrkMessageUAEvent event) {
    return send(event.fields());
  }

  /** @return 0 when sent or spooled, -1 when lost */
  public int sendMessage(TrkMessageUALink link) {
    return send(link.fields());
  }

  /** Stops the client: later messages are refused. Spooled lines stay in the overflow file. */
  public synchronized void stopUA() {
    stopped = true;
    trace(1, "stopped");
    closeTrace();
  }

  static String escape(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder buf = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\\': buf.append("\\\\"); break;
      case '\t': buf.append("\\t"); break;
      case '\n': buf.append("\\n"); break;
      case '\r': buf.append("\\r"); break;
      default: buf.append(c);
      }
    }
    return buf.toString();
  }

  private synchronized int send(String[] fields) {
    if (stopped) {
      log.warn("TrkApiUA stopped, message not sent");
      return -1;
    }
    StringBuilder line = new StringBuilder();
    line.append(System.currentTimeMillis()).append('\t').append(escape(productName));
    for (String f : fields) {
      line.append('\t').append(escape(f));
    }
    try {
      deliver(line.toString());
      if (spooling) {
        spooling = false;
        log.info("Tracking server " + ipAddr + ":" + ipPort + " reached again, overflow file sent");
        trace(1, "server reached again, overflow file sent");
      }
      trace(2, "sent: " + line);
      return 0;
    } catch (IOException e) {
      return spool(line.toString(), e);
    }
  }

  /** Sends the spooled lines and the line over one connection, then empties the overflow file. */
  private void deliver(String line) throws IOException {
    if (ipAddr == null) {
      throw new IOException("no server address");
    }
    int port;
    try {
      port = Integer.parseInt(ipPort.trim());
    } catch (RuntimeException e) {
      throw new IOException("invalid port '" + ipPort + "'");
    }
    boolean spooled = overflowFile != null && overflowFile.length() > 0;
    Socket s = new Socket();
    try {
      if (localAddr != null && localAddr.length() > 0) {
        s.bind(new InetSocketAddress(localAddr, 0));
      }
      s.connect(new InetSocketAddress(ipAddr, port), CONNECT_TIMEOUT);
      Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
      if (spooled) {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(overflowFile), StandardCharsets.UTF_8));
        try {
          for (String l = in.readLine(); l != null; l = in.readLine()) {
            out.write(l);
            out.write('\n');
          }
        } finally {
          in.close();
        }
      }
      out.write(line);
      out.write('\n');
      out.flush();
      s.shutdownOutput();
    } finally {
      s.close();
    }
    if (spooled) {
      new FileOutputStream(overflowFile).close();
    }
  }

  /** Appends the line to the overflow file if it still fits. */
  private int spool(String line, IOException cause) {
    if (!spooling) {
      spooling = true;
      log.warn("Tracking server " + ipAddr + ":" + ipPort + " not reached, spooling to " + overflowFile + ": " + cause);
      trace(1, "server not reached: " + cause);
    }
    if (overflowFile == null) {
      log.error("No overflow file, tracking message lost: " + line);
      return -1;
    }
    byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
    if (overflowFile.length() + b.length > overflowMax) {
      log.error("Overflow file " + overflowFile + " full, tracking message lost: " + line);
      trace(1, "overflow file full, lost: " + line);
      return -1;
    }
    try {
      OutputStream out = new FileOutputStream(overflowFile, true);
      try {
        out.write(b);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      log.error("Cannot write overflow file " + overflowFile + ", tracking message lost: " + line, e);
      return -1;
    }
    trace(2, "spooled: " + line);
    return 0;
  }

  private void trace(int level, String text) {
    if (trace != null && traceLevel >= level) {
      trace.println(new Date() + " " + text);
    }
  }

  private void closeTrace() {
    if (trace != null) {
      trace.close();
      trace = null;
    }
  }

  public String toString() {
    return "TrkApiUA " + ipAddr + ":" + ipPort + ", product: " + productName + ", overflow: " + overflowFile
        + (spooling ? " (spooling)" : "") + (stopped ? ", stopped" : "");
  }
}
