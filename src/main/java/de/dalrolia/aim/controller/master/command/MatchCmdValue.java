package de.dalrolia.aim.controller.master.command;

/**
 * Describes the content of one value for a command argument within a MatchCommand.
 */
public class MatchCmdValue <Type> {
   /** If the NOT character is a prefix, the values shall be excluded */
   public static final char NOT_CHAR= '!';
   
   private Type minValue;
   private Type maxValue;
   /** Indicator, if object data shall be selected or excluded */
   private boolean doSelect = true;

   /**
    * Construct the class with an  single value, which shall be selected or excluded. 
    * 
    * @param value    - The value, which shall be  selected/excluded
    * @param doSelect - <i>true</i> if the value shall be selected, <i>false</i> for excluding
    */
   public MatchCmdValue(Type value, boolean doSelect) {
      this(value, value, doSelect);
   }
   
   /**
    * Construct the class with an value range, which shall be selected or excluded.
    * The value range includes the <i>min</i> and <i>max</i> value.
    * 
    * @param minValue - The minimum value, which shall be selected
    * @param maxValue - The maximum value, which shall be selected
    * @param doSelect - <i>true</i> if the value range shall be selected, <i>false</i> for excluding
    */
   public MatchCmdValue(Type minValue, Type maxValue, boolean doSelect) {
      // A null minimum turns the range into a single value equal to the maximum.
      if (minValue == null) {
         this.minValue = maxValue;
      } else {
         this.minValue = minValue;
      }
      // This is a reference comparison. The single-value constructor passes the same object twice,
      // so maxValue stays null. Equal but distinct objects keep maxValue set, and hasMinMax still
      // treats them as a single value.
      if (this.minValue != maxValue) {
         this.maxValue = maxValue;
      }
      this.doSelect   = doSelect;
   }
   
   /**
    * Get the value if only one value exists.
    */
   public Type getValue()    { return minValue; }
   public Type getMinValue() { return minValue; }
   public Type getMaxValue() { return maxValue; }

   /**
    * Is the value to be included?
    */
   public boolean isInclude()   { return  doSelect; }
   
   public boolean isExclude() { return !doSelect; }

   /**
    * True only for a real range. For example, 5-9 gives true, while 5 alone or 5-5 gives false.
    */
   public boolean hasMinMax() {
      if (minValue != null && 
          maxValue != null && 
          minValue.equals(maxValue) == false) {
         return true;
      }
      
      return false;
   }
   
   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();
      
      // Produces "!5-9" for an excluded range and "7" for an included single value.
      buf.append((doSelect)?"":"!");
      if (hasMinMax()) {
         buf.append(minValue); buf.append('-'); buf.append(maxValue);
      } else {
         buf.append(minValue);
      }
      return buf.toString();
   }
   
   /**
    * Decided by minValue alone. Only Integer and Long count as numeric.
    */
   public boolean isNumeric() {
      if (minValue instanceof Integer ||
          minValue instanceof Long      ) {
         return true;
      }
      
      return false;
   }
}
