// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon.notify): receiver of lock daemon events.
package de.dalrolia.lockDaemon.notify;

import java.util.EventListener;

/**
 * Receives the events of a LockDaemon.
 */
public interface LockDaemonEventListener extends EventListener
{
  void handleEvent(LockDaemonEventObject event);
}
