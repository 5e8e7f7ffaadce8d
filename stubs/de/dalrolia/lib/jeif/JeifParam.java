// Stand-in for the maker's Java EDI interface library (de.dalrolia.lib.jeif): the named values of a
// Jeif request, kept in the order they were added.
package de.dalrolia.lib.jeif;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a Jeif request.
 */
public class JeifParam {
  private final List<String[]> params = new ArrayList<String[]>();

  public JeifParam() { }

  public void add(String key, String value) {
    params.add(new String[] { key, value });
  }

  List<String[]> getParams() {
    return params;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (String[] p : params)
      buf.append(buf.length() == 0 ? "" : " ").append(p[0]).append('=').append(p[1]);
    return buf.toString();
  }
}
