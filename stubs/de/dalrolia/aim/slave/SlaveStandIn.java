// Stand-in for the AIM slave (the maker's C program edislave) that the master drives through
// slave/LogprotSlaveHandler. It speaks the LogProt stand-in framing of de.dalrolia.lib.logprot, one
// request per connection, on 127.0.0.1 only:
//   Ping            -> PingAnswer answer 0
//   FCP             -> runs the functionCall argument vector as a process (output to this program's
//                      stdout/stderr), answers FCPAnswer (answer 0 started / 1 cannot start,
//                      realFunctionCall); when the process ends it connects to the master port and sends
//                      Result (internal 1, the call's ids, isRc 1, rc = exit code), again every 10 s
//                      until the master answers 0
//   SendCommand     -> 55 CHECK_FCALL: per instance name "2" known (running or result pending), "256" unknown;
//                      54 KILL_PROCESS: per "name:pid" "2048" killed (no Result follows), "256" unknown;
//                      56 RM_FILE: per file "0" deleted, "-1" not
//   ObjectExchange  -> the LittleJOE file fetch: ObjectExchangeAnswer answer (0, 5 not found, 6 cannot
//                      read), fileLen, path, data
// A function call is named jobId.jsSequenceNo.jsCurrRetry.fcSequenceNo.fcCurrRetry.fctnCallLevel of its FCP.
// Usage: SlaveStandIn <slavePort> <masterPort>   (slavePort 0: any free port, printed at start)
package de.dalrolia.aim.slave;

import de.dalrolia.lib.logprot.LogProtRecvPort;
import de.dalrolia.lib.logprot.LogProtSendPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.Port;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the AIM slave program.
 */
public class SlaveStandIn implements MessageController {
  private static Log log = LogFactory.getLog("slave.SlaveStandIn");

  /** the LogProt version the master speaks (master Globals.getLogProtVersion()) */
  private static final LogProtVersion LPV = new LogProtVersion(3805);
  /** read timeout of a request line, ms */
  private static final int LINE_TIMEOUT = 60 * 1000;
  /** wait for the master's ResultAnswer, ms (the master may wait up to 120 s for the job lock) */
  private static final int RESULT_TIMEOUT = 180 * 1000;
  /** pause before a Result is sent again, ms */
  private static final int RESULT_RETRY = 10 * 1000;

  private final int masterPort;
  /** the function calls started and not yet reported, by name */
  private final Map<String, Process> calls = new HashMap<String, Process>();
  /** the names of the killed calls, whose Result is not sent */
  private final Map<String, Boolean> killed = new HashMap<String, Boolean>();
  private int lineNo = 0;

