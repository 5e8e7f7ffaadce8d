package de.dalrolia.aim.controller.lib;

/**
 * A mutable holder of one value. It is the value type of the variable and
 * constant tables and the base of {@link Attribute} and {@link Variable}.
 */
public class Value<T>
{
  private T value;

  public Value()
  {
  }

  public Value(T value)
  {
    this.value = value;
  }

  /** @return the value, may be null */
  public T get()
  {
    return value;
  }

  /** replaces the value */
  public void updateValue(T value)
  {
    this.value = value;
  }

  @Override
  public String toString()
  {
    return String.valueOf(get());
  }
}
