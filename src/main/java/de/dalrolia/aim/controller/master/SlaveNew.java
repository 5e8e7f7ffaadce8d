/*
 * Writes the announcement of a slave after the MasterUpdate header: id, name, hostname, port and
 * max, as message type 8. getLength adds the character counts of name and hostname to 14; for name
 * "ab" and host "h1", that is 2 + 2 + 14 = 18.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;

class SlaveNew extends MasterUpdate {
    private SlaveHandler slave;

    public SlaveNew(SlaveHandler slave) {
        this.slave = slave;
    }

    @Override
    public void send(ConnectionStream os) throws IOException {
        super.send(os);
        // The handler id is narrowed to a 32-bit int on the wire.
        os.writeInt((int) slave.getId());
        os.writeCString(slave.getSlave().getName());
        os.writeCString(slave.getSlave().getHostname());
        os.writeInt(slave.getSlave().getPort());
        os.writeInt(slave.getSlave().getMax());
    }

    @Override
    public byte getType() {
        return (byte) 8;
    }

    public int getLength() {
        // The constant 14 is the three ints (12 bytes) plus two, one more for each of the two
        // strings.
        return slave.getSlave().getName().length() +
               slave.getSlave().getHostname().length() + 14;
    }
}
