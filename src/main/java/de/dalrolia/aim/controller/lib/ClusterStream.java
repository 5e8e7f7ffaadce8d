package de.dalrolia.aim.controller.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Binary stream the configuration classes write themselves to and read
 * themselves from (constructor with a ClusterStream and write()). A stream is
 * opened either for reading or for writing. Numbers and UTF strings are in
 * the DataOutput format; nullable strings and dates carry a presence flag.
 */
public class ClusterStream
{
  private DataInputStream in;
  private DataOutputStream out;

  /** a stream to read from */
  public ClusterStream(InputStream in)
  {
    this.in = new DataInputStream(in);
  }

  /** a stream to write to */
  public ClusterStream(OutputStream out)
  {
    this.out = new DataOutputStream(out);
  }

  public boolean readBoolean() throws IOException
  {
    return in().readBoolean();
  }

  public void writeBoolean(boolean b) throws IOException
  {
    out().writeBoolean(b);
  }

  public byte readByte() throws IOException
  {
    return in().readByte();
  }

  public void writeByte(int b) throws IOException
  {
    out().writeByte(b);
  }

  public int readInt() throws IOException
  {
    return in().readInt();
  }

  public void writeInt(int i) throws IOException
  {
    out().writeInt(i);
  }

  /** reads a string that is not null */
  public String readUTF() throws IOException
  {
    return in().readUTF();
  }

  /** writes a string that is not null */
  public void writeUTF(String s) throws IOException
  {
    out().writeUTF(s);
  }

  /** reads a string that may be null */
  public String readString() throws IOException
  {
    return in().readBoolean() ? in.readUTF() : null;
  }

  /** writes a string that may be null */
  public void writeString(String s) throws IOException
  {
    out().writeBoolean(s != null);
    if (s != null)
      out.writeUTF(s);
  }

  /** reads a date that may be null */
  public Date readDate() throws IOException
  {
    return in().readBoolean() ? new Date(in.readLong()) : null;
  }

  /** writes a date that may be null */
  public void writeDate(Date d) throws IOException
  {
    out().writeBoolean(d != null);
    if (d != null)
      out.writeLong(d.getTime());
  }

  private DataInputStream in() throws IOException
  {
    if (in == null)
      throw new IOException("stream not open for reading");
    return in;
  }

  private DataOutputStream out() throws IOException
  {
    if (out == null)
      throw new IOException("stream not open for writing");
    return out;
  }
}
