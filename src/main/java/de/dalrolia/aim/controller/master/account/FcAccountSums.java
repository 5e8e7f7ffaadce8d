package de.dalrolia.aim.controller.master.account;

/**
 * Container for FunctionCall summary accounting data.
 */
public class FcAccountSums
{

  //---------------------------------------+----------------------------
  //  Members
  //---------------------------------------+----------------------------

  /**
   * Accumulated time in milliseconds over all {@code FunctionCall} listed.
   */
  private long fcTime;
  /**
   * The number of {@code FunctionCall}s executed until all {@code Components}
   * are "finished" (i.e. they have the status ENDED_OK or one with an error status).
   */
  private int fcCount;
  /**
   * The number of {@code FunctionCall}s that could not be executed.
   */
  private int failedFcCount;

  //---------------------------------------+----------------------------
  //  Methods
  //---------------------------------------+----------------------------

  /**
   * Auto ctor.
   * @param fcTime fcTime
   * @param fcCount fcCount
   * @param failedFcCount failedFcCount
   */
  public FcAccountSums(long fcTime, int fcCount, int failedFcCount)
  {
    // All three values are stored as passed, without range checks.
    this.fcTime = fcTime;
    this.fcCount = fcCount;
    this.failedFcCount = failedFcCount;
  }


  /**
   * @return the fcTime
   */
  public long getFcTime()
  {
    // Milliseconds. DbAccounting writes 12345 as 12 seconds plus 345 milliseconds.
    return this.fcTime;
  }


  /**
   * @return the fcCaount
   */
  public int getFcCount()
  {
    return this.fcCount;
  }


  /**
   * @return the failedFcCount
   */
  public int getFailedFcCount()
  {
    return this.failedFcCount;
  }


  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append("FcAccountSums: fcTime:"); buf.append(fcTime);
    buf.append(", fcCount:"); buf.append(fcCount);
    buf.append(", failedFcCount:"); buf.append(failedFcCount);

    return buf.toString();
  }

}
