/*
 * Holds one job variable and expands $(name) references in strings. A variable is identified by
 * job id, name and number. Names over 32 characters are cut and interned. eval scans a string
 * once, copies plain text, and replaces each $(name) with a value from the given maps. Names
 * matching EDIOBJ.* are resolved through the job instead. Each eval call adds its run time to
 * WorkerThread's evaluation time.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.lib.Variable;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Variable of a job, identified by job id, name and number
 */
public class CtrlVar extends Variable<String, Connection>
{
  /**
   * Names that match this pattern are resolved by CtrlJob.evalEdiObjComp and not looked up in the
   * maps.
   */
  private static Pattern ediCompPattern = Pattern.compile("EDIOBJ\\..*");

  protected long jobid;
  protected String name;
  protected int num;

  protected CtrlVar(String value, String name, long jobid, int num, boolean saved)
  {
    super(value, saved);
    this.jobid = jobid;
    // Names are cut to 32 characters and interned, so equal names share one String instance.
    if (name.length() > 32)
      this.name = name.substring(0, 32).intern();
    else
      this.name = name.intern();
    this.num = num;
  }

  private CtrlVar(CtrlVar var)
  {
    super(var);
    this.jobid = var.jobid;
    this.name = var.name;
    this.num = var.num;
  }

  @Override
  public CtrlVar clone()
  {
    return new CtrlVar(this);
  }

  public String getName()
  {
    return name;
  }

  public long getJobId()
  {
    return jobid;
  }

  protected static String eval(String value, CtrlJob job4comp, Map<String, ? extends Value>... attr)
      throws CfgException, SQLException
  {
    return eval(value, false, false, job4comp, attr);
  }

  public static String eval(String value, boolean removeEmpty, boolean quoteEmpty, CtrlJob job4comp,
      Map<String, ? extends Value>... attr) throws CfgException, SQLException
  {
    return eval(value, removeEmpty, quoteEmpty, job4comp, -1, attr);
  }

  /**
   * Scans value once, character by character, and builds the result in parameter. dollar marks a
   * pending $, and klammer marks that a name is being read after "$(". For example, "a$(X)b" with
   * X mapped to "1" gives "a1b". A $ not followed by "(" is kept, so "$$x" stays "$$x". A $ inside
   * the parentheses throws CfgException. from -1 means values are inserted as they are. from 0 or
   * more starts the lookup at that map index and expands each found value again against only the
   * maps after the one it came from.
   */
  public static String eval(String value, boolean keepUnknownVars, boolean keepEmptyVars, CtrlJob job4comp, int from,
      Map<String, ? extends Value>... attr) throws CfgException, SQLException
  {
    if (value == null)
      return null;

    long start = System.currentTimeMillis();

    boolean dollar = false;
    boolean klammer = false;
    char c;
    StringBuilder name = new StringBuilder();
    StringBuilder parameter = new StringBuilder();
    String val;
    boolean found;

    for (int x = 0; x < value.length(); x++)
    {
      c = value.charAt(x);
      switch (c)
      {
        case '$':
          if (klammer)
            throw new CfgException("$ not allowed in parameter name: " + value);
          else
          {
            if (dollar)
              parameter.append("$");
            dollar = true;
          }
          continue;
        case '(':
          // A "(" only opens a name right after a $; otherwise it is ordinary text.
          if (dollar)
            klammer = true;
          else
            parameter.append(c);
          continue;
        case ')':
          if (klammer)
          {
            val = "";
            found = false;
            String varName = name.toString();

            if (!ediCompPattern.matcher(varName).matches())
            {
              // Maps are searched in order, and the first map that returns a non-null Value wins.
              // A NoSuchElementException from one map only moves the search on to the next map.
              if (attr != null)
                for (int y = (from < 0 ? 0 : from); y < attr.length && !found; y++)
                  try
                  {
                    if (attr[y] != null)
                    {
                      Value<String> tmp = attr[y].get(varName);

                      if (tmp != null)
                      {
                        val = tmp.get();
                        // The nested call passes false for keepEmptyVars, so empty values found
                        // inside a value are never turned into a quoted empty string.
                        if (from >= 0 && val != null && val.length() > 0)
                          val = CtrlVar.eval(val, keepUnknownVars, false, job4comp, y + 1, attr);
                        found = true;
                      }
                    }
                  }
                  catch (NoSuchElementException e)
                  {
                    found = false;
                  }

              // A non-empty value is inserted. An unknown name is kept as "$(name)" when
              // keepUnknownVars is false. In the remaining cases, a quoted empty string "" is
              // written if keepEmptyVars is true, and nothing is written otherwise.
              if (found && (val != null) && (val.length() > 0))
                parameter.append(val);
              else if (!found && !keepUnknownVars)
              {
                parameter.append("$(");
                parameter.append(varName);
                parameter.append(')');
              }
              else if (keepEmptyVars)
                parameter.append("\"\"");
            }
            else
            {
              // Without a job to ask, an EDIOBJ reference is always kept as written.
              if (job4comp != null)
              {
                String comp = job4comp.evalEdiObjComp(varName);
                if (comp != null)
                  parameter.append(comp);
                else if (!keepUnknownVars)
                {
                  parameter.append("$(");
                  parameter.append(varName);
                  parameter.append(')');
                }
              }
              else
              {
                parameter.append("$(");
                parameter.append(varName);
                parameter.append(')');
              }
            }
            name = new StringBuilder();
            klammer = false;
            dollar = false;
          }
          else
            parameter.append(c);
          continue;
        default:
          if (klammer)
            name.append(c);
          else
          {
            if (dollar)
            {
              dollar = false;
              parameter.append('$');
            }
            parameter.append(c);
          }
      }
    }
    // A $ at the very end of the input is kept.
    if (dollar)
      parameter.append("$");

    String ret = parameter.toString();

    WorkerThread.addEvalTime(System.currentTimeMillis() - start);
    // The time is recorded before this check, so an unclosed "$(" still counts toward the
    // evaluation time and then throws CfgException.
    if (klammer)
      throw new CfgException("')' expected");
    return ret;
  }

  @Override
  public String toString()
  {
    return "CtrlVar/" + super.toString() + ", jobid: " + jobid + ", name: " + name + ", num: " + num;
  }
}
