package de.dalrolia.aim.controller.master;

// SlaveNew and SlaveUpdate share the same structure
class SlaveUpdate extends SlaveNew {

    public SlaveUpdate(SlaveHandler slave) {
        super(slave);
    }

    @Override
    public byte getType() {
        return  (byte) 9;
    }
}
