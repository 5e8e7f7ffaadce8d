// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): the stand-in's own framing of a
// message on a connection: int length (big-endian) followed by that many bytes of Message.write.
package de.dalrolia.lib.logprot;

import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageEncodingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads and writes framed messages.
 */
class LogProtCodec {
  private LogProtCodec() { }

  /** Encodes the whole message first, so that an encoding error leaves the line intact. */
  static void write(DataOutputStream out, Message m) throws IOException, MessageEncodingException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    m.write(new DataOutputStream(buf));
    out.writeInt(buf.size());
    buf.writeTo(out);
    out.flush();
  }

  /**
   * Reads one message. A read timeout before the first byte leaves the line intact.
   * @return the message, or null at the end of the stream
   */
  static Message read(DataInputStream in) throws IOException, MessageEncodingException {
    int b = in.read();
    if (b < 0)
      return null;
    int len = (b << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    if (len < 0)
      throw new MessageEncodingException("bad frame length " + len);
    byte[] frame = new byte[len];
    in.readFully(frame);
    try {
      return Message.read(new DataInputStream(new ByteArrayInputStream(frame)));
    } catch (EOFException e) {
      throw new MessageEncodingException("truncated message in frame of " + len + " bytes", e);
    }
  }
}
