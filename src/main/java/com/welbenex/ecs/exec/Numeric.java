package com.welbenex.ecs.exec;

/**
 * A numeric value with its own storage (8 bytes binary), e.g. the value a program GIVES back.
 */
public class Numeric extends Binary {

    public Numeric() {
        this(0);
    }

    public Numeric(int value) {
        // With no digits, truncate keeps the whole integer; only the 8-byte two's complement
        // limits the value.
        declare(new UnbufferedMemory(8, "NUMERIC"), 0, 8, null, null, null, null, null, null, 0);
        fromInt(value);
    }
}
