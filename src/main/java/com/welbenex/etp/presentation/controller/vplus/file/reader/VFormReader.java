package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a VForms file: a KA header record, then fixed-size blocks addressed through a key-ordered
 * BTree. Records are walked in key order through a single shared position.
 */
public class VFormReader {

    private RAFInputStream file = null;

    private int numberOfActualRecords;
    private int numberOfKKARecords;

    /**
     * Stays -1 until init reads the header. getRecordBytes treats a negative size as no block
     * alignment yet, which lets the setup record be read before the size is known.
     */
    private int  recordSize = -1;
    private int bTreeDepth;
    private int rootBlock;
    private int numberOfKeyBlocks;
    private int keyLength;

    private BTree rootBTree = null;
    /**
     * Becomes false once seekNext has failed, so nothing is read past the last key. Every seek
     * method resets it to true.
     */
    private boolean lastResult = true;
    private boolean savedLastResult = false;
    /**
     * Byte position of the first block. It is nonzero only when a prefix ending in 0xFF comes
     * before the KA record, and every block position is relative to it.
     */
    private long seekOffset = 0;

    /*--------------------------------------------------------------------------
    Description:   Constructor
    Parameter(s):  (1) - path to local VForms file
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public VFormReader(final String fileName) throws IOException {

        // Any failure while opening, checked or not, is reported as an IOException that carries
        // the original's text.
        try {
            file = new RAFInputStream(fileName);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }

        init();

    }

    /*--------------------------------------------------------------------------
    Description:   Returns the Number of KKA (index) records
    Parameter(s):  N/A
    Return Value:  Number of KKA (index) records
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public int getNumberOfKKARecords() {
        return numberOfKKARecords;
    }

    /*--------------------------------------------------------------------------
    Description:   Returns the Number of actual (real) records
    Parameter(s):  N/A
    Return Value:  Number of actual records
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public int getNumberOfActualRecords() {
        return numberOfActualRecords;
    }

    /*--------------------------------------------------------------------------
    Description:   Returns the Number of key blocks
    Parameter(s):  N/A
    Return Value:  Number of key blocks
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public int getNumberOfKeyBlocks() {
        return numberOfKeyBlocks;
    }

    /*--------------------------------------------------------------------------
    Description:   Returns the BTree depth
    Parameter(s):  N/A
    Return Value:  BTree depth
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public int getBTreeDepth() {
        return bTreeDepth;
    }

    /*--------------------------------------------------------------------------
    Description:   Performs one-time initialization
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private void init() throws IOException {

        seekOffset = 0;

        file.seek(0);
        // Read as a setup record, whose length word is sized differently (see getRecordBytes).
        byte[] bytes = getRecordBytes(true);
        if ((bytes == null) || (bytes.length == 0))
            throw new IOException("Unrecognized file format.");

        // Only the first two bytes are compared, ignoring case. A setup body length is always
        // even, so a non-empty buffer holds both bytes.
        String result = "" + Character.toUpperCase((char) bytes[0]) + Character.toUpperCase((char) bytes[1]);
        if (!result.equals("KA")) {

            // Some VForms files have a 'setup' record at the beginning of the file, ending with a 0xFF byte, which we need to skip

            file.seek(0);

            int byte1 = 0;
            int counter = 0;

            try {

                // At most 255 bytes are scanned for 0xFF. Any read error, end of file included,
                // becomes a format error.
                while (byte1 != 255) {

                    ++counter;
                    if (counter > 255)
                        throw new IOException("Unrecognized file format.");

                    byte1 = file.readByte();
                    // readByte's signed result is masked so that 0xFF compares equal to 255.
                    byte1 = byte1 & 0xFF;
                }
            } catch (Exception e) {
                throw new IOException("Unrecognized file format.");
            }

            // The file pointer now sits just past the 0xFF byte, and that position becomes the
            // base for every block position.
            seekOffset = file.getFilePointer();
            bytes = getRecordBytes(true);
            if ((bytes == null) || (bytes.length == 0))
                throw new IOException("Unrecognized file format.");

            result = "" + Character.toUpperCase((char) bytes[0]) + Character.toUpperCase((char) bytes[1]);
            if (!result.equals("KA"))
                throw new IOException("Unrecognized file format.");
        }

        // Offsets are into the record body, which starts after the 2-byte length word, so offset
        // 30 is byte 32 of the block.
        numberOfActualRecords = getInteger(bytes, 32);
        numberOfKKARecords = getInteger(bytes, 22);

        recordSize = getInteger(bytes, 30);
        // The header gives the block size in 2-byte words; doubling gives bytes, so 128 words
        // become 256 bytes. It must be set before any further getRecordBytes call, which then
        // checks alignment against it.
        recordSize *= 2;

        bTreeDepth = getInteger(bytes, 24);
        numberOfKeyBlocks = getInteger(bytes, 36);
        rootBlock = getInteger(bytes, 38);
        keyLength = getInteger(bytes, 44);

        // The root block number times the block size, computed in long; initBTree adds seekOffset.
        long seekNumber = rootBlock;
        seekNumber *= recordSize;
        rootBTree = initBTree(seekNumber);

        if (rootBTree == null)
            throw new IOException("Unrecognized file format.");

        // Leaves the walk on the first key, so the first getNextVFormRecordBlock returns the first
        // record in key order.
        seekToBeginning();

    }

    /*--------------------------------------------------------------------------
    Description:   Performs initialization of the BTree
    Parameter(s):  (1) - file seek offset
    Return Value:  BTree instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private BTree initBTree(final long seekNumber) throws IOException {

        // Key block layout, every value a 2-byte word: a leading 0, the key count, two skipped
        // words, then for each key a child block, keyLength key bytes, a record number and a line
        // number. A final word gives the right child block.
        file.seek(seekNumber + seekOffset);
        int nextRecord = readInteger();
        // A block whose leading word is not 0, or that has no keys, is rejected. For the root
        // block this makes init fail.
        if (nextRecord != 0)
            return null;

        int totalKeys = readInteger();
        if (totalKeys <= 0)
            return null;

        nextRecord = readInteger();
        nextRecord = readInteger();

        BTree bTree = new BTree();

        for (int i = 0; i < totalKeys; i++) {

            nextRecord = readInteger();
            byte[] keyBytes = new byte[keyLength];
            int rc = file.read(keyBytes);
            if (rc < 0)
                return null;

            String key = getStringFromByteArray(keyBytes);
            int formRecordNumber = readInteger();
            int formRecordLineNumber = readInteger();

            // Recursion moves the file pointer, so it is saved and restored to go on reading this
            // block. The local seekOffset shadows the field and only holds that pointer; the
            // recursive call still adds the field.
            if (nextRecord != 0) {
                long seekOffset = file.getFilePointer();
                // A child block that fails its checks comes back null and is stored the same way
                // as no child.
                BTree newBTree = initBTree(nextRecord * (long) recordSize);
                file.seek(seekOffset);

                bTree.addKey(newBTree,
                             key,
                             formRecordNumber,
                             formRecordLineNumber);
            } else {
                bTree.addKey(null,
                             key,
                             formRecordNumber,
                             formRecordLineNumber);
            }

        }

        nextRecord = readInteger();
        if (nextRecord != 0) {
            long seekOffset = file.getFilePointer();

            BTree newBTree = initBTree(nextRecord * (long) recordSize);
            file.seek(seekOffset);
            bTree.setRightChild(newBTree);
        }

        return bTree;

    }

    /*--------------------------------------------------------------------------
    Description:   Seeks to the beginning of the file
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public void seekToBeginning() {
        // Every seek method resets lastResult so that reading can resume after a walk has reached
        // its end.
        lastResult = true;
        rootBTree.seekToBeginning();
    }

    /*--------------------------------------------------------------------------
    Description:   Seeks to next location in the file
    Parameter(s):  N/A
    Return Value:  (True) if found next location
                   (False)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public boolean seekNext() {
        lastResult = true;
        return rootBTree.seekNext();
    }

    /*--------------------------------------------------------------------------
    Description:   Seeks to previous location in the file
    Parameter(s):  N/A
    Return Value:  (True) if found previous location
                   (False)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public boolean seekPrevious() {
        lastResult = true;
        return rootBTree.seekPrevious();
    }

    /*--------------------------------------------------------------------------
    Description:   Seeks to the value specified as a parameter
    Parameter(s):  (1) - location to seek (usually a key value)
    Return Value:  (True) if found location
                   (False)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public boolean seek(final String value) {
        lastResult = true;
        return rootBTree.seek(value);
    }

    /*--------------------------------------------------------------------------
    Description:   Saves the location in the file
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public void saveLocation() {

        // The BTree position is saved together with lastResult, so a restore also brings back
        // whether the end had been reached.
        if (rootBTree != null)
            rootBTree.saveLocation();

        savedLastResult = lastResult;

    }

    /*--------------------------------------------------------------------------
    Description:   Restores a previously saved location in the file
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public void restoreLocation() {

        if (rootBTree != null)
            rootBTree.restoreLocation();

        lastResult = savedLastResult;

    }

    /*--------------------------------------------------------------------------
    Description:   Closes the file
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public void close() {

        // Errors on close are discarded; close is also called from finalize.
        try {

            if (file != null)
                file.close();

        } catch (Exception e) {
        }

    }

    /*--------------------------------------------------------------------------
    Description:   Get integer value from two bytes starting at the specified
                   offset of the specified byte array
    Parameter(s):  (1) - byte array
                   (2) - starting offset
    Return Value:  Integer value
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public static int getInteger(final byte[] bytes,
                                 final int offset) {

        // Big-endian and sign-extended through short: 0x01 0x00 gives 256, 0xFF 0xFE gives -2. The
        // range is -32768 to 32767.
        return ((short) ((bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF)));

    }

    /*--------------------------------------------------------------------------
    Description:   Get a String object from the specified byte array
    Parameter(s):  (1) - byte array
    Return Value:  String object
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public static String getStringFromByteArray(final byte[] bytes) {

        if (bytes == null)
            return null;

        return getStringFromByteArray(bytes, 0, bytes.length);

    }

    /*--------------------------------------------------------------------------
    Description:   Get a String object from part of the specified byte array,
                   starting at the specified offset and length
    Parameter(s):  (1) - byte array
                 : (2) - starting offset
                 : (3) - length
    Return Value:  String object
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public static String getStringFromByteArray(final byte[] bytes,
                                                final int offset,
                                                final int length) {

        if (bytes == null)
            return null;

        // Each byte maps to the char of the same value, 0 to 255; no character set is applied.
        // offset + length must not run past the array end.
        char[] charArray = new char[length];

        for (int i = offset; i < (offset + length); i++)
            charArray[i - offset] = (char) (bytes[i] & 0xFF);

        return new String(charArray, 0, length);

    }

    /*--------------------------------------------------------------------------
    Description:   Reads an integer value from file at the current file location
    Parameter(s):  N/A
    Return Value:  Integer value
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private int readInteger() throws IOException,
            EOFException {

        if (file == null)
            throw new IOException("No file specified");

        int value = file.readByte();
        value = value & 0xFF;

        int nextValue = file.readByte();

        nextValue = nextValue & 0xFF;
        value = value << 8;
        nextValue = nextValue | value;

        // Same conversion as getInteger, so 0x80 0x00 reads as -32768.
        nextValue = (short) nextValue;

        return nextValue;

    }

    /*--------------------------------------------------------------------------
    Description:   Reads an integer array from the file at the current location
    Parameter(s):  (1) - size
    Return Value:  Integer array
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private int[] readIntegerArray(final int size) throws IOException,
            IllegalArgumentException {

        if (size <= 0)
            throw new IllegalArgumentException("Passed size<=0 parameter");

        int[] array = new int[size];
        for (int i = 0; i < size; i++)
            array[i] = readInteger();

        return array;

    }

    /*--------------------------------------------------------------------------
    Description:   Reads a record from the file at the current file location
                   and returns the record in the form of a byte array
    Parameter(s):  N/A
    Return Value:  Byte array containing the record
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private byte[] getRecordBytes() throws IOException {
        return getRecordBytes(false);
    }

    /**
     * Reads one record at the current position: a 2-byte length word, then the body. Returns null
     * at end of file or when the length word is negative.
     */
    private byte[] getRecordBytes(final boolean isSetupRecord) throws IOException {

        if (file == null)
            throw new IOException("No file specified");

        long fileLocation = file.getFilePointer();

        // Once recordSize is known, each record must start on a block boundary counted from
        // seekOffset. With seekOffset 10 and 256-byte blocks, position 522 passes and 530 throws.
        if ((recordSize >= 0) && ((fileLocation - seekOffset) % recordSize != 0))
            throw new IOException("Unrecognized file format");

        int length = 0;

        try {
            length = readInteger();
        } catch (EOFException e) {
            return null;
        }

        if (length < 0)
            return null;

        if (length == 0) {

            if (isSetupRecord)
                length = 128;
            else
                length = 256;

        }

        // The length word counts its own 2 bytes. For the setup record the remainder is doubled,
        // so the default of 128 gives a 252-byte body; an ordinary record's default of 256 gives
        // 254 bytes.
        length -= 2;
        if (isSetupRecord)
            length *= 2;

        byte[] bytes = new byte[length];
        byte[] returnValue = bytes;

        int rc = 0;

        try {
            // An EOFException still returns the buffer; any other read error gives null.
            file.read(bytes);
        } catch (Exception e) {
            if (e instanceof EOFException)
                return returnValue;

            return null;
        }

        // Skips to the next block boundary. A 98-byte body plus the length word is 100 bytes, so
        // with 256-byte blocks 156 bytes are skipped. While recordSize is -1 this comes out as -1,
        // and nothing is skipped.
        int bytesToSkip = recordSize - ((length + 2) % recordSize);

        if (bytesToSkip > 0) {

            try {
                file.skipBytes(bytesToSkip);
            } catch (Exception e) {
            }

        }

        return returnValue;

    }

