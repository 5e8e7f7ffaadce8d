/*
 * Builtin that parses a workflow-result call. The first attribute becomes the ids, and then the
 * leading FILE, TEXT, ANSWER and CLOSE attributes are consumed in order. exec hands these values
 * to the handler, and getRealFc rebuilds the call text from them.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.util.Iterator;

class WorkflowResult extends Builtin {
  private String ids=null;
  public boolean close=false;
  /**
   * -1 means no ANSWER was given: exec sends 0 instead, and getRealFc leaves the answer out.
   */
  public int answer=-1;
  public Attributes<String> attr=new Attributes<String>(Attributes.Type.POS);

  @SuppressWarnings("boxing")
  protected WorkflowResult(Attributes<String> attr) {
    if(log.isDebugEnabled()) {
      log.debug("start: "+attr);
    }
    if(attr.size()>0) {
      ids=attr.elementAt(0).get();
      attr.remove(0);
    }
    String uName;
    Attribute<String> next;
    boolean end=false;
    // Consumes attributes from the front of the caller's list and stops at the first unrecognised
    // name. That attribute and all later ones stay in the caller's list. Names are compared
    // case-insensitively.
    while(!end&&attr.size()>0) {
      next=attr.elementAt(0);
      uName=next.getName().toUpperCase();
      if(uName.equals("FILE")||uName.equals("TEXT")) {
        this.attr.put(next);
        attr.remove(0);
      } else if(uName.equals("ANSWER")) {
        // A non-numeric value makes parseInt throw NumberFormatException out of the constructor.
        answer=Integer.parseInt(next.get());
        attr.remove(0);
      } else if(uName.equals("CLOSE")) {
        // Only "Y", in either case, sets close; any other value clears it.
        close=next.get().toUpperCase().equals("Y");
        attr.remove(0);
      } else {
        end=true;
      }
    }
    if(log.isDebugEnabled()) {
      log.debug("end:");
    }
  }

  @Override
  public boolean exec(CtrlBuiltin handler) throws InterruptedException, CfgException {
    return handler.workflowResult(ids,close,answer==-1?0:answer,attr);
  }

  @Override
  public String getRealFc() {
    StringBuilder ret=new StringBuilder("(WORKFLOW_RESULT=");
    ret.append(ids);
    ret.append(") (close="+(close?"y)":"n)"));
    if(answer!=-1) {
      ret.append(" (answer="+answer+")");
    }
    Attribute<String> attr;
    for (Iterator<Attribute<String>> it=this.attr.get().iterator(); it.hasNext();) {
      ret.append(" (");
      attr=it.next();
      ret.append(attr.getName());
      ret.append('=');
      ret.append(attr.get());
      ret.append(')');
    }
    return ret.toString();
  }
}
