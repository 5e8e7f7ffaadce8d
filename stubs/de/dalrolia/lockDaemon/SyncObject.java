// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon): the key of a lock.
package de.dalrolia.lockDaemon;

/**
 * Key of a lock. Locks are identified by the value of the key (equals/hashCode of the subclass).
 * A key has a capacity (1 = mutex, N = N slots) and says whether locking it waits for a free slot.
 */
public abstract class SyncObject
{
  private final boolean block;
  private final int max;

  protected SyncObject(boolean block, int max)
  {
    this.block = block;
    this.max = max;
  }

  /** @return readable name of the key, used in status and lock dumps */
  public abstract String getName();

  boolean isBlocking()
  {
    return block;
  }

  int getMax()
  {
    return max;
  }
}
