/*
 * Declares packed, zoned, binary and alphanumeric items over small buffers and checks how each
 * converts to and from numbers and text, including sign handling and truncation to the declared
 * size.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NumericItemsTest
{
    @Test
    void packedDecimal()
    {
        PackedDecimalP p = new PackedDecimalP();
        // The two bytes hold the digits 1, 2 and 3 in nibbles and D as the final sign nibble, so
        // the value reads as -123.
        p.declare(new Memory(new byte[] { 0x12, 0x3D }), 0, 2, null, null, null, null, null, null, 0);
        assertEquals(new BigDecimal(-123), p.toBigDecimal());

        p.fromInt(12345); // 3 digits fit: high-order ones are lost
        assertArrayEquals(new byte[] { 0x34, 0x5C }, p.getBytes());
        p.fromText("-7");
        // -7 packs as 00 7D: a leading zero digit, then the digit 7 and the negative sign nibble.
        assertArrayEquals(new byte[] { 0x00, 0x7D }, p.getBytes());

        p.fromByteArray(new byte[] { 0x12, 0x34 }); // sign nibble 4: a data exception
        AbendException e = assertThrows(AbendException.class, p::validateNumericContent);
        assertEquals("ASRA", e.getAbcode());
    }

    @Test
    void zonedDisplayAndBinary()
    {
        DisplayMVS z = new DisplayMVS();
        // The last character carries the sign together with the last digit: "12L" reads as -123,
        // and -45 is written back as "04N".
        z.declare(new Memory("12L".getBytes(Variable.CHARSET)), 0, 3, null, null, null, null, null, null, 0);
        assertEquals(-123, z.toInt());
        z.fromInt(-45);
        assertEquals("04N", z.toText());
        z.fromInt(45);
        assertEquals(45, z.toInt());

        Binary b = new Binary();
        b.declare(new UnbufferedMemory(2, "B"), 0, 2, "B", 4, null, null, null, null, 0x4400000);
        b.fromInt(-2);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, b.getBytes());
        assertEquals(-2, b.toInt());
        b.fromLong(123456);
        // 123456 stored into a binary item declared with 4 digits keeps only the low-order 3456.
        assertEquals(3456, b.toShort());

        Variable x = new Variable();
        x.declare(new UnbufferedMemory(4, "X"), 0, 4, "X", null, null, null, null, null, 0);
        x.fromInt(42);
        // The 4-byte alphanumeric item takes 42 as the zero-padded "0042" and cuts "ABCDEF" to its
        // first four characters.
        assertEquals("0042", x.toText());
        x.fromText("ABCDEF");
        assertEquals("ABCD", x.toText());
        x.validateNumericContent(); // alphanumeric: any content
    }
}
