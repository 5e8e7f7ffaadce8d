// Stand-in for the maker's connection library (de.dalrolia.lib.connection): the buffered output stream
// of the JOSE update connection. The callers do the framing themselves (MasterUpdate.send: int length,
// byte type, payload); ints are 4 bytes big-endian, a C string is one byte per character
// (ISO-8859-1, others as '?') followed by a NUL, so that the lengths the callers count hold.
package de.dalrolia.lib.connection;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Buffered binary output on a socket; send() pushes the buffered frames.
 */
public class ConnectionStream {
  private final Socket socket;
  private final DataOutputStream out;

  public ConnectionStream(Socket socket) throws IOException {
    this.socket = socket;
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public void writeInt(int v) throws IOException {
    out.writeInt(v);
  }

  public void writeByte(int v) throws IOException {
    out.writeByte(v);
  }

  /** Writes the characters of s (null as empty), one byte each, and a terminating NUL. */
  public void writeCString(String s) throws IOException {
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        out.writeByte(c < 256 ? c : '?');
      }
    }
    out.writeByte(0);
  }

  /** Pushes the buffered data to the peer. */
  public void send() throws IOException {
    out.flush();
  }

  /** Closes the stream and the socket; errors are ignored. */
  public void close() {
    try {
      out.close();
    } catch (IOException ignore) { }
    try {
      socket.close();
    } catch (IOException ignore) { }
  }
}
