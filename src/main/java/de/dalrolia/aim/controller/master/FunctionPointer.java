package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Value;

/**
 * Function-pointer extends the framework-value class.
 * Therefore it can be inserted to tables like does the job-list-table
 * and is therefore controlled from the frame-work.
 */
abstract class FunctionPointer extends Value<String>
{
   public abstract String get();
   /**
    * Values are computed only; writing one through the framework throws IllegalArgumentException.
    */
   public void update(String value)
   {
      throw new IllegalArgumentException("unsupported");
   }

}
