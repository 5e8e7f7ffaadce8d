// Stand-in for the maker's utility library (de.dalrolia.lib.util): runs a command line through the
// operating system's shell (/bin/sh -c, on Windows cmd /c), waits for it at most the timeout in seconds
// and keeps what it wrote to standard output and standard error.
package de.dalrolia.lib.util;

import java.util.concurrent.TimeUnit;

/**
 * Runs one shell command line.
 */
public class JSystem {
  private final JSystemStreamHandlerImpl handler;

  /**
   * @param handler collects the output of the process
   */
  public JSystem(JSystemStreamHandlerImpl handler) {
    this.handler = handler;
  }

  /**
   * Runs the command line and waits for its end.
   * @param cmd     the command line, shell syntax allowed
   * @param timeout seconds to wait at most; 0 or less waits without limit
   * @return the exit code of the process, -1 when it was killed after the timeout
   */
  public int exec(String cmd, int timeout) throws Exception {
    ProcessBuilder pb = System.getProperty("os.name", "").startsWith("Windows")
        ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("/bin/sh", "-c", cmd);
    Process p = pb.start();
    p.getOutputStream().close();
    handler.start(p);
    int rc;
    if (timeout > 0) {
      if (p.waitFor(timeout, TimeUnit.SECONDS)) {
        rc = p.exitValue();
      } else {
        // kill the children too: they would keep the output pipes open
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
        p.waitFor();
        rc = -1;
      }
      handler.join(timeout * 1000L);
    } else {
      rc = p.waitFor();
      handler.join(0);
    }
    return rc;
  }

  /** @return what the process wrote to standard output */
  public String getStdoutData() {
    return handler.getStdoutData();
  }

  /** @return what the process wrote to standard error */
  public String getStderrData() {
    return handler.getStderrData();
  }
}
