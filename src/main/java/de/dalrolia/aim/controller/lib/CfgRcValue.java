package de.dalrolia.aim.controller.lib;

/**
 * One inclusive range of return codes of a {@link CfgRcEntry}, optionally
 * negated (the codes of a negated range are excluded from the class).
 */
public class CfgRcValue
{
  private final int from;
  private final int to;
  private final boolean neg;

  CfgRcValue(int from, int to, boolean neg)
  {
    this.from = from;
    this.to = to;
    this.neg = neg;
  }

  public int getFrom()
  {
    return from;
  }

  public int getTo()
  {
    return to;
  }

  public boolean isNeg()
  {
    return neg;
  }

  /** @return true if rc lies in the range (negation not applied) */
  boolean contains(int rc)
  {
    return rc >= from && rc <= to;
  }

  @Override
  public String toString()
  {
    return (neg ? "!" : "") + (from == to ? "" + from : from + "-" + to);
  }
}
