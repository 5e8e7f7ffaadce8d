/*
 * Contract for schedulable items: id, name, current step, next run time, priority, hidden and
 * grouped flags, and slave handlers, which may fail on configuration errors.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.util.List;

/**
 * Interface for executable instances.
 */
public interface IExecutable extends IId
{
   String getName();
   String getCurrentStepName();
   long getNextExecTime();
   List<SlaveHandler> getSlaves() throws CfgException;
   /** Returns job priority. */
   int getPrio();
   boolean isHidden();
   boolean isGrouped();
}
