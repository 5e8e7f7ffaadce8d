package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for result builtins called with 
 * the CTRL_JOB= builtin. A built in function call is
 * indentified by the name and the equal sign, e.g. ADD=. No
 * whitespaces are allowed between the name and the equal sign.
 * @see CtrlJob
 */
abstract class CtrlJobBuiltin
{
   protected final static Log LOG = LogFactory.getLog("master.builtin.CtrlJobBuiltin");

   /** enumartion for types of built-in functions */
   private enum Builtins
   {
      BIC_ASSIGN,
      ADDITION,
      SUBTRACTION,
      MULTIPLICATION,
      DIVISION,
      MODULO,
      IF_EQ,
      IF_NE,
      IF_LT,
      IF_LE,
      IF_GT,
      IF_GE
   }

   /** maps a builtin name to its type, null if not known */
   private static Hashtable<String, Builtins> ident = new Hashtable<String, Builtins>();
   static
   {
      ident.put("ASSIGN", Builtins.BIC_ASSIGN);
      ident.put("ADD", Builtins.ADDITION);
      ident.put("SUB", Builtins.SUBTRACTION);
      ident.put("MUL", Builtins.MULTIPLICATION);
      ident.put("DIV", Builtins.DIVISION);
      ident.put("MOD", Builtins.MODULO);
      ident.put("IF_EQ", Builtins.IF_EQ);
      ident.put("IF_NE", Builtins.IF_NE);
      ident.put("IF_LT", Builtins.IF_LT);
      ident.put("IF_LE", Builtins.IF_LE);
      ident.put("IF_GT", Builtins.IF_GT);
      ident.put("IF_GE", Builtins.IF_GE);
   }

   /**
    * Identifies the builtin by the attribute name, unlike Builtin.create, which uses the first
    * attribute's value.
    */
   static protected CtrlJobBuiltin create(Attributes<String> attr) throws UnknownBuiltinException, RedirectException
   {

      Attribute<String> a = attr.elementAt(0);
      String name = a.getName();
      
      Builtins builtin = null;
      if (name != null) builtin = ident.get(name);
      
      if (builtin == null)
      {
         // An unknown name containing '>' is reported as a redirection rather than an unknown
         // builtin, and CtrlJob ends parsing on it.
         if (name != null && name.contains(">"))
         {
            throw new RedirectException(name);
         }
         throw new UnknownBuiltinException(name);
      }

      switch (builtin)
      {
      // These constructors receive attr with the naming attribute still at index 0.
      case ADDITION:
         return new Addition(attr);
      case SUBTRACTION:
         return new Sub(attr);
      case MULTIPLICATION:
         return new Mul(attr);
      case DIVISION:
         return new Div(attr);
      case MODULO:
         return new Modulo(attr);
      case BIC_ASSIGN:
         // ASSIGN's arguments are the value of the naming attribute itself. ASSIGN=A,B passes
         // "A,B".
         attr.remove(0);
         return new Assign(a.get());
      case IF_EQ:
         return new IfEq(attr);
      case IF_NE:
         return new IfNe(attr);
      case IF_LT:
         return new IfLt(attr);
      case IF_LE:
         return new IfLe(attr);
      case IF_GT:
         return new IfGt(attr);
      case IF_GE:
         return new IfGe(attr);
      // Reached only for a name mapped in ident without a case here.
      default:
         throw new UnknownBuiltinException(name + " not implemented CtrlJobBuiltin");
      }
   }

   // several builtins with a fixed attributes return it here
   abstract public String getRealFc();
   abstract public boolean exec(long jobId, CtrlBuiltin handler) throws Exception;
}
