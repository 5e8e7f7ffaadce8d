package de.dalrolia.aim.controller.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of {@link Attribute}s that is also a map from the name to
 * the (first) attribute of that name.
 * <p>
 * Parsing: the text is split into words at blanks; double quotes group blanks
 * into a word and are removed. A word NAME=VALUE (the name ends at the first
 * '=' outside quotes) gives an attribute with that name and value, a word
 * without '=' gives an attribute whose name is the word and whose value is
 * null. Types:
 * <ul>
 * <li>POS (also the default): positional, order and repeated names are kept</li>
 * <li>PAR: parameter list, a repeated name replaces the value at its place</li>
 * <li>LST: a command line, every word (with any '=') is one attribute named
 * by the word, value null; so {@link #get(int)} gives the command line again</li>
 * </ul>
 * Rendering ({@link #get(int, char)}, {@link #toString()}): NAME=VALUE, or the
 * name alone when the value is null, without quotes.
 */
public class Attributes<T> extends Hashtable<String, Attribute<T>>
{
  private static final long serialVersionUID = 1L;

  /** kind of list */
  public enum Type
  {
    POS, PAR, LST
  }

  private final Type type;
  private final List<Attribute<T>> list = new ArrayList<Attribute<T>>();

  public Attributes()
  {
    this(Type.POS);
  }

  public Attributes(Type type)
  {
    this.type = type;
  }

  public Attributes(String spec)
  {
    this(spec, Type.POS, false);
  }

  public Attributes(String spec, Type type)
  {
    this(spec, type, false);
  }

  /**
   * @param spec the text to parse, may be null
   * @param type the kind of list
   * @param keepEmpty true: an empty quoted word ("") is kept as an empty word
   */
  @SuppressWarnings("unchecked")
  public Attributes(String spec, Type type, boolean keepEmpty)
  {
    this(type);
    if (spec == null)
      return;
    StringBuilder word = new StringBuilder();
    boolean inWord = false;
    boolean quote = false;
    int eq = -1;
    for (int x = 0; x <= spec.length(); x++)
    {
      char c = x < spec.length() ? spec.charAt(x) : ' ';
      if (c == '"')
      {
        quote = !quote;
        inWord = true;
      }
      else if (!quote && Character.isWhitespace(c))
      {
        if (inWord && (word.length() > 0 || keepEmpty))
        {
          if (type == Type.LST || eq < 0)
            put(new Attribute<T>(word.toString(), null));
          else
            put(new Attribute<T>(word.substring(0, eq), (T) word.substring(eq + 1)));
        }
        word.setLength(0);
        inWord = false;
        eq = -1;
      }
      else
      {
        if (c == '=' && !quote && eq < 0)
          eq = word.length();
        word.append(c);
        inWord = true;
      }
    }
  }

  /** copy, with copies of the attributes */
  public Attributes(Attributes<T> other)
  {
    this(other.type);
    for (Attribute<T> a : other.get())
      put(new Attribute<T>(a.getName(), a.get()));
  }

  /**
   * @param name attribute name
   * @return the value of the first attribute of this name, or null
   */
  public synchronized T get(String name)
  {
    Attribute<T> a = super.get(name);
    return a == null ? null : a.get();
  }

  /** @return the live, ordered list of attributes */
  public List<Attribute<T>> get()
  {
    return list;
  }

  /**
   * @param n number of attributes, &lt;= 0: all
   * @return the first n attributes as "N=V N=V"
   */
  public String get(int n)
  {
    return get(n, ' ');
  }

  /**
   * @param n number of attributes, &lt;= 0: all
   * @param sep separator between the attributes
   * @return the first n attributes, rendered as NAME=VALUE and joined with sep
   */
  public synchronized String get(int n, char sep)
  {
    int count = (n <= 0 || n > list.size()) ? list.size() : n;
    StringBuilder buf = new StringBuilder();
    for (int x = 0; x < count; x++)
    {
      if (x > 0)
        buf.append(sep);
      buf.append(list.get(x).toString());
    }
    return buf.toString();
  }

  /** @return the attribute at the position */
  public synchronized Attribute<T> elementAt(int index)
  {
    return list.get(index);
  }

  /** inserts an attribute at the position */
  public synchronized void insert(int index, Attribute<T> a)
  {
    list.add(index, a);
    rebuild();
  }

  /**
   * removes the attribute at the position
   *
   * @return the removed attribute, null if there is none
   */
  public synchronized Attribute<T> remove(int index)
  {
    if (index < 0 || index >= list.size())
      return null;
    Attribute<T> a = list.remove(index);
    rebuild();
    return a;
  }

  /** appends an attribute; in a PAR list an attribute of the same name is replaced */
  public synchronized void put(Attribute<T> a)
  {
    String name = a.getName();
    if (type == Type.PAR && name != null)
    {
      for (int x = 0; x < list.size(); x++)
      {
        if (name.equals(list.get(x).getName()))
        {
          list.set(x, a);
          rebuild();
          return;
        }
      }
    }
    list.add(a);
    if (name != null && !super.containsKey(name))
      super.put(name, a);
  }

  /** @return iterator over the attributes from the position on */
  public synchronized Iterator<Attribute<T>> iterator(int from)
  {
    return list.subList(Math.min(Math.max(from, 0), list.size()), list.size()).iterator();
  }

  @Override
  public synchronized int size()
  {
    return list.size();
  }

  @Override
  public synchronized boolean isEmpty()
  {
    return list.isEmpty();
  }

  @Override
  public synchronized void clear()
  {
    list.clear();
    super.clear();
  }

  /** @return all attributes in list order, repeated names included */
  @Override
  public Collection<Attribute<T>> values()
  {
    return Collections.unmodifiableList(list);
  }

  @Override
  public synchronized String toString()
  {
    return get(-1, ' ');
  }

  /** map the names again to their first attribute */
  private void rebuild()
  {
    super.clear();
    for (Attribute<T> a : list)
    {
      if (a.getName() != null && !super.containsKey(a.getName()))
        super.put(a.getName(), a);
    }
  }
}
