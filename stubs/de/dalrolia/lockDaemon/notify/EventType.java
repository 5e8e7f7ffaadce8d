// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon.notify): kinds of lock daemon events.
package de.dalrolia.lockDaemon.notify;

/**
 * Kinds of events a LockDaemon sends to its listeners.
 */
public enum EventType
{
  /** the database behind the locks is not reachable */
  DATABASE_DOWN
}
