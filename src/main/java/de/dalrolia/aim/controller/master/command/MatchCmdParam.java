package de.dalrolia.aim.controller.master.command;

import java.util.ArrayList;

/**
 * Contains values for one match command parameter.<br/>
 * The number of included and excluded values is counted.
 *
 */
public class MatchCmdParam extends ArrayList<MatchCmdValue> {
   /**
    * Only add and the two remove methods keep the counters in step with the list. Other ArrayList
    * mutators leave them unchanged.
    */
   private String name;
   private int    noOfInclude=0;
   private int    noOfExclude=0;
   
   /**
    * Construct a class containing match parameters.
    * 
    * @param name the parameter name.
    */
   public MatchCmdParam(String name) {
      this.name = name;
   }
   
   @Override
   public boolean add(MatchCmdValue val) {
      if (val.isInclude()) {
         noOfInclude++;
      } else {
         noOfExclude++;
      }
      return super.add(val);
   }
   /**
    * Remove a value of the match command parameter from the list.
    * @param index
    */
   @Override
   public MatchCmdValue remove(int index) {
      // The element is read before removal to pick the counter to adjust. An invalid index throws
      // here, before any counter changes.
      if (get(index).isInclude()) {
         noOfInclude--;
      } else {
         noOfExclude--;
      }
      return super.remove(index);
   }
   /**
    * Remove a value of the match command parameter from the list.
    * @param val
    */
   public boolean remove(MatchCmdValue val) {
      // Removes the first equal element, and adjusts the counter by the include flag of the
      // argument.
      if (contains(val)) {
         super.remove(val);
         if (val.isInclude()) {
            noOfInclude--;
         } else {
            noOfExclude--;
         }
         return true;
      }
      return false;
   }

   public String getName() {
      return name;
   }

   public boolean hasValues() {
      return (super.size()>0);
   }
   
   @Override
   public String toString() {
      return "MatchCmdParam: "+name+", "+super.toString();
   }
}
