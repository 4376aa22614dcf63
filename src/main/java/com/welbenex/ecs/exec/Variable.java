package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.welbenex.ecs.api.IDatatype;

/**
 * A COBOL data item: a view of {@code length} bytes at {@code offset} in a {@link Memory}.
 * This class is the alphanumeric (and group) item: its text is its bytes in the runtime
 * charset; a number stored in it is written as unsigned display digits.
 * Subclasses give the numeric representations.
 */
public class Variable implements IDatatype {
    /**
     * ISO-8859-1 maps every byte 0-255 to one char and back, so an item's text always has exactly
     * as many chars as the item has bytes.
     */
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    private static final byte SPACE = ' ';

    /** The addresses that pointers of the running thread hold, by storage block. */
    private static final ThreadLocal<AddressSpace> addressSpace = ThreadLocal.withInitial(AddressSpace::new);

    protected Memory memory;
    protected int offset;
    protected int length;
    protected String name;
    protected Integer digits;
    protected int flags;
    protected Variable parent;
    protected Variable child;
    protected Variable sibling;

    public Variable() {
    }

    /** An item over the given bytes (shared, not copied). */
    public Variable(byte[] bytes) {
        declare(new Memory(bytes), 0, bytes.length, null, null, null, null, null, null, 0);
    }

    public void declare(Memory memory, int offset, int length, String name, Integer digits, String initial,
                        Variable parent, Variable firstChild, Variable nextSibling, int flags) {
        this.memory = memory;
        this.offset = offset;
        this.length = length;
        this.name = name;
        this.digits = digits;
        this.parent = parent;
        this.child = firstChild;
        this.sibling = nextSibling;
        this.flags = flags;
        // The initial value is applied last because fromText and the subclass setNumber read
        // memory, offset, length and digits set above.
        if (initial != null) {
            fromText(initial);
        }
    }

    public int getAddress() {
        return offset;
    }

    public Memory getMemory() {
        return memory;
    }

    public int length() {
        return length;
    }

    public int getLength() {
        return length;
    }

    public int getSize() {
        return length;
    }

    /** Offset of this item from the start of its record (the 01 level). */
    public int getRecordPosition() {
        // Subordinates share the memory of their 01 level, so the offset difference from the
        // topmost parent is the position within the record.
        Variable top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return offset - top.offset;
    }

    public Variable getChild() {
        return child;
    }

    public Variable getSibling() {
        return sibling;
    }

    public byte[] getBytes() {
        return Arrays.copyOfRange(memory.bytes, offset, offset + length);
    }

    // ---- bytes and text

    /** Copies the data to the start of the item; bytes beyond the data are left as they are. */
    public void fromByteArray(byte[] data) {
        fromByteArray(data, 0, data.length);
    }

    public void fromByteArray(byte[] data, int off, int len) {
        // At most length bytes are copied; unlike move, the rest of the item is not padded.
        System.arraycopy(data, off, memory.bytes, offset, Math.min(len, length));
    }

    /** MOVE of bytes (an alphanumeric sending item): left-justified, space-padded or truncated on the right. */
    public void move(byte[] data) {
        move(data, 0, data.length);
    }

    public void move(byte[] data, int off, int len) {
        int n = Math.min(len, length);
        System.arraycopy(data, off, memory.bytes, offset, n);
        Arrays.fill(memory.bytes, offset + n, offset + length, SPACE);
    }

    public byte[] toByteArray() {
        return getBytes();
    }

    public void toByteArray(byte[] dst, int off, int len) {
        System.arraycopy(memory.bytes, offset, dst, off, Math.min(len, length));
    }

    /**
     * MOVE of text: left-justified, space-padded or truncated on the right;
     * a numeric item takes the number the text holds (as a VALUE clause does).
     */
    public void fromText(String text) {
        if (isNumeric()) {
            // Surrounding spaces are ignored and blank text stores zero; any other text that is
            // not a number throws NumberFormatException.
            String t = text.trim();
            setNumber(t.isEmpty() ? BigDecimal.ZERO : new BigDecimal(t));
            return;
        }
        byte[] b = text.getBytes(CHARSET);
        int n = Math.min(b.length, length);
        System.arraycopy(b, 0, memory.bytes, offset, n);
        Arrays.fill(memory.bytes, offset + n, offset + length, SPACE);
    }

    public String toText() {
        return new String(memory.bytes, offset, length, CHARSET);
    }

    @Override
    public String toString() {
        return toText();
    }

    public void fromChar(char value) {
        fromText(String.valueOf(value));
    }

    public char toChar() {
        // An item of length 0 gives char 0.
        return length == 0 ? 0 : toText().charAt(0);
    }

    public byte toByte() {
        return memory.bytes[offset];
    }

