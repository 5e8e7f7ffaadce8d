/*
 * Adapts the library's TrkMessageUALink to ITrkMessageUALink and remembers the child tracked
 * object name given at construction.
 */
package de.dalrolia.aim.controller.master.account;

import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUALink;

import de.dalrolia.common.sentinelrouter.api.ITrkMessageUALink;

/** TSIM/Trackedapi Implementation of ITrkMessageUALink */
public class TsimTrkMessageUALink extends TrkMessageUALink implements ITrkMessageUALink
{
   private String childToName;

   public TsimTrkMessageUALink(TrkApiUA trkApiUa, String parentToName, String parentCycleId, String childToName, String childCycleId)
   {
      super(trkApiUa,parentToName,parentCycleId,childToName,childCycleId);
      this.childToName = childToName;
      
   }
   /**
    * Reuses the stored child name, so only the parent name, parent cycle id and child cycle id can
    * change after construction.
    */
   public void setAttribute(String parentToName, String parentCycleId, String childCycleId)
   {
      super.setAttribute(parentToName,parentCycleId,childToName,childCycleId);
    }
   

}
