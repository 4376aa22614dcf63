package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class encapsulates the behavior of IMS Program Communication Blocks. This
 * class can be used by applications to get Transaction Related data like SPA length,
 * program name, terminal name, user id, group name, date, time etc.
 * 
 * <p>
 * The fields of the PCB can be set and this object can be written into a
 * ByteBuffer to be sent to the server, or read back from a ByteBuffer.
 */
public class PCB {

    /* Size of the PCB to be returned to the terminal */
    public static final int SIZE = 60;

    /* The total size of the PCB segment that will be send (includes header) */
    public static final int SEND_SIZE = 71;

    /**
     * Offsets within the 60-byte PCB returned by getPcbByteArray: terminal name 0..7, reserved
     * 8..9, status 10..11.
     */
    private static final int PCB_RESERVED_OFFSET = 8;
    private static final int PCB_STATUS_OFFSET = 10;

    /**
     * Multipliers that place date and time parts into decimal digit positions before packing.
     */
    private static final long YEAR_FORMAT = 1000;
    private static final long HOUR_FORMAT = 10000000000L;
    private static final long MIN_FORMAT = 100000000L;
    private static final long SEC_FORMAT = 1000000L;
    private static final long TIME_FORMAT_HOUR = 100000;
    private static final long TIME_FORMAT_MIN = 1000;
    private static final long TIME_FORMAT_SEC = 10;
    private static final long TIME_FORMAT_MILLI = 100;
    
    /* Sequence number generator */
    private static AtomicInteger seqNoGen = new AtomicInteger();

    /* Default value for fields of 8 characters */
    private static final String EIGHT_BLANKS = "        ";

    private String programName = EIGHT_BLANKS;
    private short spaSize = (short) 0;
    private boolean trace;
    private String terminalName = EIGHT_BLANKS;
    private String statusCode = "  ";    
    private int seqNum = -1;
    private String outputDescriptor = EIGHT_BLANKS;
    private String userId = EIGHT_BLANKS;
    private String groupName = EIGHT_BLANKS;
    private ImsReservedStatus imsReserved = ImsReservedStatus.TX;

    // get the date and time to populate the fields later
    private GregorianCalendar cal = new GregorianCalendar();
    /**
     * Date and time are taken once when the object is created, not when it is written.
     */
    private int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
    private int year = cal.get(Calendar.YEAR);
    private int hour = cal.get(Calendar.HOUR_OF_DAY);
    private int min = cal.get(Calendar.MINUTE);
    private int sec = cal.get(Calendar.SECOND);
    private int millis = cal.get(Calendar.MILLISECOND);

    public enum ImsReservedStatus {
        CX, PX, TX, NX
    }

    /**
     * gets the application name from the PCB
     * @return program name
     */
    public String getProgramName() {
        return programName;
    }

    /** 
     * Used when sending data to the server, sets the application name into
     * the PCB structure
     * @param programName program name
     */
    public void setProgramName(String programName) {

        // A null name or one over 8 characters is rejected rather than truncated.
        if (null != programName && programName.length() <= 8) {
            this.programName = programName;
        } else
            throw new IllegalArgumentException("programName.length > 8");
    }

    /**
     * sets the Scratch PAD area size in the PCB
     * @param spaSize size of scratch pad area
     */
    public void setSpaSize(short spaSize) {
        this.spaSize = spaSize;
    }

    /**
     * gets the scratch pad area size from the PCB
     * @return size of SPA
     */
    public short getSpaSize() {
        return spaSize;
    }

    /**
     * sets the current terminal name
     * @param terminalName name of the client LU
     */
    public void setTerminalName(String terminalName) {
        if (null != terminalName && terminalName.length() <= 8) {
            this.terminalName = terminalName;
        } else
            throw new IllegalArgumentException("invalid terminal: '" + terminalName
                    + "'");
    }

    /**
     * gets the name of the client LU
     * @return Name of client LU
     */
    public String getTerminalName() {
        return terminalName;
    }

    /**
     * gets the output descriptor from the PCB
     * @return output descriptor
     */
    public String getOutputDescriptor() {
        return outputDescriptor;
    }

    /**
     * sets the output descriptor in the PCB, truncated or blank padded to 8 characters
     * @param outputDescriptor The output descriptor
     */
    public void setOutputDescriptor(String outputDescriptor) {
        // Null becomes blanks. Other values are truncated or blank-padded to 8 characters, e.g.
        // "AB" becomes "AB      ".
        if (null == outputDescriptor) {
            this.outputDescriptor = EIGHT_BLANKS;
        } else {
            if (outputDescriptor.length() > 8) {
                this.outputDescriptor = outputDescriptor.substring(0, 8);
            } else {
                this.outputDescriptor = outputDescriptor;
            }
            while (this.outputDescriptor.length() < 8) {
                this.outputDescriptor = this.outputDescriptor.concat(" ");
            }
        }
    }

