/*
 * Writes the removal of a slave as message type 10, after the MasterUpdate header. The body is
 * only the handler id, as one 4-byte int, which matches the reported length of 4.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;

class SlaveRemoved extends MasterUpdate {
    private SlaveHandler slave;

    public SlaveRemoved(SlaveHandler slave) {
        this.slave = slave;
    }

    @Override
    protected byte getType() {
        return (byte) 10;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public void send(ConnectionStream os) throws IOException {
        super.send(os);
        os.writeInt((int) slave.getId());
    }
}
