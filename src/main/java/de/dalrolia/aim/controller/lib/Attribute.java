package de.dalrolia.aim.controller.lib;

/**
 * A named value, written as NAME=VALUE. A bare word (no '=') is an attribute
 * whose name is the word and whose value is null.
 */
public class Attribute<T> extends Value<T>
{
  private String name;

  /**
   * parses one NAME=VALUE token: the name ends at the first '=', double quotes
   * in the value are removed; without '=' the whole token is the name.
   *
   * @param spec the token
   */
  @SuppressWarnings("unchecked")
  public Attribute(String spec)
  {
    int idx = spec.indexOf('=');
    if (idx < 0)
    {
      name = spec;
    }
    else
    {
      name = spec.substring(0, idx);
      updateValue((T) spec.substring(idx + 1).replace("\"", ""));
    }
  }

  public Attribute(String name, T value)
  {
    super(value);
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /** @return NAME=VALUE, or only the name if the value is null */
  @Override
  public String toString()
  {
    T value = get();
    return value == null ? name : name + '=' + value;
  }
}
