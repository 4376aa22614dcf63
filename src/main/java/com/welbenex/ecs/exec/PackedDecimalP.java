/*
 * Reads and writes packed decimal in place. getNumber builds a digit string two nibbles a byte and
 * takes the sign from the final low nibble. setNumber lays the truncated value out right-aligned
 * in the available digit nibbles and then adds the sign. toText shows the decoded number, so it
 * throws on invalid content.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;

/**
 * COMP-3 / PACKED-DECIMAL item: two digits a byte, the last nibble the sign
 * (C, F, A, E positive; D, B negative). Stored with C (or D when negative).
 */
public class PackedDecimalP extends Variable {

    @Override
    protected boolean isNumeric() {
        return true;
    }

    @Override
    protected BigDecimal getNumber() {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            int b = memory.bytes[offset + i] & 0xFF;
            appendDigit(sb, b >> 4);
            if (i < length - 1) {
                appendDigit(sb, b & 0x0F);
            } else {
                int sign = b & 0x0F;
                // Low nibbles 0-9 are digits, not signs, so they are rejected; any of A-F other
                // than B and D reads as positive.
                if (sign < 0x0A) {
                    throw new NumberFormatException("Invalid packed decimal sign " + Integer.toHexString(sign));
                }
                if (sign == 0x0D || sign == 0x0B) {
                    sb.insert(0, '-');
                }
            }
        }
        return new BigDecimal(sb.toString());
    }

    private static void appendDigit(StringBuilder sb, int nibble) {
        if (nibble > 9) {
            throw new NumberFormatException("Invalid packed decimal digit " + Integer.toHexString(nibble));
        }
        sb.append((char) ('0' + nibble));
    }

    @Override
    protected void setNumber(BigDecimal value) {
        value = truncate(value);
        String d = value.abs().toBigInteger().toString();
        // The last byte gives its low nibble to the sign, so 3 bytes hold 5 digits.
        int nibbles = length * 2 - 1;
        byte[] out = new byte[length];
        for (int i = 0; i < nibbles; i++) {
            // k counts from the right end of the digit string: k < 0 pads with leading zeros, and
            // high-order digits beyond capacity are never reached.
            int k = d.length() - nibbles + i;
            int digit = k < 0 ? 0 : d.charAt(k) - '0';
            // Even nibble indexes fill the high half of byte i/2, so -123 in 2 bytes becomes 0x12
            // 0x3D.
            out[i / 2] |= (i % 2 == 0) ? digit << 4 : digit;
        }
        out[length - 1] |= value.signum() < 0 ? 0x0D : 0x0C;
        System.arraycopy(out, 0, memory.bytes, offset, length);
    }

    @Override
    public String toText() {
        return getNumber().toPlainString();
    }
}
