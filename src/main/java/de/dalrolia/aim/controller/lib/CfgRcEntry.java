package de.dalrolia.aim.controller.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named return-code class (RCC_NAME with its RC_VALUE).
 * <p>
 * RC_VALUE is a list of items separated by commas or blanks. An item is a
 * code <code>n</code> or an inclusive range <code>n-m</code> (codes may be
 * negative, e.g. <code>-10--1</code>), optionally negated by a leading
 * <code>!</code>. A return code belongs to the class if it lies in one of the
 * plain items (or there are only negated items) and in none of the negated
 * items. Example: <code>0</code>, <code>!0</code>, <code>1-255,!128</code>.
 */
public class CfgRcEntry
{
  private static final Pattern ITEM = Pattern.compile("(!?)(-?\\d+)(?:-(-?\\d+))?");

  private String name;
  private List<CfgRcValue> values = new ArrayList<CfgRcValue>();

  /**
   * @param name name of the class
   * @param rcValue the RC_VALUE text
   * @throws ParameterException if the text is empty or invalid
   */
  public CfgRcEntry(String name, String rcValue) throws ParameterException
  {
    this.name = name;
    for (String item : rcValue.trim().split("[,\\s]+"))
    {
      if (item.length() == 0)
        continue;
      Matcher m = ITEM.matcher(item);
      if (!m.matches())
        throw new ParameterException("invalid RC_VALUE <" + item + "> of " + name);
      int from, to;
      try
      {
        from = Integer.parseInt(m.group(2));
        to = m.group(3) == null ? from : Integer.parseInt(m.group(3));
      }
      catch (NumberFormatException e)
      {
        throw new ParameterException("invalid RC_VALUE <" + item + "> of " + name, e);
      }
      if (from > to)
        throw new ParameterException("invalid range <" + item + "> in RC_VALUE of " + name);
      values.add(new CfgRcValue(from, to, m.group(1).length() > 0));
    }
    if (values.isEmpty())
      throw new ParameterException("no RC_VALUE for " + name);
  }

  /** reads an entry written by {@link #write(ClusterStream)} */
  public CfgRcEntry(ClusterStream in) throws IOException
  {
    name = in.readUTF();
    for (int count = in.readInt(), x = 0; x < count; x++)
    {
      boolean neg = in.readBoolean();
      int from = in.readInt();
      values.add(new CfgRcValue(from, in.readInt(), neg));
    }
  }

  public void write(ClusterStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeInt(values.size());
    for (CfgRcValue v : values)
    {
      out.writeBoolean(v.isNeg());
      out.writeInt(v.getFrom());
      out.writeInt(v.getTo());
    }
  }

  public String getName()
  {
    return name;
  }

  /** @return true if the return code belongs to this class */
  public boolean match(int rc)
  {
    boolean plain = false;
    boolean in = false;
    for (CfgRcValue v : values)
    {
      if (v.isNeg())
      {
        if (v.contains(rc))
          return false;
      }
      else
      {
        plain = true;
        in |= v.contains(rc);
      }
    }
    return in || !plain;
  }

  /** @return the ranges of this class */
  public List<CfgRcValue> getValues()
  {
    return values;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder(name).append('=');
    for (int x = 0; x < values.size(); x++)
      buf.append(x > 0 ? "," : "").append(values.get(x));
    return buf.toString();
  }
}
