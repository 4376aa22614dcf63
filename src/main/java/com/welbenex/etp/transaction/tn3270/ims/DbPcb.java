/*
 * Holds the fields of a database PCB and serialises them into one fixed 32768-byte block. The
 * constructor sets every text field to blanks and every number to zero, then validates the
 * database name. getDbPcbByteArray allocates a buffer, and write fills it in a fixed field order.
 * Text is converted to the transaction-monitor charset through CharConverter and padded with that
 * charset's blank. Integers use the byte order chosen by ConfigurationHandler. CharConverter must
 * be initialized before serialising, because write relies on its charsets.
 */
package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DbPcb class.
 **/
public class DbPcb {

    /**
     * The header fields occupy 36 bytes (8+2+2+4+4+8+4+4), and the key feedback area takes the
     * remaining 32732, so write fills the buffer exactly.
     */
    private static final int DB_PCB_SIZE = 32768;

    private static final String TWO_BLANKS = "  ";
    private static final String FOUR_BLANKS = "    ";
    private static final String EIGHT_BLANKS = "        ";

    private String databaseName;
    private String segmentLevelNumber;
    private String statusCode;
    private String processingOptions;
    private int imsReservedStatus;
    private String segmentName;
    private int keyFeedbackAreaLen;
    private int numSensitiveSegments;
    private byte[] keyFeedbackArea;

    /**
     * DbPcb constructor.
     *
     * @param idatabaseName databaseName
     */
    public DbPcb(final String idatabaseName) {
        databaseName = EIGHT_BLANKS;
        segmentLevelNumber = TWO_BLANKS;
        statusCode = TWO_BLANKS;
        processingOptions = FOUR_BLANKS;
        imsReservedStatus = 0;
        segmentName = EIGHT_BLANKS;
        keyFeedbackAreaLen = 0;
        numSensitiveSegments = 0;
        // If any header field width changes, the 36 must change too, or the final put overflows or
        // leaves the buffer short.
        keyFeedbackArea = new byte[DB_PCB_SIZE - 36];
        setDatabaseName(idatabaseName);
    }

    /**
     * Get the Database name.
     *
     * @return The Database name in ANSI format
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Set the Database name.
     *
     * @param idatabaseName The Database name in ANSI format
     */
    public void setDatabaseName(final String idatabaseName) {
        // The length is counted in characters; an empty name is accepted and written as eight
        // blanks.
        if ((idatabaseName == null) || (idatabaseName.length() > 8)) {
            throw new IllegalArgumentException("databasename missing or length of databaseName > 8");
        }
        databaseName = idatabaseName;
    }

    /**
     * Get the DbPcb info into byte array.
     *
     * @return byte array with the DbPcb info.
     * @throws ConverterException if the configuration cannot be initialized
     */
    public byte[] getDbPcbByteArray() throws ConverterException {
        byte[] bytearray = new byte[DB_PCB_SIZE];
        // A freshly allocated buffer starts zeroed and big-endian; write may switch it to
        // little-endian.
        ByteBuffer byteBuffer = ByteBuffer.allocate(DB_PCB_SIZE);
        write(byteBuffer);
        // write leaves the position at the end, so it is rewound before copying all 32768 bytes
        // out.
        byteBuffer.position(0);
        byteBuffer.get(bytearray);
        return bytearray;
    }

    /**
     * toString method override.
     *
     * @return the result string
     */
    @Override
    public String toString() {

        StringBuilder ret = new StringBuilder("DB PCB=");
        ret.append("Database name:").append(databaseName);
        ret.append(";Segment level number:").append(segmentLevelNumber);
        ret.append(";Status code:").append(statusCode);
        ret.append(";Processing options:").append(processingOptions);
        ret.append(";IMS reserved status:").append(imsReservedStatus);
        ret.append(";Segment name:").append(segmentName);
        ret.append(";Key feedback area length:").append(keyFeedbackAreaLen);
        ret.append(";Number sensitive segments:").append(numSensitiveSegments);
        // The key feedback bytes are decoded with the platform default charset, and only the first
        // keyFeedbackAreaLen of them are shown; with the default length of 0 this part is empty.
        ret.append(";Key feedback area:").append(new String(keyFeedbackArea, 0, keyFeedbackAreaLen));

        return ret.toString();
    }

    private void write(final ByteBuffer obb) throws ConverterException {
        // The format is Big Endian by default.
        try {
            // The order must be set before any putInt, because it affects only multi-byte writes,
            // not the plain byte puts.
            final ConfigurationHandler confHandler = ConfigurationHandler.getInitInstance();
            if (confHandler.isByteOrderSwitchNeeded()) {
                obb.order(ByteOrder.LITTLE_ENDIAN);
            }
        } catch (InitializationException e) {
            throw new ConverterException("Configuration initialization failed", e);
        }

        // The padding blank is the first byte of a space encoded in the transaction-monitor
        // charset, so the padding matches the text encoding.
        byte blank = CharConverter.toTransactionMonitor(" ")[0];
        obb.put(CharConverter.toTransactionMonitor(databaseName));
        // The pad count starts from the name's getBytes length; e.g. "DB1" writes 3 bytes followed
        // by 5 blanks.
        for (int i = databaseName.getBytes().length; i < 8; ++i) {
            obb.put(blank); // Pad with blanks if shorter than 8 bytes.
        }
        // The level number and status code are not padded; they rely on keeping their two-blank
        // defaults.
        obb.put(CharConverter.toTransactionMonitor(segmentLevelNumber));
        obb.put(CharConverter.toTransactionMonitor(statusCode));
        obb.put(CharConverter.toTransactionMonitor(processingOptions));
        for (int i = processingOptions.getBytes().length; i < 4; ++i) {
            obb.put(blank); // Pad with blanks if shorter than 4 bytes.
        }
        // A 4-byte integer in the byte order chosen above.
        obb.putInt(imsReservedStatus);
        obb.put(CharConverter.toTransactionMonitor(segmentName));
        for (int i = segmentName.getBytes().length; i < 8; ++i) {
            obb.put(blank); // Pad with blanks if shorter than 8 bytes.
        }
        obb.putInt(keyFeedbackAreaLen);
        obb.putInt(numSensitiveSegments);
        // The whole area is written regardless of keyFeedbackAreaLen, which keeps the block at its
        // fixed size.
        obb.put(keyFeedbackArea);
    }
}
