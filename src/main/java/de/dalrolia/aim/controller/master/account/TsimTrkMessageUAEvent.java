/*
 * Adapts the library's TrkMessageUAEvent to the router's ITrkMessageUAEvent, so TsimSentinelClient
 * can cast its events back to the library type when sending.
 */
package de.dalrolia.aim.controller.master.account;

import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;

import de.dalrolia.common.sentinelrouter.api.ITrkMessageUAEvent;

/** TSIM/Trackedapi Implementation of ITrkMessageUAEvent */
public class TsimTrkMessageUAEvent extends TrkMessageUAEvent implements ITrkMessageUAEvent
{

   public TsimTrkMessageUAEvent(TrkApiUA trkApiUa, String trackedObj, String vers)
   {
      super(trkApiUa,trackedObj,vers);
         
   }

}
