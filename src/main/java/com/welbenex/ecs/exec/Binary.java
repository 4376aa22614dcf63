package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * COMP / BINARY item: big-endian two's complement over its 2, 4 or 8 bytes.
 * A value stored is truncated to the item's digits.
 */
public class Binary extends Variable {

    @Override
    protected boolean isNumeric() {
        return true;
    }

    @Override
    protected BigDecimal getNumber() {
        // getBytes is read as big-endian two's complement: FF FE gives -2.
        return new BigDecimal(new BigInteger(getBytes()));
    }

    @Override
    protected void setNumber(BigDecimal value) {
        writeBinary(this, truncate(value).toBigInteger());
    }

    /** Stores the integer sign-extended (or cut) to the item's length. */
    static void writeBinary(Variable item, BigInteger value) {
        byte[] b = value.toByteArray();
        byte[] out = new byte[item.length];
        // Pre-filling with 0xFF sign-extends negatives: -1 gives toByteArray [FF], which becomes
        // FF FF FF FF in 4 bytes.
        Arrays.fill(out, value.signum() < 0 ? (byte) 0xFF : 0);
        int n = Math.min(b.length, out.length);
        // The low-order n bytes go right-aligned; any higher-order bytes that do not fit are
        // dropped.
        System.arraycopy(b, b.length - n, out, out.length - n, n);
        System.arraycopy(out, 0, item.memory.bytes, item.offset, out.length);
    }

    @Override
    public String toText() {
        return getNumber().toPlainString();
    }
}
