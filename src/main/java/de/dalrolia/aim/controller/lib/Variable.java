package de.dalrolia.aim.controller.lib;

import java.io.IOException;

/**
 * A value that can be persisted to a destination of type D. It remembers
 * whether it was saved and whether it was changed since; {@link #save(Object)}
 * inserts a new variable, updates a changed one and leaves an unchanged one
 * alone. Subclasses implement {@link #insert(Object)} and
 * {@link #update(Object)} for their destination.
 */
public class Variable<T, D> extends Value<T> implements Cloneable
{
  /** true when the variable exists at the destination */
  private boolean saved;
  /** true when the value changed since the last save */
  private boolean dirty;

  /** a new, unsaved variable */
  public Variable(T value)
  {
    this(value, false);
  }

  /**
   * @param value the value
   * @param saved true if it was just loaded from the destination
   */
  public Variable(T value, boolean saved)
  {
    super(value);
    this.saved = saved;
  }

  /** copy */
  protected Variable(Variable<T, D> other)
  {
    super(other.get());
    this.saved = other.saved;
    this.dirty = other.dirty;
  }

  @Override
  public Variable<T, D> clone()
  {
    return new Variable<T, D>(this);
  }

  /**
   * @return a copy of the same class and state, for the rollback copy of a job
   *         (clone() of a subclass may return a class that cannot save)
   */
  @SuppressWarnings("unchecked")
  Variable<T, D> copy()
  {
    try
    {
      return (Variable<T, D>) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public T getValue()
  {
    return get();
  }

  @Override
  public void updateValue(T value)
  {
    super.updateValue(value);
    dirty = true;
  }

  /**
   * writes the variable to the destination if it is new or changed
   *
   * @param dest the destination
   * @throws IOException if it cannot be written
   */
  public void save(D dest) throws IOException
  {
    if (!saved)
    {
      if (insert(dest))
      {
        saved = true;
        dirty = false;
      }
    }
    else if (dirty)
    {
      if (update(dest))
        dirty = false;
    }
  }

  /**
   * updates the variable at the destination; a plain variable has no
   * destination of its own
   *
   * @return true if it was written
   */
  protected boolean update(D dest) throws IOException
  {
    return false;
  }

  /**
   * inserts the variable at the destination; a plain variable has no
   * destination of its own
   *
   * @return true if it was written
   */
  protected boolean insert(D dest) throws IOException
  {
    return false;
  }
}
