// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon.notify): one lock daemon event.
package de.dalrolia.lockDaemon.notify;

import java.util.EventObject;

/**
 * An event of a LockDaemon; the source is the daemon.
 */
public class LockDaemonEventObject extends EventObject
{
  private static final long serialVersionUID = 1L;

  private final EventType type;

  public LockDaemonEventObject(Object source, EventType type)
  {
    super(source);
    this.type = type;
  }

  public EventType getType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    return "LockDaemonEvent " + type;
  }
}