    /** The item's content as a date, written yyyyMMdd. */
    public Date getDate() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient, so an impossible month or day raises ParseException instead of rolling over
        // into the next month.
        format.setLenient(false);
        return format.parse(toText().trim());
    }

    // ---- numbers

    /** A display item declared with digits is numeric (PIC 9); one without is alphanumeric. */
    protected boolean isNumeric() {
        return digits != null;
    }

    /** Reads the item's value; the representation is the item's type. */
    protected BigDecimal getNumber() {
        String text = toText().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** Stores an integer value; the representation is the item's type. */
    protected void setNumber(BigDecimal value) {
        // The sign and any fraction are dropped: -42.7 in a 3-byte item is written "042".
        writeDigits(value.abs().toBigInteger().toString(), offset, length);
    }

    /** Writes the digits right-justified and zero-filled; high-order digits that do not fit are lost. */
    void writeDigits(String digits, int off, int len) {
        for (int i = 0; i < len; i++) {
            // Right-justified: "12345" into 3 bytes gives "345", and "7" gives "007".
            int d = digits.length() - len + i;
            memory.bytes[off + i] = d < 0 ? (byte) '0' : (byte) digits.charAt(d);
        }
    }

    /** Value truncated to the item's digits (COBOL moves lose the high-order digits). */
    BigDecimal truncate(BigDecimal value) {
        // The fraction is cut toward zero first (1.9 gives 1, -1.9 gives -1). remainder keeps the
        // sign, so -12345 with 3 digits gives -345.
        value = value.setScale(0, RoundingMode.DOWN);
        return digits == null ? value : value.remainder(BigDecimal.TEN.pow(digits));
    }

    public void fromInt(int value) {
        setNumber(BigDecimal.valueOf(value));
    }

    public void fromLong(long value) {
        setNumber(BigDecimal.valueOf(value));
    }

    public void fromShort(short value) {
        setNumber(BigDecimal.valueOf(value));
    }

    public BigDecimal toBigDecimal() {
        return getNumber();
    }

    public int toInt() {
        // The int, long and short conversions keep only the low-order bits of a value too large
        // for the type.
        return getNumber().intValue();
    }

    public long toLong() {
        return getNumber().longValue();
    }

    public short toShort() {
        return getNumber().shortValue();
    }

    public double toDouble() {
        return getNumber().doubleValue();
    }

    public float toFloat() {
        return getNumber().floatValue();
    }

    /**
     * Checks, after raw bytes were stored in the item, that a numeric item holds a valid value
     * of its type: a data exception (abend ASRA) if not. Alphanumeric items hold any bytes.
     */
    public void validateNumericContent() {
        if (!isNumeric()) {
            return;
        }
        try {
            // Each numeric representation throws NumberFormatException from getNumber on bytes it
            // cannot read, which becomes the ASRA abend.
            getNumber();
        } catch (NumberFormatException e) {
            throw new AbendException("ASRA", true, e);
        }
    }

    // ---- addresses

    /** SET ADDRESS OF this TO ADDRESS OF other. */
    public void setAddressToAddress(Variable other) {
        rebase(other.memory, other.offset);
    }

    /** SET ADDRESS OF this TO pointer: this item and its subordinates now view the storage pointed to. */
    public void setAddressToPointer(DataPointer pointer) {
        int address = pointer.getPointer();
        AddressSpace space = addressSpace.get();
        Map.Entry<Integer, Memory> block = space.blocks.floorEntry(address);
        // floorEntry gives the block with the highest base not above the address. NULL (0), an
        // address below every base, or one more than the block's size beyond its base abends.
        if (address == 0 || block == null || address - block.getKey() > block.getValue().size()) {
            throw new AbendException("ASRA", true, new IllegalStateException("Invalid address " + address));
        }
        rebase(block.getValue(), address - block.getKey());
    }

    /** Makes the item view the given bytes (e.g. storage a service obtained for SET). */
    public void rebasePointerToSharedBytes(byte[] bytes) {
        rebase(new Memory(bytes), 0);
    }

    private void rebase(Memory newMemory, int newOffset) {
        // Subordinates keep their distance from this item: an item at 100 with a child at 104,
        // rebased to 0, moves the child to 4.
        int delta = newOffset - offset;
        memory = newMemory;
        offset = newOffset;
        // Recursing through the child and its siblings moves the whole subtree, not just the
        // direct children.
        for (Variable c = child; c != null; c = c.sibling) {
            c.rebase(newMemory, c.offset + delta);
        }
    }

    /** The address of the item, as pointers of the running thread hold it. */
    static int addressOf(Variable item) {
        // The block gets its base on the first address taken from it on this thread.
        return addressSpace.get().baseOf(item.memory) + item.offset;
    }

    /** Forgets the addresses given out on the running thread. */
    public static void release() {
        // Blocks get new bases after this, so pointer values stored before no longer refer to the
        // same storage.
        addressSpace.remove();
    }

    private static class AddressSpace {
        final TreeMap<Integer, Memory> blocks = new TreeMap<>();
        /**
         * Keyed by identity, so each Memory object gets its own base even when two blocks hold
         * equal bytes.
         */
        final Map<Memory, Integer> bases = new IdentityHashMap<>();
        /**
         * Bases start at 0x1000, so 0 (NULL) and small values never fall inside a block.
         */
        int next = 0x1000;

        int baseOf(Memory m) {
            Integer base = bases.get(m);
            if (base == null) {
                base = next;
                // The next base is size + 16 rounded down to a multiple of 8: size 2 gives 16,
                // size 10 gives 24. Bases stay 8-aligned and blocks are at least 9 bytes apart.
                next += (m.size() + 16) & ~7;
                bases.put(m, base);
                blocks.put(base, m);
            }
            return base;
        }
    }
}
