package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;

/**
 * This is the DIV function call. After checking this
 * function call the attributes are interpreted
 * as numeric values.
 * <pre>
 * e.g.
 * def(DIV)
 * pars(total=33)
 * set(
 *   DIV=total,10
 * )
 * </pre>
 * This condition statement would divide the parameter total by 10.
 * The first attribute is the destination parameter, the following
 * attributes divide it. It is possible to parse the result
 * in arguments, directly.
 * <pre>
 * e.g.
 * int(1,3)
 * exec(
 *   echo DIV=$PPARS.1$,$PPARS.2$
 * )
 * </pre>
 * The result of the DIV function calls is used for the input parameter for
 * the job which is started, it divide the input parameter 1 by the input
 * parameter 2 (1/3). Also numbers can be divided by numbers.
 * <pre>
 * e.g.
 * exec(
 *   echo DIV=10,3
 * )
 * </pre>
 * This divides 10 by 3, the result is 3 (10/3) if used as input parameter.
 * The integer division truncates the result.
 * @see NumOp
 */
class Div extends NumOp
{
   /**
    * Creates the DIV function call with the arguments. It calls the
    * constructor NumOp which splits the arguments.
    * @param attr The attributes containing the arguments like above described.
    */
   protected Div(Attributes<String> attr) throws UnknownBuiltinException
   {
      // The accumulated result is dest / val per step. For example, DIV=total,10 with total=33
      // gives 3.
      super(attr);
   }

   /**
    * Divides the dest argument by the val argument.
    * @param dest First argument of the DIV function call, also the accumulated result.
    * @param val Second argument of the DIV function call.
    * @return The result of dest/val.
    */
   protected long numOp(long dest, long val)
   {
      // Long division truncates toward zero: 10/3 is 3 and -10/3 is -3. A zero val throws
      // ArithmeticException.
      return dest / val;
   }

}
