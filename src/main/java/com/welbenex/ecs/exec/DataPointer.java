package com.welbenex.ecs.exec;

import java.nio.ByteBuffer;

/**
 * POINTER item: 4 bytes holding an address of the running thread's storage
 * (0 is NULL). {@link Variable#setAddressToPointer} follows it.
 */
public class DataPointer extends Variable {

    /** SET pointer TO ADDRESS OF target. */
    public void setPointerToAddress(Variable target) {
        // The value is only meaningful on this thread, because addresses come from the thread's
        // own address space.
        ByteBuffer.wrap(memory.bytes, offset, 4).putInt(addressOf(target));
    }

    public int getPointer() {
        return ByteBuffer.wrap(memory.bytes, offset, 4).getInt();
    }
}
