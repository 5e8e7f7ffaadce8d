// Stand-in for the maker's message library (de.dalrolia.lib.message): the checked exception for a
// message that cannot be encoded, decoded or sent, and for a timeout while waiting for an answer.
package de.dalrolia.lib.message;

/**
 * A message could not be encoded, decoded or exchanged. A timeout while waiting for an answer is
 * reported with a text containing "Timeout".
 */
public class MessageEncodingException extends Exception {
  private static final long serialVersionUID = 1L;

  public MessageEncodingException(String s) {
    super(s);
  }

  public MessageEncodingException(String s, Throwable t) {
    super(s, t);
  }
}
