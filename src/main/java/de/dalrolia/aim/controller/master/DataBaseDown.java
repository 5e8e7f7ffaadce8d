/*
 * Update message, type 11, telling a client that the database is down: after the base header it
 * sends an error code and a fixed text.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;

class DataBaseDown extends MasterUpdate
{

  @Override
  protected byte getType()
  {
    return 11;
  }

  @Override
  public int getLength()
  {
    // Counts four bytes for the int code, the text length, and one extra byte.
    return 4 + "ERROR: DataBase is down.".length() + 1;
  }

  @Override
  public void send(ConnectionStream os) throws IOException
  {
    super.send(os);

    os.writeInt(CtrlDispAppl.ID_SIGNAL_DB_ERROR_OBJECT_BROWSER); // error code
    os.writeCString("ERROR: DataBase is down.");
  }

}