  public SlaveStandIn(int masterPort) {
    this.masterPort = masterPort;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: SlaveStandIn <slavePort> <masterPort>");
      System.exit(2);
    }
    ServerSocket listen = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("SlaveStandIn listening on 127.0.0.1:" + listen.getLocalPort() + ", master port " + args[1]);
    new SlaveStandIn(Integer.parseInt(args[1])).serve(listen);
  }

  /**
   * Serves the connections accepted on the listen socket, each in its own thread, until the socket is closed.
   */
  public void serve(ServerSocket listen) {
    while (!listen.isClosed()) {
      final Socket line;
      try {
        line = listen.accept();
      } catch (IOException e) {
        if (!listen.isClosed())
          log.error("accept failed", e);
        continue;
      }
      final String name = "SlavePort." + (++lineNo);
      Thread t = new Thread(name) {
        @Override
        public void run() {
          try {
            line.setSoTimeout(LINE_TIMEOUT);
            LogProtRecvPort port = new LogProtRecvPort(name, SlaveStandIn.this, LPV, line, line.getInputStream(), line.getOutputStream());
            port.startPort();
            port.doRun();
          } catch (Exception e) {
            log.error(name + " failed", e);
            try {
              line.close();
            } catch (IOException ignore) { }
          }
        }
      };
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * Answers one request and ends its line.
   */
  public Message inject(Message msg, Port port) {
    Message answer = null;
    Thread reporter = null;
    String signal = msg.getSignal();
    log.debug("request: " + msg);
    try {
      if (signal.equals("Ping")) {
        answer = new Message("PingAnswer");
        answer.set("answer", 0);
      } else if (signal.equals("FCP")) {
        answer = new Message("FCPAnswer");
        reporter = startCall(msg, answer);
      } else if (signal.equals("SendCommand")) {
        answer = command(msg);
      } else if (signal.equals("ObjectExchange")) {
        answer = objectExchange(msg);
      } else {
        answer = new Message("errorMessage");
        answer.set("error", "SlaveStandIn got unknown message: " + msg);
        answer.set("answer", 1);
      }
      port.send(answer);
    } catch (Exception e) {
      log.error("cannot answer " + msg, e);
    } finally {
      port.stopPort();
      // the Result follows the FCPAnswer
      if (reporter != null)
        reporter.start();
    }
    return answer;
  }

  public void registerPort(Port p) {
  }

  public void deregisterPort(Port p) {
  }

  public Port getPort(String name) {
    return null;
  }

  private static String callName(Message fcp) {
    return fcp.get("jobId") + "." + fcp.get("jsSequenceNo") + "." + fcp.get("jsCurrRetry") + "."
      + fcp.get("fcSequenceNo") + "." + fcp.get("fcCurrRetry") + "." + fcp.get("fctnCallLevel");
  }

  /**
   * Starts the process of a function call and fills the FCP answer.
   * @return the thread (not started) that reports the end of the call, null if it did not start
   */
  private Thread startCall(final Message fcp, Message answer) {
    final String name = callName(fcp);
    String[] argv = (String[]) fcp.get("functionCall", new String[0]);
    answer.set("realFunctionCall", argv);
    final Process p;
    try {
      ProcessBuilder pb = new ProcessBuilder(argv);
      pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
      pb.redirectError(ProcessBuilder.Redirect.INHERIT);
      p = pb.start();
      p.getOutputStream().close();
    } catch (Exception e) {
      log.error("cannot start function call " + name + " '" + String.join(" ", argv) + "': " + e);
      answer.set("answer", 1);
      return null;
    }
    synchronized (calls) {
      calls.put(name, p);
    }
    log.info("started " + name + ": " + String.join(" ", argv));
    Thread t = new Thread("call " + name) {
      @Override
      public void run() {
        report(name, p, fcp);
      }
    };
    t.setDaemon(true);
    answer.set("answer", 0);
    return t;
  }

  /** Waits for the end of the call and sends its Result to the master until it is taken. */
  private void report(String name, Process p, Message fcp) {
    try {
      int rc = p.waitFor();
      log.info("ended " + name + ", rc " + rc);
      Message result = new Message("Result");
      result.set("internal", 1);
      for (String key : new String[] { "jobId", "jsSequenceNo", "jsCurrRetry", "jsExceptLevel",
                                       "fcSequenceNo", "fcCurrRetry", "fctnCallLevel" })
        result.set(key, fcp.get(key));
      result.set("identification", fcp.get("initiator"));
      result.set("isRc", 1);
      result.set("rc", rc);
      result.set("isCfRc", 0);
      result.set("cfRc", 0);
      result.set("assigns", new String[0]);
      result.set("objExchComp", new String[0]);
      for (;;) {
        synchronized (calls) {
          if (killed.containsKey(name))
            return;
        }
        try {
          Message answer = sendToMaster(result);
          if (Integer.valueOf(0).equals(answer.get("answer")))
            return;
          log.error("master refused result of " + name + ": " + answer);
        } catch (Exception e) {
          log.error("cannot send result of " + name + ": " + e);
        }
        Thread.sleep(RESULT_RETRY);
      }
    } catch (InterruptedException e) {
      log.error("result of " + name + " not sent: interrupted");
    } finally {
      synchronized (calls) {
        calls.remove(name);
        killed.remove(name);
      }
    }
  }

  private Message sendToMaster(Message msg) throws Exception {
    Socket line = new Socket("127.0.0.1", masterPort);
    line.setSoTimeout(RESULT_TIMEOUT);
    LogProtSendPort lpsp = new LogProtSendPort("MasterPort", this, LPV, line.getInputStream(), line.getOutputStream(), line);
    try {
      lpsp.startPort();
      return lpsp.send(msg);
    } finally {
      lpsp.stopPort();
    }
  }

  private Message command(Message msg) {
    int cmdType = ((Integer) msg.get("cmdType")).intValue();
    String[] args = (String[]) msg.get("args", new String[0]);
    String[] data = new String[args.length];
    Message answer = new Message("SendCommandAnswer");
    answer.set("currUbtnr", msg.get("currUbtnr"));
    answer.set("typeOfAnyData", cmdType);
    answer.set("answer", cmdType == 54 || cmdType == 55 || cmdType == 56 ? 0 : 1);
    for (int i = 0; i < args.length; i++) {
      // CHECK_FCALL and KILL_PROCESS name a call as name or name:pid (the master's sendCmp reads both so)
      int idx = args[i].indexOf(':');
      String name = idx == -1 ? args[i] : args[i].substring(0, idx);
      switch (cmdType) {
        case 55: // CHECK_FCALL
          synchronized (calls) {
            data[i] = calls.containsKey(name) && !killed.containsKey(name) ? "2" : "256";
          }
          break;
        case 54: { // KILL_PROCESS
          synchronized (calls) {
            Process p = killed.containsKey(name) ? null : calls.get(name);
            if (p != null) {
              killed.put(name, Boolean.TRUE);
              p.destroyForcibly();
              log.info("killed " + name);
            }
            data[i] = p != null ? "2048" : "256";
          }
          break;
        }
        case 56: // RM_FILE
          data[i] = new File(args[i]).delete() ? "0" : "-1";
          break;
        default:
          data[i] = "unknown command " + cmdType + " (" + msg.get("cmdName") + ")";
          break;
      }
    }
    answer.set("noOfEntries", data.length);
    answer.set("anyData", data);
    return answer;
  }

  private Message objectExchange(Message msg) {
    String path = (String) msg.get("path");
    File file = new File(path == null ? "" : path);
    Message answer = new Message("ObjectExchangeAnswer");
    answer.set("path", path);
    if (!file.isFile()) {
      answer.set("answer", 5);
      return answer;
    }
    try {
      byte[] data = Files.readAllBytes(file.toPath());
      answer.set("fileLen", data.length);
      answer.set("data", data);
      answer.set("answer", 0);
    } catch (IOException e) {
      log.error("cannot read " + path, e);
      answer.set("answer", 6);
    }
    return answer;
  }
}
