package com.welbenex.ecs.exec;

/**
 * A block of COBOL storage. The bytes are shared: every item declared on this memory
 * reads and writes the same buffer.
 */
public class Memory {
    /**
     * Package-private, so items in this package read and write the array directly.
     */
    final byte[] bytes;

    public Memory(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte getByte(int index) {
        return bytes[index];
    }

    public void setByte(int index, byte value) {
        bytes[index] = value;
    }

    /** Stores the character in the runtime charset. */
    public void setChar(int index, char value) {
        // A char outside ISO-8859-1 is stored as the charset's replacement byte '?'.
        bytes[index] = String.valueOf(value).getBytes(Variable.CHARSET)[0];
    }

    public int size() {
        return bytes.length;
    }
}
