// Stand-in for the maker's message library (de.dalrolia.lib.message): the receiver of the messages
// that arrive on a port; ports register themselves with it.
package de.dalrolia.lib.message;

/**
 * Handles the messages arriving on its ports.
 */
public interface MessageController {
  /**
   * Handles a message that arrived on a port. Answers are sent by the controller itself.
   * @return the answer, or null
   */
  Message inject(Message msg, Port port);

  void registerPort(Port p);

  void deregisterPort(Port p);

  Port getPort(String name);
}
