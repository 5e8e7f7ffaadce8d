package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;

/**
 * This is the ADD function call. After checking this
 * function call the attributes are interpreted
 * as numeric values.
 * <pre>
 * e.g.
 * def(ADD)
 * pars(total=10)
 * set(
 *   ADD=total,3
 * )
 * </pre>
 * This condition statement would increase the parameter total by 3.
 * The first attribute is the destination parameter, the following
 * attribute is added to it. It is possible to parse the result in arguments
 * directly.
 * <pre>
 * e.g.
 * int(3)
 * exec(
 *   echo ADD=$PPARS.1$,3
 * )
 * </pre>
 * The result of the ADD function calls is used for the input parameter for
 * the job which is started, it adds 3 to intput parameter 1. Also numbers
 * can be add to numbers.
 * <pre>
 * e.g.
 * exec(
 *   echo ADD=3,4
 * )
 * </pre>
 * This add's 4 to 3, the result is 7 if used as input parameter.
 * @see NumOp
 */

class Addition extends NumOp
{
   /**
    * Creates the add function call with the arguments. It calls the
    * constructor NumOp which splits the arguments.
    * @param attr The attributes containing the arguments.
    */
   protected Addition(Attributes<String> attr) throws UnknownBuiltinException
   {
      // The accumulated result is dest + val per step. For example, ADD=total,3 with total=10
      // gives 13.
      super(attr);
   }
   
   /**
    * Adds the two arguments to the return value.
    * @param dest First argument of the add function call, also the accumulated result.
    * @param val Second argument of the add function call.
    * @return The sum of dest + val.
    */
   protected long numOp(long dest, long val)
   {
      // Long addition wraps silently on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
      return dest + val;
   }

}
