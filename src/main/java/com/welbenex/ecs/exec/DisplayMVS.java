/*
 * Reads and writes signed zoned decimal: getNumber decodes the sign overpunched on the last
 * character, and setNumber writes unsigned digits through Variable, then overpunches the last byte
 * only when the value is negative.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;

/**
 * Zoned decimal display item with the MVS sign convention: the sign is punched over
 * the last digit ({ A-I positive, } J-R negative; a plain digit is unsigned).
 */
public class DisplayMVS extends Variable {
    private static final String POSITIVE = "{ABCDEFGHI";
    private static final String NEGATIVE = "}JKLMNOPQR";

    @Override
    protected boolean isNumeric() {
        return true;
    }

    @Override
    protected BigDecimal getNumber() {
        String t = toText();
        if (t.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The sign's position in either string is the last digit, so "12L" gives body "12" and n =
        // 3, which reads as -123.
        char last = t.charAt(t.length() - 1);
        String body = t.substring(0, t.length() - 1);
        int p = POSITIVE.indexOf(last);
        int n = NEGATIVE.indexOf(last);
        if (p >= 0) {
            return new BigDecimal(body + p);
        } else if (n >= 0) {
            return new BigDecimal(body + n).negate();
        }
        // With no sign character, every character must be a digit, so a field of spaces throws
        // here instead of reading as zero.
        if (!t.chars().allMatch(Character::isDigit)) {
            throw new NumberFormatException("Invalid zoned decimal " + t);
        }
        return new BigDecimal(t);
    }

    @Override
    protected void setNumber(BigDecimal value) {
        value = truncate(value);
        super.setNumber(value);
        if (value.signum() < 0) {
            int last = offset + length - 1;
            // The byte just written is a digit character, so subtracting '0' indexes NEGATIVE:
            // -123 ends in '3', which becomes 'L'.
            memory.bytes[last] = (byte) NEGATIVE.charAt(memory.bytes[last] - '0');
        }
    }
}
