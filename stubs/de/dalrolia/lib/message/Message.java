// Stand-in for the maker's message library (de.dalrolia.lib.message): a LogProt message is a signal
// name plus named, typed fields. Its byte form is the stand-in's own (the original LogProt layout is
// not known): UTF signal, int field count, then per field UTF key, type tag and value.
package de.dalrolia.lib.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signal name plus an ordered set of named values. Value types: Integer, Long, String, String[],
 * Integer[], Message, Message[], Date, Boolean, byte[] (and null).
 */
public class Message {
  private final String signal;
  private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

  public Message(String signal) {
    this.signal = signal;
  }

  public String getSignal() {
    return signal;
  }

  /** @return the value, or null if the field is not set */
  public Object get(String key) {
    return fields.get(key);
  }

  /** @return the value, or dflt if the field is not set */
  public Object get(String key, Object dflt) {
    Object v = fields.get(key);
    return v != null ? v : dflt;
  }

  public void set(String key, int value) {
    fields.put(key, Integer.valueOf(value));
  }

  public void set(String key, Object value) {
    fields.put(key, value);
  }

  /**
   * Writes the message in the stand-in's byte form.
   * @throws MessageEncodingException if a value has a type the form does not know
   */
  public void write(DataOutputStream out) throws IOException, MessageEncodingException {
    writeString(out, signal);
    out.writeInt(fields.size());
    for (Map.Entry<String, Object> e : fields.entrySet()) {
      writeString(out, e.getKey());
      writeValue(out, e.getKey(), e.getValue());
    }
  }

  /**
   * Reads a message written by {@link #write}.
   * @throws MessageEncodingException if the bytes are no message
   */
  public static Message read(DataInputStream in) throws IOException, MessageEncodingException {
    Message m = new Message(readString(in));
    int n = in.readInt();
    if (n < 0)
      throw new MessageEncodingException("bad field count " + n + " in " + m.signal);
    for (int i = 0; i < n; i++) {
      String key = readString(in);
      m.fields.put(key, readValue(in, key));
    }
    return m;
  }

  private static void writeValue(DataOutputStream out, String key, Object v)
      throws IOException, MessageEncodingException {
    if (v == null) {
      out.writeByte('N');
    } else if (v instanceof Integer) {
      out.writeByte('I');
      out.writeInt((Integer) v);
    } else if (v instanceof Long) {
      out.writeByte('L');
      out.writeLong((Long) v);
    } else if (v instanceof String) {
      out.writeByte('S');
      writeString(out, (String) v);
    } else if (v instanceof Boolean) {
      out.writeByte('B');
      out.writeBoolean((Boolean) v);
    } else if (v instanceof Date) {
      out.writeByte('D');
      out.writeLong(((Date) v).getTime());
    } else if (v instanceof byte[]) {
      out.writeByte('b');
      out.writeInt(((byte[]) v).length);
      out.write((byte[]) v);
    } else if (v instanceof Message) {
      out.writeByte('M');
      ((Message) v).write(out);
    } else if (v instanceof String[] || v instanceof Integer[] || v instanceof Message[]) {
      Object[] a = (Object[]) v;
      out.writeByte(v instanceof String[] ? 's' : v instanceof Integer[] ? 'i' : 'm');
      out.writeInt(a.length);
      for (Object o : a)
        writeValue(out, key, o);
    } else {
      throw new MessageEncodingException("cannot encode field " + key + " of type " + v.getClass().getName());
    }
  }

  private static Object readValue(DataInputStream in, String key) throws IOException, MessageEncodingException {
    int tag = in.readUnsignedByte();
    switch (tag) {
      case 'N': return null;
      case 'I': return Integer.valueOf(in.readInt());
      case 'L': return Long.valueOf(in.readLong());
      case 'S': return readString(in);
      case 'B': return Boolean.valueOf(in.readBoolean());
      case 'D': return new Date(in.readLong());
      case 'b': {
        byte[] b = new byte[readLength(in, key)];
        in.readFully(b);
        return b;
      }
      case 'M': return read(in);
      case 's': case 'i': case 'm': {
        Object[] a = tag == 's' ? new String[readLength(in, key)]
          : tag == 'i' ? new Integer[readLength(in, key)] : new Message[readLength(in, key)];
        try {
          for (int i = 0; i < a.length; i++)
            a[i] = readValue(in, key);
        } catch (ArrayStoreException e) {
          throw new MessageEncodingException("bad element in array field " + key, e);
        }
        return a;
      }
      default:
        throw new MessageEncodingException("unknown type tag " + tag + " of field " + key);
    }
  }

  private static int readLength(DataInputStream in, String key) throws IOException, MessageEncodingException {
    int n = in.readInt();
    if (n < 0)
      throw new MessageEncodingException("bad length " + n + " of field " + key);
    return n;
  }

  private static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  private static String readString(DataInputStream in) throws IOException, MessageEncodingException {
    byte[] b = new byte[readLength(in, "name")];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(signal).append('{');
    String sep = "";
    for (Map.Entry<String, Object> e : fields.entrySet()) {
      Object v = e.getValue();
      buf.append(sep).append(e.getKey()).append('=');
      if (v instanceof byte[])
        buf.append('<').append(((byte[]) v).length).append(" bytes>");
      else if (v instanceof Object[])
        buf.append(Arrays.toString((Object[]) v));
      else
        buf.append(v);
      sep = ", ";
    }
    return buf.append('}').toString();
  }
}
