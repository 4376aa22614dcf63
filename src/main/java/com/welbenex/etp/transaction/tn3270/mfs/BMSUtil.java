/*
 * Converts a BMS screen description, held as a list of text lines, into 3270 output.
 * getScreenBuffer writes a byte buffer of per-field prefix, attribute and data bytes.
 * createBmsFormat builds a Format of DFields plus an input and an output MSG and registers it in a
 * FormatStore. Both methods read header values from the first list entries and treat each entry
 * from index 6 on as one element, whose id, position, length, text and colors are pulled out with
 * the precompiled regular expressions. Text bound for the buffer is encoded with the charset that
 * get3270CharsetEnvVariable looks up by reflection, and the hex helpers convert between bytes and
 * uppercase hex strings.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMSUtil {

    /**
     * Lookup table indexed by a 4-bit nibble, so each byte becomes two uppercase digits.
     */
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    // Precompiled patterns for BMS element attribute extraction
    private static final Pattern ID_PATTERN = Pattern.compile("id=\"([A-Za-z0-9]+)\"");
    /**
     * Captures exactly two alphanumeric characters after attrb0x; they are later parsed as hex, so
     * a non-hex pair such as zz makes Integer.parseInt throw NumberFormatException.
     */
    private static final Pattern ATTRB_PATTERN = Pattern.compile("attrb0x([A-Za-z0-9]{2})");
    private static final Pattern LINE_PATTERN = Pattern.compile("line([0-9]+)");
    private static final Pattern COL_PATTERN = Pattern.compile("col([0-9]+)");
    private static final Pattern LEN_PATTERN = Pattern.compile("len([0-9]+)");
    private static final Pattern DEFAULTFG_PATTERN = Pattern.compile("defaultfg ([a-z]+)");
    /**
     * Lazy match, so the value ends at the first closing quote after value=.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("value=\"(.*?)\"");
    /**
     * The group is greedy, so with more than one closing pre tag on a line it runs to the last
     * one.
     */
    private static final Pattern PRE_TEXT_PATTERN = Pattern.compile("<pre .*?>(.*)</pre>");
    /**
     * Word boundaries stop a color name from matching inside a longer token. Only the first match
     * on a line is used by createBmsFormat.
     */
    private static final Pattern FG_COLOR_PATTERN = Pattern.compile(
            "\\b(bluefg|redfg|pinkfg|greenfg|turquoisefg|yellowfg|neutral1fg|neutral2fg"
            + "|blackfg|deepbluefg|orangefg|purplefg|palegreenfg|paleturquoisefg|greyfg)\\b");

    // 3270 color attribute bytes
    private static final Map<String, Byte> FG_COLOR_MAP = new HashMap<>();
    static {
        FG_COLOR_MAP.put("bluefg",          (byte) 0xF1); // blue
        FG_COLOR_MAP.put("redfg",           (byte) 0xF2); // red
        FG_COLOR_MAP.put("pinkfg",          (byte) 0xF3); // pink
        FG_COLOR_MAP.put("greenfg",         (byte) 0xF4); // green
        FG_COLOR_MAP.put("turquoisefg",     (byte) 0xF5); // turquoise
        FG_COLOR_MAP.put("yellowfg",        (byte) 0xF6); // yellow
        FG_COLOR_MAP.put("neutral1fg",      (byte) 0xF7); // white
        // Both neutral names map to the same byte, so either spelling gives the same foreground.
        FG_COLOR_MAP.put("neutral2fg",      (byte) 0xF7); // white (same)
        FG_COLOR_MAP.put("blackfg",         (byte) 0xF8); // black
        FG_COLOR_MAP.put("deepbluefg",      (byte) 0xF9); // deep blue
        FG_COLOR_MAP.put("orangefg",        (byte) 0xFA); // orange
        FG_COLOR_MAP.put("purplefg",        (byte) 0xFB); // purple
        FG_COLOR_MAP.put("palegreenfg",     (byte) 0xFC); // pale green
        FG_COLOR_MAP.put("paleturquoisefg", (byte) 0xFD); // pale turquoise
        FG_COLOR_MAP.put("greyfg",          (byte) 0xFE); // grey
    }

    // Whether color emission is enabled (default on; set via -Dheirloom.tn3270.colors=false)
    private static final boolean EMIT_COLORS =
        !"false".equalsIgnoreCase(System.getProperty("heirloom.tn3270.colors", "true"));

        // Precompiled patterns for BMS highlight attributes
    private static final Pattern HILIGHT_PATTERN = Pattern.compile(
    "\\b(blink|reverse|underline)\\b");

        // 3270 Extended Field Attribute (SA order) highlight bytes
    private static final Map<String, Byte> HILIGHT_MAP = new HashMap<>();
    static {
        HILIGHT_MAP.put("blink",     (byte) 0xF1); // Blink
        HILIGHT_MAP.put("reverse",   (byte) 0xF2); // Reverse video
        HILIGHT_MAP.put("underline", (byte) 0xF4); // Underscore
    }

        // Whether highlight emission is enabled (default on; set via -Dheirloom.tn3270.highlight=false)
    private static final boolean EMIT_HIGHLIGHT =
    !"false".equalsIgnoreCase(System.getProperty("heirloom.tn3270.highlight", "true"));

    private static final Logger LOG = Logger.getLogger(BMSUtil.class.getName());

    public static void main(String[] args) {
    }

    /**
     * Element lines carry no position data here, so fields are written back to back in list order.
     * Only lines with an id contribute; every other line is skipped.
     */
    public static byte[] getScreenBuffer(List<String> screen) {
        // Each element id is compared against this entry to choose its prefix byte.
        String mapName = screen.get(4);
        // Writing starts at offset 4, so bytes 0 to 3 keep the zero they get when the array is
        // created.
        int msgBufferAddr = 4;
        byte[] msgBuffer = new byte[4096];
        int totalCurLen = 0;
        int totalValLen = 0;
        String currentLine = null;
        int curLen = 0;
        int colValue = 0;
        int lineValue = 0;
        for (int i = 6; i < screen.size(); i++) {
            currentLine = screen.get(i);
            curLen = 0;
            colValue = 0;
            lineValue = 0;
            String curId = "";
            Matcher m = ID_PATTERN.matcher(currentLine);
            if (m.find()) {
                curId = m.group(1);

                // The element whose id equals the map name gets 0xC0 as its first byte; every
                // other element gets 0x00.
                if (mapName.equalsIgnoreCase(curId)) {
                    msgBuffer[msgBufferAddr] = (Byte)(byte)0xC0;
                    msgBufferAddr++;
                    totalCurLen++;
                } else {
                    msgBuffer[msgBufferAddr] = (Byte)(byte)0x00;
                    msgBufferAddr++;
                    totalCurLen++;
                }

                String curVal = "";
                m = ATTRB_PATTERN.matcher(currentLine);
                if (m.find()) {
                    curVal = m.group(1);
                } else {
                    // Without an attrb0x token the attribute defaults to hex 80.
                    curVal = "80";
                }
                // ORing with 0xFFFFFF80 forces bit 7 on before the byte cast. For example,
                // attrb0x4C gives 0x4C, then 0xFFFFFFCC, then byte 0xCC, and the default 80 gives
                // byte 0x80.
                int curValInt = (Integer)(0xFFFFFF80 | Integer.parseInt(curVal, 16));

                curVal = "";
                m = LEN_PATTERN.matcher(currentLine);
                // The attribute byte and any data are written only when a len token is present; an
                // id line without one adds just its prefix byte.
                if (m.find()) {
                    curVal = m.group(1);
                    LOG.log(java.util.logging.Level.FINEST,"curLen={0}", curVal);
                    int curLenInt = (Integer)(Integer.valueOf(curVal));

                    msgBuffer[msgBufferAddr] = (Byte)(byte)curValInt;
                    msgBufferAddr++;
                    totalCurLen++;

                    String pre = null;
                    m = PRE_TEXT_PATTERN.matcher(currentLine);
                    if (m.find()) {
                        pre = m.group(1);
                        if (pre != null && pre.contains("&")) {
                            // &amp; is replaced last so that an escaped entity such as &amp;lt;
                            // becomes the literal &lt; rather than being decoded twice into <.
                            pre = pre.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").
                                    replaceAll("&gt;", ">").replaceAll("&apos;", "'").
                                    replaceAll("&amp;", "&");
                        }
                    }
                    String curVVV = null;
                    m = VALUE_PATTERN.matcher(currentLine);
                    if (m.find()) {
                        curVVV = m.group(1);
                        LOG.log(java.util.logging.Level.FINEST,"curValue={0}", curVVV);
                    }
                    if (curVVV != null && curVVV.contains("&")) {
                        curVVV = curVVV.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").
                                replaceAll("&gt;", ">").replaceAll("&apos;", "'").
                                replaceAll("&amp;", "&");
                    }

                    int dataLen = 0;
                    // A value attribute wins over pre text when both are present.
                    if (curVVV != null) {
                        dataLen = (Integer)(curVVV.length());
                        // The copy length is the string's character count, while the write address
                        // below advances by the declared len. With len10 and value "AB", two bytes
                        // are copied, eight stay zero, and the next field starts ten bytes later.
                        System.arraycopy(curVVV.getBytes(get3270CharsetEnvVariable()), 0, msgBuffer, msgBufferAddr, dataLen);
                        msgBufferAddr += curLenInt;
                        totalValLen += curLenInt;
                        totalCurLen += curLenInt;
                        LOG.log(java.util.logging.Level.FINEST,"dataLen={0}", dataLen);
                    } else if (pre != null) {
                        dataLen = (Integer)(pre.length());
                        System.arraycopy(pre.getBytes(get3270CharsetEnvVariable()), 0, msgBuffer, msgBufferAddr, dataLen);
                        msgBufferAddr += curLenInt;
                        totalCurLen += curLenInt;
                    } else {
                        msgBufferAddr += curLenInt;
                        totalCurLen += curLenInt;
                    }
                }
            }
        }
        return msgBuffer;
    }

    /**
     * Walks element lines in order and builds one DField per line that has a line token. Entry
     * fields (ids not generated as ZZ) also become MFields in both messages, and the finished
     * Format is stored under the map name before it is returned.
     */
    public static Format createBmsFormat(List<String> screen, FormatStore formatStore) {
        int zzCounter = 1; // counter for ZZ fields without EntryName
        int nextVariableFieldLoc = 0;
        int actualFieldCount = 0;
        // Header layout read here: index 1 must hold a number, index 2 the screen width in
        // columns, and index 3 the map name; Integer.valueOf throws on non-numeric text.
        int tempRecordCount = (Integer)(Integer.valueOf(screen.get(1)));
        int numRows = 0;
        int numColumns = (Integer)(Integer.valueOf(screen.get(2)));
        String mapName = screen.get(3);
        String headerLine3 = screen.get(4);
        String headerLine4 = screen.get(5);
        String currentLine = "";

        nextVariableFieldLoc = 0;
        Format ftnFormat = (Format)new Format(mapName);
        MF mainMf = null;
        MSG mainMsg = null;

        MSG inputMsg = (MSG)new MSG("" + mapName + "I", MSG.Type.input);
        inputMsg.setGraphic(false);

        MSG outputMsg = (MSG)new MSG("" + mapName + "O", MSG.Type.output);
        outputMsg.setGraphic(false);

        for (int i = 6; i < screen.size(); i++) {
            currentLine = screen.get(i);

            // Get current line
            String curLineStr = "";
            Matcher m = LINE_PATTERN.matcher(currentLine);
            if (m.find()) {
                curLineStr = m.group(1);
            }

            // Lines without a line token are ignored here unless an earlier overflowing field
            // consumed them as its continuation.
            if (!"".equals(curLineStr)) {
                int curLine = Integer.valueOf(curLineStr);

                // Create name
                String curId = "";
                m = ID_PATTERN.matcher(currentLine);
                if (m.find()) {
                    curId = m.group(1);
                } else {
                    // Elements without an id get generated labels ZZ1, ZZ2 and so on. The counter
                    // only advances for such elements, so the numbers follow their order in the
                    // list.
                    curId = "ZZ" + zzCounter++;
                }
                DField curDF = (DField) DField.createByLabel(curId);
                curDF.setRow(curLine);

                // Get current column
                String curColStr = "";
                m = COL_PATTERN.matcher(currentLine);
                if (m.find()) {
                    curColStr = m.group(1);
                } else {
                    curColStr = "1";
                }
                int curCol = (Integer)(Integer.valueOf(curColStr));
                // A column past 80 is carried onto the following row, for example line5 col85
                // becomes row 6, column 5.
                if (curCol > 80) {
                    curCol = curCol - 80;
                    curLine++;
                    curDF.setRow(curLine);
                }
                curDF.setColumn(curCol);

                // Get current length
                String curLenStr = "";
                m = LEN_PATTERN.matcher(currentLine);
                if (m.find()) {
                    curLenStr = m.group(1);
                } else {
                    // A missing len token makes the field zero length, so it can never overflow
                    // the row.
                    curLenStr = "0";
                }
                int curLenInt = (Integer)(Integer.valueOf(curLenStr));

                LOG.log(java.util.logging.Level.FINEST,"name={0}", curDF.getName());
                LOG.log(java.util.logging.Level.FINEST,"numColumns={0}", numColumns);
                // Columns left in the row counting the start column itself: with 80 columns and a
                // start at column 75 there are 6.
                int numAvailCols = (Integer)(numColumns - curCol + 1);
                LOG.log(java.util.logging.Level.FINEST,"numAvailCols"+"={0}", numAvailCols);
                LOG.log(java.util.logging.Level.FINEST,"curLenInt"+"={0}", curLenInt);

                // Check whether the field length exceeds the columns left in the row
                int colOverflow = (Integer)(curLenInt - numAvailCols);
                LOG.log(java.util.logging.Level.FINEST,"colOverflow={0}", colOverflow);
                String nextLineValue = "";
                if (colOverflow > 0) {
                    // The field continues on the next line
                    int nextLineLoc = i + 1;

                    if (nextLineLoc < screen.size()) {
                        // Check if next line is an ID line
                        m = ID_PATTERN.matcher(screen.get(nextLineLoc));
                        // Only a following line without an id counts as a continuation; a line
                        // with an id is left to be processed as its own field.
                        if (!m.find()) {
                            String nextLine = screen.get(nextLineLoc);
                            String nextPre = null;
                            m = PRE_TEXT_PATTERN.matcher(nextLine);
                            if (m.find()) {
                                nextPre = m.group(1);
                            }
                            String curVVV = null;
                            m = VALUE_PATTERN.matcher(nextLine);
                            if (m.find()) {
                                curVVV = m.group(1);
                            }
                            if (curVVV != null) {
                                nextLineValue = curVVV;
                            } else if (nextPre != null) {
                                nextLineValue = nextPre;
                            }
                            // Skips the consumed continuation line so the loop does not treat it
                            // as a separate field.
                            i++;
                        }
                    }
                }
                curDF.setLength(curLenInt);
                // Entry fields go into both messages; generated ZZ fields stay display-only.
                if (!curId.startsWith("ZZ")){
                    // add entryname to FTN screen
                    MField curEntry = MField.createByLabel(curId);
                    // Two bytes are added to the BMS length, so len8 gives an MField length of 10.
                    int inOutLength = Integer.valueOf(curLenStr)+2;  //add attribute and dup chars
                    curEntry.setLength(inOutLength);
                    inputMsg.addField(curEntry);

                    // Turn modified attribute (MDT) on for all EntryName
                    curEntry.setAttrYes(true);
                    outputMsg.addField(curEntry);
                }

                String pre = null;
                m = PRE_TEXT_PATTERN.matcher(currentLine);
                if (m.find()) {
                    pre = m.group(1);
                    // Decode HTML entities
                    if (pre != null && pre.contains("&")) {
                        pre = pre.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").
                                replaceAll("&gt;", ">").replaceAll("&apos;", "'").
                                replaceAll("&amp;", "&");
                    }
                }

                // A generated ZZ field is kept only if it has continuation text or non-empty pre
                // text; named fields are always added, even when empty.
                if (!curId.startsWith("ZZ") || !"".equals(nextLineValue) || (pre != null && !pre.isEmpty())) {

                    String curVVV = null;
                    m = VALUE_PATTERN.matcher(currentLine);
                    if (m.find()) {
                        curVVV = m.group(1);
                        if (curVVV != null && curVVV.contains("&")) {
                            curVVV = curVVV.replaceAll("&quot;", "\"").replaceAll("&lt;", "<").
                                    replaceAll("&gt;", ">").replaceAll("&apos;", "'").
                                    replaceAll("&amp;", "&");
                        }
                    }
                    if (curVVV != null) {
                        // Any continuation text is appended after the field's own text.
                        curDF.setStringValue("" + curVVV + nextLineValue);
                    } else if (pre != null) {
                        curDF.setStringValue("" + pre + nextLineValue);
                    } else {
                        curDF.setStringValue("");
                    }
                    // Captured before curVVV is reused for attribute text, since the defaultfg
                    // bytes below depend on whether a value attribute was present.
                    boolean hasValue = curVVV != null;

                    curVVV = "";
                    m = ATTRB_PATTERN.matcher(currentLine);
                    if (m.find()) {
                        curVVV = m.group(1);

                        // Here the two hex digits become the attribute byte as is, without the
                        // high-bit OR applied in getScreenBuffer; for example, attrb0x4C gives
                        // 0x4C.
                        byte color = (byte)(Integer.parseInt(curVVV, 16));
                        curDF.addAttribute(color);

                    } else {
                        curVVV = null;
                        m = DEFAULTFG_PATTERN.matcher(currentLine);
                        if (m.find()) {
                            curVVV = m.group(1);
                        }

                        // An explicit attrb0x token takes precedence over defaultfg. Only norm and
                        // brt add an attribute, with the byte chosen by hasValue, and any other
                        // defaultfg word or no defaultfg adds none.
                        byte color;
                        if ( curVVV != null ) {
                            if ("norm".equalsIgnoreCase(curVVV)) {
                                if (hasValue) {
                                    color = (byte) 0x1;
                                } else {
                                    color = (byte) 0x20;
                                }
                                curDF.addAttribute(color);

                            } else if ("brt".equalsIgnoreCase(curVVV)) {
                                if (hasValue) {
                                    color = (byte) 0x9;
                                } else {
                                    color = (byte) 0x28;
                                }
                                curDF.addAttribute(color);
                            }
                        }
                    }

                    // Set 3270 foreground color from BMS group color attribute
                    if (EMIT_COLORS) {
                        m = FG_COLOR_PATTERN.matcher(currentLine);
                        if (m.find()) {
                            // Map lookup guards against a matched name with no byte; every name in
                            // the pattern currently has an entry.
                            Byte fgByte = FG_COLOR_MAP.get(m.group(1));
                            if (fgByte != null) {
                                curDF.setForeground(fgByte);
                            }
                        }
                    }

                    // Set highlight from BMS blink/reverse/underline attribute
                    if (EMIT_HIGHLIGHT) {
                        m = HILIGHT_PATTERN.matcher(currentLine);
                        if (m.find()) {
                            Byte hlByte = HILIGHT_MAP.get(m.group(1));
                            if (hlByte != null) {
                                curDF.setHighlight(hlByte);
                            }
                        }
                    }

                    // actualFieldCount counts only fields that pass the check above, not every
                    // element line.
                    ftnFormat.addField(curDF);
                    actualFieldCount++;

                }
            }
        }
        // Messages are attached after every field has been read, so both hold all entry fields.
        ftnFormat.addMessage(inputMsg);
        ftnFormat.addMessage(outputMsg);
        // Stored under the name from header index 3, which is also the Format's own name.
        formatStore.addFormatToCurrentStore(mapName, ftnFormat);
        return ftnFormat;
    }

    public static String printHexBinary(ByteBuffer data) {
        // Works on a duplicate so the caller's position is not moved. After the rewind every byte
        // from 0 to the limit is printed, whatever the current position was.
        ByteBuffer b = data.duplicate();
        b.rewind();
        byte[] bytes = new byte[b.limit()];
        b.get(bytes);
        return printHexBinary(bytes);
    }
    /**
     * Converts bytes to an uppercase hex string.
     *
     * @param data byte[]
     * @return String
     */
    public static String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign extension of the shift: byte 0xAB is -85, -85 >> 4 is -6,
            // and -6 & 0xF is 10, giving A, then the low nibble 11 gives B.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

    /**
     * Converts the string representation to binary and returns it.
     * @param hexBinary String to parse
     * @return bytes, half as many as the input string's characters
     * @throws IllegalArgumentException if the input is malformed or contains invalid characters for hexBinary string.
     */
    public static byte[] parseHexBinary(String hexBinary) {
        final int len = hexBinary.length();

        // Each byte needs exactly two digits, so an odd length is rejected before any parsing.
        if (len % 2 != 0)
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + hexBinary);

        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(hexBinary.charAt(i));
            int l = hexToBin(hexBinary.charAt(i + 1));
            if (h == -1 || l == -1)
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + hexBinary);

            // High nibble times 16 plus low nibble, for example "1f" gives 1 * 16 + 15 = 31.
            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }

    /**
     * Accepts both digit cases and returns -1 for anything else; parseHexBinary checks for that
     * sentinel.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') return ch - '0';
        if ('A' <= ch && ch <= 'F') return ch - 'A' + 10;
        if ('a' <= ch && ch <= 'f') return ch - 'a' + 10;
        return -1;
    }

    /**
     * Reads the {@code 3270Charset} global parameter via RuntimeEnvironment,
     * through reflection so this module has no compile-time dependency
     * on the exec module.
     *
     * @return the configured Charset, or ISO_8859_1 if unknown or unconfigured
     */
    public static Charset get3270CharsetEnvVariable() {
        Class runtimeEnvironmentClass = null;
        Charset charset = null;
        try {
            // When the runtime class is absent from the classpath, the method returns ISO_8859_1
            // without trying further.
            runtimeEnvironmentClass = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
        } catch (ClassNotFoundException ex) {
            return StandardCharsets.ISO_8859_1;
        }

        String charsetName = null;
        try {
            Method getGlobal = runtimeEnvironmentClass.getMethod("getGlobalParameter", String.class);
            // Invoked with a null target, so getGlobalParameter is called as a static method; any
            // reflective failure also falls back to ISO_8859_1.
            charsetName = (String) getGlobal.invoke(null, "3270Charset");
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            return StandardCharsets.ISO_8859_1;
        }
        if (charsetName != null) {
            try {
                // An unknown or malformed charset name leaves charset null, which the check below
                // turns into ISO_8859_1.
                charset = Charset.forName(charsetName);
            } catch (Exception ex) {
                // Cannot find specified charset so don't set
            }
            if (charset == null) {
                charset = StandardCharsets.ISO_8859_1;
            }
        } else {
            charset = StandardCharsets.ISO_8859_1;
        }
        return charset;
    }
}
