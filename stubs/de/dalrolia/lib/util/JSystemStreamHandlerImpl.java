// Stand-in for the maker's utility library (de.dalrolia.lib.util): the default stream handler of
// JSystem. It drains the standard output and standard error of the process at the same time, each in a
// thread of its own, and keeps them as strings.
package de.dalrolia.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collects the output streams of a process run by {@link JSystem}.
 */
public class JSystemStreamHandlerImpl {
  private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
  private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
  private Thread outReader;
  private Thread errReader;

  public JSystemStreamHandlerImpl() {
  }

  /** Starts draining both output streams of the process. */
  void start(Process p) {
    outReader = drain(p.getInputStream(), stdout, "stdout");
    errReader = drain(p.getErrorStream(), stderr, "stderr");
  }

  private static Thread drain(final InputStream in, final ByteArrayOutputStream buf, String name) {
    Thread t = new Thread(new Runnable() {
      public void run() {
        byte[] b = new byte[4096];
        try {
          for (int n = in.read(b); n >= 0; n = in.read(b)) {
            synchronized (buf) {
              buf.write(b, 0, n);
            }
          }
        } catch (IOException e) {
          // stream closed: the process is gone
        } finally {
          try {
            in.close();
          } catch (IOException e) {
          }
        }
      }
    }, "JSystem." + name);
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** Waits at most millis (0: without limit) until both streams have reached their end. */
  void join(long millis) throws InterruptedException {
    outReader.join(millis);
    errReader.join(millis);
  }

  String getStdoutData() {
    synchronized (stdout) {
      return stdout.toString();
    }
  }

  String getStderrData() {
    synchronized (stderr) {
      return stderr.toString();
    }
  }
}
