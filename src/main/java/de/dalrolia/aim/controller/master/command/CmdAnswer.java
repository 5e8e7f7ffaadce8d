package de.dalrolia.aim.controller.master.command;

/**
 * Object <em>CmdAnswer</em> holds all information of a
 * command answer.
 *
 */
public class CmdAnswer {

  /**
   * Type of answer.
   */
  private int answer;

  /**
   * Command ID.
   */
  private long cmdNo;

  /**
   * Number of elements in anyData.
   */
  private int noOfEntries;

  /**
   * Constant which states the data type stored in anyData
   */
  private int typeOfAnyData;

  /**
   * Answer data; single entry or multiple entries.
   */
  private String[] anyData;

  /**
   * Logbook data.
   */
  private String[] logData;

  /**
   * Constructor: Create a new instance.
   *
   * @param answer Type of answer.
   */
  public CmdAnswer(int answer) {
    // This leaves the command ID, entry count and data type at 0 and both arrays null. Readers of
    // the answer must allow for null data.
    this.answer = answer;
  }

  /**
   * Constructor: Create a new instance.
   *
   * @param answer Type of answer.
   * @param cmdNo   Command ID.
   * @param noOfEntries Number of entries in anyData.
   * @param typeOfAnyData Type of the data stored in anyData.
   * @param anyData Answer data.
   * @param logData Logbook data.
   */
  public CmdAnswer(int answer, long cmdNo, int noOfEntries, int typeOfAnyData, String[] anyData, String[] logData) {
    // The arrays are stored by reference, not copied. Later changes by the caller show through the
    // getters.
    this.answer   = answer;
    this.cmdNo    = cmdNo;
    this.noOfEntries = noOfEntries;
    this.typeOfAnyData = typeOfAnyData;
    this.anyData = anyData;
    this.logData = logData;
  }

  /**
   * Get the type of the answer.
   *
   * @return Answer code.
   */
  public int getAnswer() {
    return answer;
  }

  /**
   * Get the command ID.
   *
   * @return Command ID.
   */
  public long getCmdNo() {
    return cmdNo;
  }

  /**
   * Get the current number of entries in <b>anyData</b>.
   *
   * @return Number of entries in <b>anyData</b>.
   */
  public int getNoOfEntries() {
    return noOfEntries;
  }

  /**
   * Get the content of the <em>typeOfAnyData</em> variable.
   *
   * @return Type of the data stored in <em>anyData</em>.
   */
  public int getTypeOfAnyData() {
    return typeOfAnyData;
  }

  /**
   * Get the stored answer data.
   *
   * @return Answer data.
   */
  public String[] getAnyData() {
    return anyData;
  }

  /**
   * Get the stored logbook data.
   *
   * @return Logbook data.
   */
  public String[] getLogData() {
    return logData;
  }
}