    /**
     * Writes the PCB data into the ByteBuffer
     * @param buffer ByteBuffer  into which the PCB data is written for the server
     * 
     * @throws ConverterException In case of the Exception in writing the PCB to the server
     */
    public void write(ByteBuffer buffer) throws ConverterException {
        try {
            if (ConfigurationHandler.getInitInstance().isByteOrderSwitchNeeded()) {
                // This switches the caller's buffer to little-endian and leaves it that way after
                // return.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }
        } catch (InitializationException e) {
            throw new ConverterException("Configuration initialization failed", e);
        }
        if (this.programName == null) {
            throw new IllegalStateException("programName missing");
        }
        buffer.putShort(this.spaSize);
        byte[] temp = CharConverter.toTransactionMonitor(this.programName); 
        buffer.put(temp);                         
        // The program name is zero-padded, not blank-padded, to 8 bytes.
        for (int i = temp.length; i < 8; i++) {
            buffer.put((byte) 0);
        }
                
        buffer.put(this.trace ? (byte) 1 : 0);
        
        temp = CharConverter.toTransactionMonitor(terminalName);
        buffer.put(temp);
        for (int i = temp.length; i < 8; i++) {
            buffer.put((byte) 0);
        }        
        
        // A null reserved status still writes 2 bytes, so later offsets do not shift.
        if ( imsReserved != null ) {
            buffer.put(CharConverter.toTransactionMonitor(imsReserved.toString()));
        }
        else {
            buffer.putShort((short) 0);
        }
        buffer.put(CharConverter.toTransactionMonitor(statusCode));
        // Packed (yy*1000+ddd)*10, e.g. yy 07, day 45: (7*1000+45)*10 = 70450.
        buffer.put(CharConverter.longToPack(((long)year%100 * YEAR_FORMAT + dayOfYear)*10, 4, false));
        // Packed HHMMSS plus tenths, times 10. Example: 13:45:30.678 gives
        // (1300000+45000+300+6)*10 = 13453060.
        buffer.put(CharConverter.longToPack(((long)hour*TIME_FORMAT_HOUR + (long)min*TIME_FORMAT_MIN + (long)sec*TIME_FORMAT_SEC + (long)millis/TIME_FORMAT_MILLI) * 10, 4, false));
        // Every write takes a new number from the counter shared by all instances, including each
        // getPcbByteArray call. The counter wraps to negative after Integer.MAX_VALUE.
        seqNum = seqNoGen.getAndIncrement();
        buffer.putInt(seqNum);
        if (outputDescriptor == null) {
            buffer.put(CharConverter.toTransactionMonitor(EIGHT_BLANKS));
        } else {
            buffer.put(CharConverter.toTransactionMonitor(outputDescriptor));
        }
        buffer.put(CharConverter.toTransactionMonitor(userId));
        // The group name slot is always written as blanks. groupName is only filled by read.
        buffer.put(CharConverter.toTransactionMonitor(EIGHT_BLANKS));
       
        // Packed yyyy*1000+ddd, e.g. 2007045 for day 45.
        buffer.put(CharConverter.longToPack((long)year*YEAR_FORMAT + dayOfYear, 4, true));
        // Packed HHMMSS followed by six millisecond digits, e.g. 13:45:30.678 gives 134530000678.
        buffer.put(CharConverter.longToPack((long)hour*HOUR_FORMAT + (long)min*MIN_FORMAT + (long)sec*SEC_FORMAT + (long)millis, 6, false));

        buffer.put(CharConverter.longToPack(0L, 2, true));
    }


    /**
     * Fills the fields with the values from the ByteBuffer
     * @param buffer FEPMessage Containing the PCB data in 60 bytes received from the server
     * 
     * @throws ConverterException In case of Exception in reading the data from the server
     */
    public void read(ByteBuffer buffer) throws ConverterException {
        try {
            if (ConfigurationHandler.getInitInstance().isByteOrderSwitchNeeded()) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }
        } catch (InitializationException e) {
            throw new ConverterException("Configuration initialization failed", e);
        }
        byte bytes2[] = new byte[2];
        byte bytes8[] = new byte[8];
        buffer.get(bytes8);
        terminalName = CharConverter.fromTransactionMonitor(bytes8);
        buffer.get(bytes2);
        try {
            imsReserved = ImsReservedStatus.valueOf(CharConverter.fromTransactionMonitor(bytes2));
        } catch (IllegalArgumentException e) {
            // Any unrecognised reserved value is read as NX.
            imsReserved = ImsReservedStatus.NX;
        }        

        buffer.get(bytes2);
        statusCode = CharConverter.fromTransactionMonitor(bytes2);
        // Skips the two 4-byte packed date and time fields.
        buffer.position(buffer.position()+8);
        seqNum = buffer.getInt();
        buffer.get(bytes8);
        // The descriptor is trimmed and then re-padded to 8 by the setter.
        setOutputDescriptor(CharConverter.fromTransactionMonitor(bytes8).trim());
        buffer.get(bytes8);
        userId = CharConverter.fromTransactionMonitor(bytes8);
        buffer.get(bytes8);
        groupName = CharConverter.fromTransactionMonitor(bytes8);
        // Skips the trailing packed date, time and 2-byte field, which completes the 60 bytes.
        buffer.position(buffer.position()+12);
    }

