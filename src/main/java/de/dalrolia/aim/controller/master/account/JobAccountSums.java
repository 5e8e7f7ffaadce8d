package de.dalrolia.aim.controller.master.account;

/**
 * Container for summary accounting data above a CtrlJob.
 */
public class JobAccountSums
{

  //---------------------------------------+----------------------------
  //  Members
  //---------------------------------------+----------------------------

  /** The FunctionCAll account sums. */
  private FcAccountSums fcas;
  /** The number of {@code Components} that remain in the container. */
  private int noOfComps;
  /** The total sum of the component sizes remaining in the container. */
  private long totalCompSize;
  /** The sum with order of each component remaining in the container. */
  private Long[] compsSizes = null;
  /**
   * Derived once in the constructor; later changes to compsSizes are not reflected here.
   */
  private String compsSizesStr = null;

  //---------------------------------------+----------------------------
  //  Methods
  //---------------------------------------+----------------------------


  /**
   * Ctor auto setting.
   * @param fcas fcas
   * @param noOfComps noOfComps
   * @param totalCompSize totalCompSize
   * @param compsSizes compsSizes
   */
  public JobAccountSums(FcAccountSums fcas, int noOfComps, long totalCompSize, Long[] compsSizes)
  {
    this.fcas = fcas;
    this.noOfComps = noOfComps;
    this.totalCompSize = totalCompSize;
    this.compsSizes = compsSizes;

    // A null array leaves compsSizesStr null, and DbAccounting binds that null. An empty array
    // gives "". Sizes are joined with "+": {100, 250, 7} becomes "100+250+7", and a null element
    // shows as "null".
    if (compsSizes != null)
    {
      compsSizesStr = "";
      for (int i=0; i < compsSizes.length; i++)
      {
        if (i > 0)
        {
          compsSizesStr = compsSizesStr + "+";
        }
        compsSizesStr = compsSizesStr + compsSizes[i];
      }
    }
  }


  /**
   * @return the fcTime
   */
  public long getFcTime()
  {
    // Without FunctionCall sums, all three FunctionCall getters report 0 instead of failing.
    if (fcas == null)
      return 0;
    return fcas.getFcTime();
  }


  /**
   * @return the fcCaount
   */
  public int getFcCount()
  {
    if (fcas == null)
      return 0;
    return fcas.getFcCount();
  }


  /**
   * @return the failedFcCount
   */
  public int getFailedFcCount()
  {
    if (fcas == null)
      return 0;
    return fcas.getFailedFcCount();
  }


  /**
   * @return the noOfComps
   */
  public int getNoOfComps()
  {
    return this.noOfComps;
  }


  /**
   * @return the totalCompSize
   */
  public long getTotalCompSize()
  {
    return this.totalCompSize;
  }


  /**
   * @return the compsSizes
   */
  public Long[] getCompsSizes()
  {
    // Returns the array passed to the constructor, not a copy.
    return this.compsSizes;
  }


  /**
   * @return the compsSizesStr
   */
  public String getCompsSizesStr()
  {
    return this.compsSizesStr;
  }


  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append("AccountSums: noOfComps:");
    buf.append(noOfComps);
    buf.append(", totalCompSize:"); buf.append(totalCompSize);
    buf.append(", compsSizesStr:"); buf.append(compsSizesStr);
    buf.append(", FunctionCall: "); buf.append(fcas);

    return buf.toString();
  }

}
