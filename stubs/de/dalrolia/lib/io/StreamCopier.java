// Stand-in for the maker's I/O library (de.dalrolia.lib.io): copies a stream into another.
package de.dalrolia.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public class StreamCopier {
  private StreamCopier() {
  }

  /**
   * Copies until the end of the input; closes neither stream.
   * @return the number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    long count = 0;
    for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
      out.write(buf, 0, n);
      count += n;
    }
    out.flush();
    return count;
  }
}