    /**
     * returns the PCB in the human readable form in the following format
     * PCB=SPA:[SpaSize];Program:[AppName];Terminal:[TermName];Res:[RES];Userid:[User Name];Group:[GRP];date:[YYYY.DDD];time:[HH:MM:SS.MMMMMM]
     * @return human readable form of the PCB
     */
    public String toString() {
        String result = "PCB=" + "SPA:" + spaSize + ";Program:" + programName + ";Terminal:" + terminalName + ";Res:" + imsReserved + ";Userid:" + userId + ";Group:" + groupName;
        result += String.format(";date:%4d.%03d;time:%02d:%02d:%02d.%06d;", year, dayOfYear, hour, min, sec, millis);
        return result;
    }

    /**
     * gets the user id from the PCB
     * @return Name of the User
     */
    public String getUserId() {
        return userId;
    }

    /**
     * sets the user id in the PCB
     * @param userId Name of the user
     */
    public void setUserId(String userId) {
        // Null is ignored and the previous value kept. Other values are truncated or blank-padded
        // to 8 characters.
        if (userId != null) {
            int length = userId.length(); 
            if ( length > 8 ) {
                this.userId = userId.substring(0,8);
            }
            else if ( length < 8 ) {
                this.userId = userId + EIGHT_BLANKS.substring(0,8-length);
            }
            else {
                this.userId = userId;
            }
        }
    }


    /**
     * gets the sequence number from the PCB
     * @return sequence number
     */
    public int getSequenceNumber() {
        return seqNum;
    }

    /**
     * Gets the reserved two byte value (offset 8) from the PCB
     * @return reserved value
     * 
    */
    public ImsReservedStatus getImsReserved() {
        return imsReserved;
    }

    /** 
     * Sets the reserved two byte value (offset 8) in the PCB
     */
    public void setImsReserved(ImsReservedStatus imsReserved) {
        this.imsReserved = imsReserved;
    }

    /**
     * Gets the PCB as the PcbByteArrays
     * @return PCB in the ByteArray format
     * @throws ConverterException
     */
    public byte[] getPcbByteArray() throws ConverterException {
        byte[] temp = new byte[60];
        // write produces 71 bytes. The 11 skipped bytes are the 2-byte SPA size, the 8-byte
        // program name and the trace byte.
        ByteBuffer bb = ByteBuffer.allocate(71);
        this.write(bb);
        bb.position(11);
        bb.get(temp);
        return temp;
    }

    /** 
     * @param trace trace flag
     */
    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /** 
     * @return trace flag
     */
    public boolean getTrace() {
        return trace;
    }

    public static byte[] clearStatusInPcb(byte[] pcb) {
        return setStatusInPcb(pcb,"  ");
    }

    /**
     * Patches the given array in place and returns the same array. It needs at least 12 bytes, and
     * the converted code must have at least 2 bytes.
     */
    public static byte[] setStatusInPcb(byte[] pcb, String statusCode) {
        byte[] temp = CharConverter.toTransactionMonitor(statusCode);
        pcb[PCB_STATUS_OFFSET] = temp[0];
        pcb[PCB_STATUS_OFFSET+1] = temp[1];
        return pcb;
    }

    public static byte[] setReservedInfoInPcb(byte[] pcb, ImsReservedStatus imsReserved) {
        byte[] temp = CharConverter.toTransactionMonitor(imsReserved.toString());
        pcb[PCB_RESERVED_OFFSET] = temp[0];
        pcb[PCB_RESERVED_OFFSET+1] = temp[1];
        return pcb;
    }

    /**
     * Reads the two reserved bytes at offset 8. An unknown value gives NX.
     */
    public static ImsReservedStatus getReservedInfoFromPcb(byte[] pcb) {
        ImsReservedStatus imsReserved = null;
        byte[] temp = new byte[2];
        temp[0] = pcb[PCB_RESERVED_OFFSET];
        temp[1] = pcb[PCB_RESERVED_OFFSET+1];
        try {
            imsReserved = ImsReservedStatus.valueOf(CharConverter.fromTransactionMonitor(temp));
        } catch (IllegalArgumentException e) {
            imsReserved = ImsReservedStatus.NX;
        }        
        return imsReserved;
    }
    
}
