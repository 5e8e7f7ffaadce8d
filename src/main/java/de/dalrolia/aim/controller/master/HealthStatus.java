package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.log.Logbook;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the current health status of the dispatcher.
 *
 */
public class HealthStatus
{

   private static Log log = LogFactory.getLog("master.HealthStatus");

   /**
    * Times are epoch milliseconds, with -1 meaning not set.
    */
   private boolean processingSuspended = false;
   private long processingSuspendedSince = -1;
   private long lastErrorReportedTime = -1;
   private long processingEnabledTime = -1;
   private CtrlDispAppl dispatcher = null;

   /**
    * Signals that something went wrong and suspends processing.
    */
   public void signalRecoverableRuntimeException(RecoverableRuntimeException ex)
   {
      processingSuspended = true;
      log.debug("HealthStatus:signalRecoverableRuntimeException.", ex);
      Logbook.getLogbook().warning("HealthStatus: Suspend processing due to recoverable system error: " + ex + " - " + ex.getCause());
      lastErrorReportedTime = System.currentTimeMillis();
      // Only the first error of a suspension sets its start time; later errors just move
      // lastErrorReportedTime forward and so delay the resume.
      if (processingSuspendedSince == -1)
      {
         processingSuspendedSince = lastErrorReportedTime;
         // A pending back-to-normal check is cancelled, so it restarts after the next resume.
         processingEnabledTime = -1;
      }
   }

   private String convertTime(long time)
   {
      Date date = new Date(time);
      Format format = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
      return format.format(date);
   }

   /**
    * Is processing proceeding?
    *
    * @param tryToRecover If processing is suspended, verify if the locks are back and enable
    * processing again if this is the case
    * @return true if processing is good.
    */
   public boolean proceed(boolean tryToRecover)
   {
      log.debug("HealthStatus:proceed[processingSuspended=" + processingSuspended + "]");
      if (processingSuspended())
      {
         // Get lock-daemon status information for logging to help diagnosing
         // the problem.
         log.debug("HealthStatus:proceed[Number of locks=" + dispatcher.getLockDaemon().getLocks() + "]");
         log.debug("HealthStatus:proceed[LockDaemonStatus=" + dispatcher.getLockDaemon().getStatus() + "]");
         log.debug("HealthStatus:proceed[Database unavailable since=" + convertTime(processingSuspendedSince) + "]");
         log.debug("HealthStatus:proceed[LockStacks=" + dispatcher.getLockDaemon().getLockStacks() + "]");
         log.debug("HealthStatus:proceed[ManagerStatus=" + dispatcher.getStatus(true) + "]");

         if (tryToRecover)
         {
            // Resume only after more than 30 s without a new error and when the lock daemon runs
            // or holds no locks; e.g. last error at 10000 ms allows a resume from 40001 ms on.
            if ((System.currentTimeMillis() - lastErrorReportedTime > 30000) &&
               (dispatcher.getLockDaemon().isRunning() || dispatcher.getLockDaemon().getLocks() == 0))
            {
               log.debug("HealthStatus:proceed - resume processing.");
               Logbook.getLogbook().warning("HealthStatus: Try to resume processing.");
               processingSuspended = false;
               processingSuspendedSince = -1;
               lastErrorReportedTime = -1;
               // Starts the 30 s window after which the else branch reports processing as back to
               // normal.
               processingEnabledTime = System.currentTimeMillis();
            }
            // If processing is suspended and 30 seconds have passed since the last error
            else if (System.currentTimeMillis() - lastErrorReportedTime > 30000)
            {
               log.debug("HealthStatus:proceed - waiting to resume processing [Number of locks=" + dispatcher.getLockDaemon().getLocks() + ", LockDaemonStatus=" + dispatcher.getLockDaemon().getStatus() + "]");
               Logbook.getLogbook().warning("HealthStatus: Waiting to resume processing [Number of locks=" + dispatcher.getLockDaemon().getLocks() + ", LockDaemonStatus=" + dispatcher.getLockDaemon().getStatus() + "]");
            }
         }
      }
      else
      {
         // Processing is currently enabled.
         // But check if this condition has been true for 30 seconds.
         // In this case, reset the processing bad condition.
         if (processingEnabledTime > -1)
         {
            long timePassedSinceLastRetry = System.currentTimeMillis() - processingEnabledTime;
            // If no failure after 30 seconds, revert back to normal.
            if (timePassedSinceLastRetry > 30000)
            {
               log.debug("HealthStatus:proceed - No errors for " + timePassedSinceLastRetry + " ms. Processing is back to normal.");
               Logbook.getLogbook().warning("HealthStatus: No errors for " + timePassedSinceLastRetry + " ms. Processing is back to normal.");
               // Clearing the time stops further back-to-normal messages until the next resume.
               processingEnabledTime = -1;
            }
         }
      }

      // Reflects a resume made earlier in this same call.
      return (!this.processingSuspended());
   }

   private boolean processingSuspended()
   {
      return processingSuspended;
   }

   public HealthStatus(CtrlDispAppl dispatcher)
   {
      // Must not be null: proceed dereferences it whenever processing is suspended.
      this.dispatcher = dispatcher;
   }
}
