/*
 * Holder for master-wide state shared by callers: the lock daemon it is built with and the current
 * time-window, job-selection and Ediboss parameter records. It also exposes static process facts,
 * the JVM user and local host name, and fixed text labels. The records start null and each getter
 * returns whatever was last set, with no synchronization between setters and getters.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.lockDaemon.LockDaemon;

import java.net.InetAddress;

/** Global data and functions for the master/monitor. */
public class Globals
{
   public LockDaemon ld=null;
   /**
    * Nothing in this class assigns it, so isClassic reports true.
    */
   private boolean classic=true;
   public boolean startTimeEvents=true;
   private static final int LOGPROT_VERSION=3805;
   private static final String TXT_EDIMAN="EDIMAN";
   private static final String TXT_SLVSRV="SLVSRV";
   /**
    * Read once from the JVM user.name property when the class loads.
    */
   private static final String masterUser=
      System.getProperty("user.name");
   private static String localHostname=null;

   /**
    * The host name is resolved once at class load; any lookup failure stores a placeholder, so the
    * getter does not return null.
    */
   static
   {
      try
      {
         localHostname=InetAddress.getLocalHost().getHostName();
      }
      catch (Exception nowWhat)
      {
         localHostname="localhost?";
      }
   }

   // Current parameter file records.
   private CfgTimeWindow timeWindow=null;
   private CfgJSelect jselect=null;
   /**
    * Stays null until setParEdiboss is called.
    */
   private Ediboss parEdiboss;

   /** Create globals for the given lock daemon. */
   public Globals(LockDaemon ld)
   {
      this.ld=ld;
   }

   public void setTimeWindow(CfgTimeWindow timeWindow)
   {
      this.timeWindow=timeWindow;
   }

   public CfgTimeWindow getTimeWindow()
   {
      return timeWindow;
   }

   public void setJSelect(CfgJSelect jselect)
   {
      this.jselect=jselect;
   }

   public CfgJSelect getJSelect()
   {
      return jselect;
   }

   public LockDaemon getLockDaemon()
   {
      return ld;
   }

   public boolean isClassic()
   {
      return classic;
   }

   public static int getLogProtVersion()
   {
      return LOGPROT_VERSION;
   }

   public Ediboss getParEdiboss()
   {
      return parEdiboss;
   }

   public void setParEdiboss(Ediboss parEdiboss)
   {
      this.parEdiboss=parEdiboss;
   }

   public static String getMasterUser()
   {
      return masterUser;
   }

   public static String getLocalHostname()
   {
      return localHostname;
   }

   public static String getTxtEdiman()
   {
      return TXT_EDIMAN;
   }

   public static String getTxtSlave()
   {
      return TXT_SLVSRV;
   }
}
