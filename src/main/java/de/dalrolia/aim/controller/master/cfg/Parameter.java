package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ParameterException;

/**
 * Overview of an parameter
 * Special methods:
 * * test (verify the value of a parameter)
 *
 */

public class Parameter {
	/**
	 * Only STRING, INT and BOOL are checked by test(); any other type value makes test() throw for
	 * every value.
	 */
	public static final int
		UNKNOWN = -1, 
		STRING 	= 0,
		INT 	= 1,
		BOOL	= 2;
	
	private int type = UNKNOWN;
	/**
	 * For STRING, min and max bound the string length; for INT they bound the value itself. BOOL
	 * ignores both, and the defaults leave the range open.
	 */
	private int min = Integer.MIN_VALUE;
	private int max = Integer.MAX_VALUE;
	
	/**
	 * constructor for a Parameter
	 * @param type 
	 * @param min minimum value of int is Integer.MIN_VALUE
	 * @param max maximum value of int is Integer.MAX_VALUE
	 */
	public Parameter(int type, int min, int max) {
		// this() must be the first statement, so type and max are set there and min is assigned
		// afterwards.
		this(type, max);
		this.min = min;
	}
	
	/**
	 * constructor for a Parameter
	 * @param type
	 * @param max
	 */
	public Parameter(int type, int max) {
		this.type = type;
		this.max = max;
	}
	
	/**
	 * constructor for a Parameter
	 * @param type
	 */
	public Parameter(int type) {
		this.type = type;
	}
	
	/**
	 * test value for boolean
	 * @param value
	 * @throws ParameterException
	 */
	public void test(boolean value) throws ParameterException {
		// Boxes the value so the Object overload does the check; a BOOL parameter accepts it, and
		// any other type throws.
		test(Boolean.valueOf(value));
	}
	
	/**
	 * test value for integer
	 * @param value
	 * @throws ParameterException
	 */
	public void test(int value) throws ParameterException {
		test(Integer.valueOf(value));
	}
	
	/**
	 * test a value if it is correct by type min and max
	 * @param value
	 * @throws ParameterException
	 */
	public void test(Object value) throws ParameterException {
		// The type is checked first, then max, then min. A null value fails every instanceof check
		// and is reported as the wrong type.
		switch (type) {
			case STRING:{
				if (!(value instanceof String)) {
					throw new ParameterException("value is not a string");
				}
				String v = (String)value;
				if (v.length() > max) {
					throw new ParameterException("string too long: "+v.length()+", max "+max);
				}
				if  (v.length() < min) {
					throw new ParameterException("string too short: "+v.length()+", min "+min);
				}
				break;
			}
			case INT: {
				if (!(value instanceof Integer)) {
					throw new ParameterException("value is not an int");
				}
				Integer i = (Integer)value;
				if (i.intValue()  > max) { 
					throw new ParameterException("int too big: "+i.intValue()+", max "+max);
				}
				if (i.intValue() < min) {
					throw new ParameterException("int too small: "+ i.intValue()+", min "+min);
				}
				break;
			}
			case BOOL: {
				if (!(value instanceof Boolean)) {
					throw new ParameterException("value is not an bool");
				}
				break;
			}
			default : throw new ParameterException("Unknown type: "+type);
		}
	}
	
}
