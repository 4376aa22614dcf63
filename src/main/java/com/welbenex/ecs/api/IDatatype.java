package com.welbenex.ecs.api;

import java.math.BigDecimal;

/**
 * The storage view of a COBOL data item, as the runtime services read and write it.
 */
public interface IDatatype {
    void fromByteArray(byte[] data);

    /**
     * Loads length bytes of data starting at offset, so an item can be filled from inside a larger
     * record buffer.
     */
    void fromByteArray(byte[] data, int offset, int length);

    void fromChar(char value);

    void fromInt(int value);

    void fromLong(long value);

    void fromShort(short value);

    void fromText(String text);

    int getLength();

    int getSize();

    BigDecimal toBigDecimal();

    byte toByte();

    byte[] toByteArray();

    /**
     * Writes into the caller's buffer at offset instead of returning a new array.
     */
    void toByteArray(byte[] dst, int offset, int length);

    char toChar();

    double toDouble();

    float toFloat();

    int toInt();

    long toLong();

    short toShort();

    String toText();
}
