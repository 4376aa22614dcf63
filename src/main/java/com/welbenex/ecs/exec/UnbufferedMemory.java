package com.welbenex.ecs.exec;

/**
 * A new block of storage of the given size, set to low-values.
 */
public class UnbufferedMemory extends Memory {
    private final String name;

    public UnbufferedMemory(int size, String name) {
        // Java zeroes new arrays, which is low-values.
        super(new byte[size]);
        this.name = name;
    }

    @Override
    public String toString() {
        // The name, such as RETURN-CODE, identifies the block in output.
        return name;
    }
}