    /*--------------------------------------------------------------------------
    Description:   Returns as a byte array the next record location in the file
    Parameter(s):  N/A
    Return Value:  Byte array
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private byte[] getNextRecordBlock() throws IOException {

        int fileSeekNumber = 0;

        if (rootBTree == null)
            return null;

        // lastResult is false when the previous seekNext found no further key, so the walk is
        // over.
        if (!lastResult)
            return null;

        fileSeekNumber = rootBTree.getCurrentRecordNumber();

        if (fileSeekNumber < 0)
            return null;

        byte[] bytes = null;
        // Block position is seekOffset + record number * block size, computed in long. With
        // seekOffset 10, record 3 and 256-byte blocks this is byte 778.
        file.seek(seekOffset + fileSeekNumber * (long) recordSize);

        bytes = getRecordBytes();
        // The BTree advances after the read, so the record at the last key is still returned once
        // and the following call returns null.
        lastResult = seekNext();

        return bytes;

    }

    /*--------------------------------------------------------------------------
    Description:   Returns as an instance of VFormRecord the next record
                   location in the file
    Parameter(s):  N/A
    Return Value:  VFormRecord instance
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public VFormRecord getNextVFormRecordBlock() {

        // Any exception, such as a record constructor reading past a short buffer, is swallowed
        // and reported as null, which every caller treats as the end of the records.
        VFormRecord vFormRecord = null;

        try {
            vFormRecord = innerGetNextVFormRecordBlock();
        } catch (Exception e) {
        }

        return vFormRecord;

    }

    protected VFormRecord innerGetNextVFormRecordBlock() {

        if (file == null)
            return null;

        byte[] bytes = null;

        try {
            bytes = getNextRecordBlock();
        } catch (Exception e) {
            return null;
        }

        if ((bytes == null) || (bytes.length == 0))
            return null;

        byte chr = 0;

        try {
            chr = bytes[0];
        } catch (Exception e) {
        }

        VFormRecord vFormRecord = null;

        // The record type is the upper-cased first byte, so lowercase IDs dispatch the same way.
        // Types not listed get the base VFormRecord.
        char firstChar = Character.toUpperCase((char) chr);
        switch (firstChar) {
            case '0':
                vFormRecord = new ZeroVFormRecord(bytes);
                break;
            case '1':
                vFormRecord = new OneVFormRecord(bytes);
                break;
            case '2':
                vFormRecord = new TwoVFormRecord(bytes);
                break;
            case '3':
                vFormRecord = new ThreeVFormRecord(bytes);
                break;
            case 'B':
                vFormRecord = new BVFormRecord(bytes);
                break;
            case 'D':
                vFormRecord = new DVFormRecord(bytes);
                break;
            case 'E':
                vFormRecord = new EVFormRecord(bytes);
                break;
            case 'F':
                vFormRecord = new FVFormRecord(bytes);
                break;
            case 'G':
                vFormRecord = new GVFormRecord(bytes);
                break;
            case 'H':
                vFormRecord = new HVFormRecord(bytes);
                break;
            case 'I':
                vFormRecord = new IVFormRecord(bytes);
                break;
            case 'J':
                vFormRecord = new JVFormRecord(bytes);
                break;
            case 'K':
                vFormRecord = new KVFormRecord(bytes);
                break;
            case 'L':
                vFormRecord = new LVFormRecord(bytes);
                break;
            case 'M':
                vFormRecord = new MVFormRecord(bytes);
                break;
            case 'N':
                vFormRecord = new NVFormRecord(bytes);
                break;
            case 'O':
                vFormRecord = new OVFormRecord(bytes);
                break;
            case 'P':
                vFormRecord = new PVFormRecord(bytes);
                break;
            case 'Q':
                vFormRecord = new QVFormRecord(bytes);
                break;
            case 'R':
                vFormRecord = new RVFormRecord(bytes);
                break;
            case 'S':
                vFormRecord = new SVFormRecord(bytes);
                break;
            case 'T':
                vFormRecord = new TVFormRecord(bytes);
                break;
            case 'V':
                vFormRecord = new VVFormRecord(bytes);
                break;
            case 'W':
                vFormRecord = new WVFormRecord(bytes);
                break;
            default:
                vFormRecord = new VFormRecord(bytes);
                break;
        }

        return vFormRecord;

    }

    /*--------------------------------------------------------------------------
    Description:   Main entry into program
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public static void main(String[] args) {

        String filename = null;

        // Both usage errors and open failures exit with status 0.
        if ((args == null) || ((args.length != 1) && (args.length != 2))) {
            System.out.println("Usage:");
            System.out.println("    VFormReader <filename>");
            System.out.println("or  VFormReader <filename> code           ; for code records only");
            System.exit(0);
        }

        filename = args[0];

        boolean displayCodeRecordsOnly = false;

        // "code" is matched ignoring case and surrounding blanks, and limits output to K through Q
        // records.
        if ((args.length == 2) && args[1].trim().toLowerCase().equals("code"))
            displayCodeRecordsOnly = true;

        VFormReader form = null;

        try {
            form = new VFormReader(filename);
        } catch (Exception e) {
            System.out.println("An exception occurred while opening file '" + filename + "': ");
            e.printStackTrace(System.out);
            System.exit(0);
        }

        System.out.println("=====================");
        System.out.println("Number of actual records: " + form.getNumberOfActualRecords());
        System.out.println("Number of KKA records: " + form.getNumberOfKKARecords());
        System.out.println("BTree depth: " + form.getBTreeDepth());
        System.out.println("Number of key blocks: " + form.getNumberOfKeyBlocks());

        int counter = 0;

        while (true) {

            VFormRecord record = form.getNextVFormRecordBlock();

            if (record == null)
                break;

            if (!displayCodeRecordsOnly ||
                    (record instanceof KVFormRecord) ||
                    (record instanceof LVFormRecord) ||
                    (record instanceof MVFormRecord) ||
                    (record instanceof NVFormRecord) ||
                    (record instanceof OVFormRecord) ||
                    (record instanceof PVFormRecord) ||
                    (record instanceof QVFormRecord)) {
                System.out.println("=====================");
                System.out.println(record.toString());

                ++counter;
            }

        }

        System.out.println("=====================");
        System.out.println("Number of blocks displayed: " + counter);

        form.close();

    }

    /*--------------------------------------------------------------------------
    Description:   Used to automatically close the file
    Parameter(s):  N/A
    Return Value:  N/A
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    @Override
    public void finalize() {
        close();
    }

    /*--------------------------------------------------------------------------
    Description:   Load the first K record within file
    Parameter(s):  N/A
    Return Value:  KVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public KVFormRecord loadKRecord() {

        // This and the other load and get methods move the shared walk position. A caller
        // iterating with getNextVFormRecordBlock must wrap them in saveLocation and
        // restoreLocation.
        seekToStartOfRecordType("K");

        KVFormRecord kRecord = null;

        // The result of the seek is not checked; the type test on the next record read decides
        // what is returned.
        VFormRecord vFormRecord = retrieveNextRecord();
        if (vFormRecord == null)
            return null;

        if (vFormRecord instanceof KVFormRecord)
            kRecord = (KVFormRecord) vFormRecord;

        return kRecord;

    }

    /*--------------------------------------------------------------------------
    Description:   Load the first N record within file
    Parameter(s):  N/A
    Return Value:  NVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public NVFormRecord loadNRecord() {

        seekToStartOfRecordType("N");

        NVFormRecord nRecord = null;

        VFormRecord vFormRecord = retrieveNextRecord();
        if (vFormRecord == null)
            return null;

        if (vFormRecord instanceof NVFormRecord)
            nRecord = (NVFormRecord) vFormRecord;

        return nRecord;

    }

    /*--------------------------------------------------------------------------
    Description:   Load the P record within file for the specified form name
    Parameter(s):  (1) - form name (could have leading/trailing blanks)
    Return Value:  PVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public PVFormRecord loadPRecord(final String formName) {

        if (formName == null)
            return null;

        String localFormName = formName.trim();

        seekToStartOfRecordType("P");

        PVFormRecord pRecord = null;

        while (true) {

            VFormRecord vFormRecord = retrieveNextRecord();
            if (vFormRecord == null)
                break;

            // Stops at the first non-P record, so P records must be contiguous in key order after
            // seeking to P. Form names are compared trimmed and case-sensitively.
            if (!(vFormRecord instanceof PVFormRecord))
                break;

            pRecord = (PVFormRecord) vFormRecord;
            String whatFormName = pRecord.getFormName();

            if ((whatFormName != null) && (whatFormName.trim().equals(localFormName)))
                return pRecord;

        }

        return null;

    }

    /*--------------------------------------------------------------------------
    Description:   Load the M record within file for the specified form name
                   (if not found, returns the last M record read)
    Parameter(s):  (1) - form name (could have leading/trailing blanks)
    Return Value:  MVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public MVFormRecord loadMRecord(final String formName) {

        if (formName == null)
            return null;

        String localFormName = formName.trim();

        seekToStartOfRecordType("M");

        MVFormRecord mRecord = null;

        while (true) {

            VFormRecord vFormRecord = retrieveNextRecord();
            if (vFormRecord == null)
                break;

            if (!(vFormRecord instanceof MVFormRecord))
                break;

            mRecord = (MVFormRecord) vFormRecord;
            String whatFormName = mRecord.getFormName();

            if ((whatFormName != null) && (whatFormName.trim().equals(localFormName)))
                return mRecord;

        }

        // Null only when no M record is read at all.
        return mRecord;

    }

    /*--------------------------------------------------------------------------
    Description:   Load the O record within file for the specified form name
    Parameter(s):  (1) - form name (could have leading/trailing blanks)
    Return Value:  OVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public OVFormRecord loadORecord(final String formName) {

        if (formName == null)
            return null;

        String localFormName = formName.trim();

        seekToStartOfRecordType("O");

        OVFormRecord oRecord = null;

        while (true) {

            VFormRecord vFormRecord = retrieveNextRecord();
            if (vFormRecord == null)
                break;

            if (!(vFormRecord instanceof OVFormRecord))
                break;

            oRecord = (OVFormRecord) vFormRecord;
            String whatFormName = oRecord.getFormName();

            if ((whatFormName != null) && (whatFormName.trim().equals(localFormName)))
                return oRecord;

        }

        return null;

    }

    /*--------------------------------------------------------------------------
    Description:   Load the O records within file for the specified form name
                   (if null form name is passed, then returns all the O records)
    Parameter(s):  (1) - form name (could have leading/trailing blanks)
    Return Value:  Array of OVFormRecord instances (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public OVFormRecord[] loadORecords(final String formName) {

        // A blank name is treated like null and selects every O record.
        String localFormName = formName;

        if (localFormName != null) {
            localFormName = localFormName.trim();
            if (localFormName.length() == 0)
                localFormName = null;
        }

        ArrayList oRecordVector = new ArrayList();

        OVFormRecord oRecord = null;
        if (localFormName != null) {
            // With a name, collection starts at the first O record of that name; without one, at
            // the first O record.
            oRecord = loadORecord(localFormName);
        } else {
            seekToStartOfRecordType("O");
            VFormRecord firstRecord = retrieveNextRecord();
            if (firstRecord instanceof OVFormRecord)
                oRecord = (OVFormRecord) firstRecord;
        }
        if (oRecord == null)
            return null;

        String whatFormName = null;

        while (true) {

            boolean oTypeIsBlank = false;
            whatFormName = oRecord.getFormName();

            if (whatFormName != null)
                whatFormName = whatFormName.trim();

            // O records with a blank name are collected only when no name was given. With a name,
            // those and records of other names are passed over until a non-O record ends the loop.
            if ((whatFormName == null) || (whatFormName.length() == 0))
                oTypeIsBlank = true;

            if (!oTypeIsBlank) {

                if ((localFormName == null) || localFormName.equals(whatFormName))
                    oRecordVector.add(oRecord);

                VFormRecord vFormRecord = retrieveNextRecord();
                if ((vFormRecord != null) && (vFormRecord instanceof OVFormRecord))
                    oRecord = (OVFormRecord) vFormRecord;
                else
                    break;

            } else {

                if (localFormName == null)
                    oRecordVector.add(oRecord);

                VFormRecord vFormRecord = retrieveNextRecord();
                if ((vFormRecord != null) && (vFormRecord instanceof OVFormRecord))
                    oRecord = (OVFormRecord) vFormRecord;
                else
                    break;

            }

        }

        int size = oRecordVector.size();
        // An empty result is returned as null, never as an empty array.
        if (size == 0)
            return null;

        OVFormRecord[] oRecords = new OVFormRecord[size];
        oRecordVector.toArray(oRecords);

        return oRecords;

    }

    /*--------------------------------------------------------------------------
    Description:   Retrieve all of the terminal names within all L records
                   within file
    Parameter(s):  N/A
    Return Value:  Array of String instances (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public String[] getAllLRecordTerminalNames() {

        seekToStartOfRecordType("L");

        ArrayList lRecordTerminalNames = new ArrayList();

        while (true) {

            VFormRecord vFormRecord = retrieveNextRecord();
            // instanceof is false for null, so the end of data also ends the loop. Names are kept
            // untrimmed, one per L record, duplicates included.
            if (!(vFormRecord instanceof LVFormRecord))
                break;

            String terminalName = ((LVFormRecord) vFormRecord).getTerminalName();
            lRecordTerminalNames.add(terminalName);

        }

        int size = lRecordTerminalNames.size();
        if (size == 0)
            return null;

        String[] terminalNames = new String[size];
        lRecordTerminalNames.toArray(terminalNames);

        return terminalNames;

    }

    /*--------------------------------------------------------------------------
    Description:   Retrieve all of the form names within all L records
                   within file
    Parameter(s):  (1) - terminal name (could have leading/trailing blanks
                         or it could be null)
    Return Value:  Array of String instances (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public String[] getAllLRecordFormNames(String terminalName) {

        // A blank terminal name matches every L record.
        if ((terminalName != null) && (terminalName.trim().length() == 0))
            terminalName = null;

        seekToStartOfRecordType("L");

        ArrayList lRecordFormNames = new ArrayList();

        while (true) {

            VFormRecord vFormRecord = retrieveNextRecord();
            if (!(vFormRecord instanceof LVFormRecord))
                break;

            if (terminalName != null) {
                String whatTerminalName = ((LVFormRecord) vFormRecord).getTerminalName();
                // Terminal names are compared trimmed and ignoring case; form names are returned
                // untrimmed.
                if ((whatTerminalName == null) ||
                        !terminalName.trim().equalsIgnoreCase(whatTerminalName.trim()))
                    continue;
            }

            String formName = ((LVFormRecord) vFormRecord).getFormName();
            lRecordFormNames.add(formName);

        }

        int size = lRecordFormNames.size();
        if (size == 0)
            return null;

        String[] formNames = new String[size];
        lRecordFormNames.toArray(formNames);

        return formNames;

    }

    /*--------------------------------------------------------------------------
    Description:   Load the L record within file
    Parameter(s):  (1) - terminal name (could have leading/trailing blanks)
    Return Value:  LVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public LVFormRecord loadLRecord(final String terminalName) {
        return loadLRecord(terminalName,
                null,
                -1);
    }

    /*--------------------------------------------------------------------------
    Description:   Load the L record within file
    Parameter(s):  (1) - terminal name (could have leading/trailing blanks)
                   (2) - form number
    Return Value:  LVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public LVFormRecord loadLRecord(final String terminalName,
                                    final int formNumber) {
        return loadLRecord(terminalName,
                null,
                formNumber);
    }

    /*--------------------------------------------------------------------------
    Description:   Load the L record within file
    Parameter(s):  (1) - terminal name (could have leading/trailing blanks)
                   (2) - form name (could have leading/trailing blanks)
    Return Value:  LVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public LVFormRecord loadLRecord(final String terminalName,
                                    final String formName) {
        return loadLRecord(terminalName,
                formName,
                -1);
    }

    /*--------------------------------------------------------------------------
    Description:   Load the L record within file
    Parameter(s):  (1) - terminal name (could have leading/trailing blanks)
                   (2) - form name (could have leading/trailing blanks)
                   (3) - form number
    Return Value:  LVFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    public LVFormRecord loadLRecord(final String terminalName,
                                    final String formName,
                                    final int formNumber) {

        // Selection order: the terminal name first (trimmed, ignoring case, with blank meaning
        // any). Then the form name if given (trimmed, exact), else the form number if it is 0 or
        // more, else the first record for the terminal.
        seekToStartOfRecordType("L");

        String localTerminalName = terminalName;
        if (localTerminalName != null) {
            localTerminalName = localTerminalName.trim();
            if (localTerminalName.length() == 0)
                localTerminalName = null;
        }

        String localFormName = formName;
        if (localFormName != null) {
            localFormName = localFormName.trim();
            if (localFormName.length() == 0)
                localFormName = null;
        }

        LVFormRecord lRecord = null;
        VFormRecord vFormRecord = null;

        while (true) {

            vFormRecord = retrieveNextRecord();

            if (vFormRecord == null)
                break;

            if (!(vFormRecord instanceof LVFormRecord))
                break;

            lRecord = (LVFormRecord) vFormRecord;

            if (localTerminalName != null) {

                String whatTerminalName = lRecord.getTerminalName();
                if (whatTerminalName == null)
                    continue;

                whatTerminalName = whatTerminalName.trim();
                // An L record with a blank terminal name never matches a requested terminal.
                if ((whatTerminalName.length() == 0) ||
                        !(localTerminalName.equalsIgnoreCase(whatTerminalName)))
                    continue;

            }

            // A given form name takes precedence, and formNumber is then ignored.
            if (localFormName != null) {

                String whatFormName = lRecord.getFormName();

                if (whatFormName != null)
                    whatFormName = whatFormName.trim();

                if ((whatFormName != null) && (whatFormName.length() > 0) &&
                        (localFormName.equals(whatFormName)))
                    return lRecord;

            } else if (formNumber < 0) {
                return lRecord;
            } else {

                if (formNumber == lRecord.getFormNumber())
                    return lRecord;

            }

        }

        return null;

    }

    /*--------------------------------------------------------------------------
    Description:   Seeks to the start of the specified record type
    Parameter(s):  (1) - record type
    Return Value:  (True) if successful
                   (False)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private boolean seekToStartOfRecordType(final String recordType) {

        boolean returnValue = false;

        try {
            // Exceptions from the BTree are swallowed and reported as false.
            returnValue = seek(recordType);
        } catch (Exception e) {
        }

        return returnValue;

    }

    /*--------------------------------------------------------------------------
    Description:   Retrieve next record
    Parameter(s):  N/A
    Return Value:  VFormRecord instance (null if error)
    Input/Output:  N/A
    ----------------------------------------------------------------------------
    */

    private VFormRecord retrieveNextRecord() {
        return getNextVFormRecordBlock();
    }

}
