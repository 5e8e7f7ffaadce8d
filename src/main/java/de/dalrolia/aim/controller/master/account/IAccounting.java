package de.dalrolia.aim.controller.master.account;

import de.dalrolia.aim.controller.master.CtrlJob;

import java.sql.Connection;

/**
 * Interface of IAccounting.
 */
public interface IAccounting
{

  /**
   * Write the begin record into Accounting.
   * Accounting Data is taken from the current {@code job.jas} that is
   * filled while {@code job} is executing.
   * @param job The Job.
   * @param masterCon connection, might be {@code masterAccounting.con}
   * @return {@code true} if Ok {@code false} if an error occurred
   */
	boolean writeBegin (CtrlJob job, Connection masterCon);


  /**
   * Write the logical end record into Accounting.
   * Accounting Data is taken from the current {@code job.jas} that is
   * filled while {@code job} is executing.
   *
   * Accounting.
   * @param job The Job.
   * @param masterCon connection, might be {@code masterAccounting.con}
   * @return {@code true} if Ok {@code false} if an error occurred
   */
  boolean writeLogicalEnd (CtrlJob job, Connection masterCon);


  /**
   * Write the end record into Accounting.
   * @param job The Job.
   * @param masterCon connection, might be {@code masterAccounting.con}
   * @return {@code true} if Ok {@code false} if an error occurred
   */
  boolean writeEnd (CtrlJob job, Connection masterCon);


  /**
   * Close the accouning object.
   */
  void close ();


  /**
   * Is Accounting ON?.
   * @return {@code true} if Accounting is ON
   */
  boolean isActive();


  /**
   * Return the current  pricipal accounting filename.
   * @return the current pricipal accounting filename.
   */
  String getCurrAccFilename();


  /**
   * String representation of the accounting object.
   * @return the string representation
   */
  @Override
  String toString();

/*--Members----------------------------------------*/
  /*--The Version ID ---**/
  static final String VERSION = "$Id: IAccounting.java 224452 2015-02-27 15:47:01Z jdoe $";

}
