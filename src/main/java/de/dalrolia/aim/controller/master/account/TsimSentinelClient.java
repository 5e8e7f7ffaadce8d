/*
 * Sends tracking messages to a Sentinel through a single TrkApiUA connection built from
 * TextTrkApiPar. The constructor maps trace categories to tracked object names, opens the
 * connection with the overflow file, local address, product name and optional trace, and then
 * marks the client active. Callers get events and links from the factory methods and hand them
 * back to sendMessage, which casts them to the library message types. stop ends the connection and
 * clears the active flag, and getTrackedObject always throws SentinelRouterException.
 */
package de.dalrolia.aim.controller.master.account;

import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;
import com.dalrolia.trkapiua.TrkMessageUALink;

import de.dalrolia.aim.controller.master.cfg.TextTrkApiPar;
import de.dalrolia.common.sentinelrouter.api.ISentinelClient;
import de.dalrolia.common.sentinelrouter.api.ITrkMessageUAEvent;
import de.dalrolia.common.sentinelrouter.api.ITrkMessageUALink;
import de.dalrolia.common.sentinelrouter.api.SentinelRouterException;
import de.dalrolia.lib.util.ActisFile;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** TSIM/Trackedapi Implementation of SentinelClient interface */
public class TsimSentinelClient implements ISentinelClient
{

   private static Log log = LogFactory.getLog("master.account.TSIMSentinelClient");

   private TextTrkApiPar trkApiPar = null;
   private boolean trkApiActive = false;

   private TrkApiUA trkApiUa = null;

   /**
    * Maps a trace category to a tracked object name; it is filled once in the constructor with
    * Workflow, plus Ediobject when that name is configured.
    */
   private Map<String, String> categoryToTrackedObject;

   /**
    * Creates new trkApi message event.
    */
   public ITrkMessageUAEvent createNewTrkMessageEvent(String traceCategory)
   {
      // A category that was never registered yields a null tracked object name, which is passed to
      // the event unchanged.
      String trackedObjectName = categoryToTrackedObject.get(traceCategory);
      return new TsimTrkMessageUAEvent(trkApiUa, trackedObjectName, "1.0");
   }

   /**
    * Send formated API message to Tracked Sentinel
    */
   public int sendMessage(ITrkMessageUAEvent event)
   {
      // The cast holds for events from createNewTrkMessageEvent, whose class extends
      // TrkMessageUAEvent; an event of any other ITrkMessageUAEvent class throws
      // ClassCastException here.
      return trkApiUa.sendMessage((TrkMessageUAEvent) event);
   }

   public ITrkMessageUALink createNewTrkMessageLink(String parentToName, String parentCycleID, String childToName, String childCycleID)
   {
      return new TsimTrkMessageUALink(trkApiUa, parentToName, parentCycleID, childToName, childCycleID);

   }

   public int sendMessage(ITrkMessageUALink cycleLink)
   {
      // Works only with links from createNewTrkMessageLink, which extend TrkMessageUALink.
      return trkApiUa.sendMessage((TrkMessageUALink) cycleLink);

   }

   public TsimSentinelClient(TextTrkApiPar trkApiParameter)
   {
      categoryToTrackedObject = new Hashtable<String, String>();

      trkApiPar = trkApiParameter;
      String boToName = trkApiParameter.getEoTrackedObj();
      String wfToName = trkApiParameter.getWfTrackedObj();

      // A null or empty business object name leaves the Ediobject category unmapped, so events for
      // it get a null tracked object.
      if (boToName != null && boToName.length() > 0)
      {
         categoryToTrackedObject.put("Ediobject", boToName);
      }
      // Added without a check, so a null workflow name makes Hashtable.put throw
      // NullPointerException and the constructor fails before connecting.
      categoryToTrackedObject.put("Workflow", wfToName); // workflow must be
      // known

      trkApiUa = getSentinelConn(log, trkApiPar);
      // Set even when the overflow file could not be configured, because getSentinelConn only logs
      // that failure.
      trkApiActive = true;
   }

   private static TrkApiUA getSentinelConn(Log log, TextTrkApiPar param)
   {
      TrkApiUA trkApiUa = null;

      if (log.isTraceEnabled())
      {
         // Trace level logs the full parameter object; debug level logs only the start marker.
         log.trace("getSentinelConn start: " + param);
      }
      else if (log.isDebugEnabled())
      {
         log.debug("getSentinelConn start: ");
      }

      String overFlowFilename = new ActisFile(param.getTrkOvfFilename()).toString();

      trkApiUa = new TrkApiUA(param.getTrkIpAddr(), param.getTrkIpPort());
      // A non-zero return code is logged but setup continues and the connection is still returned.
      int rc = trkApiUa.setOverflowFile(overFlowFilename, param.getTrkOvfFileSize());
      if (rc != 0)
      {
         log.error("Cannot set Tracked API overflow file. RC: " + rc);
      }

      trkApiUa.setLocalAddr(param.getTrkLocalAddr());
      trkApiUa.setProductName(param.getTrkProductName());

      // Library-side tracing is switched on only for a positive trace level; zero or negative
      // leaves it off.
      if (param.getTrkTrace() > 0)
      {
         trkApiUa.setUATrace(param.getTrkTrace(), new ActisFile(param.getTrkTrcFilename()).toString());
      }

      log.debug("getSentinelConn end: ");

      return trkApiUa;
   }

   /**
    * Returns whether Tracked is active or not
    */
   public boolean isActive()
   {
      return trkApiActive;
   }

   /**
    * Stops the TrkApiUa
    */
   public void stop()
   {
      trkApiUa.stopUA();
      // The trkApiUa reference is kept after stopping, so toString still shows it while isActive
      // reports false.
      trkApiActive = false;
   }

   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      buf.append("TsimSentinelClient: trkApiPar: ");
      buf.append(trkApiPar);
      buf.append("\n");
      buf.append("trkApiActive: ");
      buf.append(trkApiActive);
      buf.append(", trkApiUa:");
      buf.append(trkApiUa);
      return buf.toString();
   }

   public String getTrackedObject(ITrkMessageUAEvent event) throws SentinelRouterException
   {
      throw new SentinelRouterException("Method getTrackedObject is not implemented for TsimSentinelClient.");
   }

}
