package com.welbenex.etp.transaction.tn3270.mfs;

import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message description of an MFS format, either an input message (MID)
 * or an output message (MOD).
 */
public class MSG implements Cloneable {

    public enum Type {input, output}

    private List<MField> fields = new ArrayList<MField>();
    private Type type;
    private String label;
    private String nxt;
    private boolean graphic = true;
    
    private Logger logger;


    /**
     * @param label 
     * @param type 
     */
    public MSG(String label, Type type) {
        this.label = label;
        this.type = type;
    }

    /**
     * Method addField.
     * input fields are uppercase when GRAPHIC=YES.
     * cursor fields are never uppercased.
     * 
     * @param field
     *            MField
     */
    public void addField(MField field) {
        // Uppercase is decided from the graphic flag in effect when the field is added. setGraphic
        // applies it again to fields added earlier.
        field.setUppercase(type == Type.input && graphic);
        fields.add(field);
    }

    /**
     * Method getType.
     * 
     * @return Type
     */
    public Type getType() {
        return type;
    }

    /**
     * Method getLabel.
     * 
     * @return String
     */
    public String getLabel() {
        return label;
    }

    /**
     * Method getNxt.
     * 
     * @return String
     */
    public String getNxt() {
        return nxt;
    }

    /**
     * Method setNxt.
     * 
     * @param nextMessage
     *            String
     */
    public void setNxt(String nextMessage) {
        this.nxt = nextMessage;
    }

    /**
     * Search by fieldName for match, if none found then return null
     * 
     * @param fieldName
     *            String
     * @return MField
     */
    public MField getMField(String fieldName) {
        // Returns the first field with the label, or null. Fields without a label never match, and
        // a null fieldName throws.
        for (MField field : fields) {
            if (fieldName.equals(field.getLabel())) {
                return field;
            } 
        }
        return null;
    }

    /**
     * Method getMFields.
     * 
     * @return Iterable
     */
    public Iterable<MField> getMFields() {
        // Returns the live list, not a copy.
        return fields;
    }

    /**
     * Method read.
     * 
     * @param bbuf
     *            ByteBuffer
     */
    public void read(ByteBuffer bbuf) {
        // Fills the fields in list order, and each field takes exactly getLength bytes.
        Iterator<MField> i = fields.iterator();
        MField field;
        while (i.hasNext()) {
            field = i.next();
            if (field.getSystemLiteral() != null) {
                continue;
            }
            byte[] msg = new byte[field.getLength()];
            try {
                // When fewer bytes remain, this get throws BufferUnderflowException without
                // transferring anything, so the remainder is read again below.
                bbuf.get(msg, 0, msg.length);
            } catch (BufferUnderflowException e) {
                int truncatedLength = bbuf.remaining();
                bbuf.get(msg, 0, truncatedLength);
                int unfilled = 0;
                // Every later field is cleared, including system-literal fields, and the outer
                // loop ends because the iterator is exhausted.
                while (i.hasNext()) {
                    unfilled++;
                    i.next().setMessage(null);
                }
                String warning = "only " + bbuf.limit() + " bytes received for " + getLabel() + ". " 
                        + field.getLabel() + " is trunacted to " + truncatedLength + "bytes";
                if (unfilled > 0) {
                    warning += " and " + unfilled + " fields remains unfilled";
                }
                getLogger().log(Level.INFO, warning, e);
            }
            // On underflow the truncated field keeps zero bytes after the data that arrived.
            field.setMessage(msg);
        }
    }

    /**
     * put the message bytes of all fields.
     * 
     * @param bbuf
     *            ByteBuffer
     */
    public void write(ByteBuffer bbuf) {
        // Writes every field, including system-literal ones. The buffer needs room for the sum of
        // all message lengths, or put throws.
        Iterator<MField> i = fields.iterator();
        while (i.hasNext()) {
            byte[] msg = i.next().getMessage();
            bbuf.put(msg);
        }
    }

    /**
     * Method dump.
     * Prints all fields to standard output.
     * 
     * @param dos OutputStream
     */
    public void dump(OutputStream dos) {
        Iterator<MField> i = fields.iterator();
        while (i.hasNext()) {
            System.out.println(i.next().toString());
        }
    }

    /**
     * @return content of first field.
     */
    public String getContentOfFirstField() {
        if (fields.isEmpty()) {
            return null;
        }
        return fields.get(0).getStringValue();
    }

    /**
     * Set content of first field.
     * 
     * @param content
     */
    public void setContentOfFirstField(String content) {
        if (fields.isEmpty()) {
            return;
        }
        fields.get(0).setStringValue(content);
    }
    
    /**
     * Get content of given field.
     * 
     * @param i
     */
    public String getContent(int i) {
        if (fields.isEmpty() || i >= fields.size()) {
            return null;
        }
        return fields.get(i).getStringValue();
    }

    /**
     * Make deep copy of this message.
     * 
	 * @return The clone
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
	    MSG clone = (MSG) super.clone();
	    // Gives the clone its own list of cloned fields, so changing one message does not affect
	    // the other.
	    clone.fields = new ArrayList<MField>();
	    for (MField clonedField: fields) {
	        clone.fields.add((MField) clonedField.clone());
	    }
		return clone;
	}
	
    /**
     * @return entries for IMS log.
     */
    public String getImsLogString() {
        String str = "";
        Iterator<MField> i = fields.iterator();
        while (i.hasNext()) {
            str += i.next().getImsLogString();
            str += ";";
        }
        return str;
    }

    /**
     * Method toString.
     * 
     * @return String
     */
    public String toString() {
        String str = "";
        if (type == Type.input) {
            str += "MID:";
        } else {
            str += "MOD:";
        }
        str += label + ";";
        Iterator<MField> i = fields.iterator();
        while (i.hasNext()) {
            str += i.next();
            str += " | ";
        }
        return str;
    }

    /**
     * @return the logger
     */
    private Logger getLogger() {
        // The logger is looked up on first use under this package's name.
        if (logger == null) {
            logger = Logger.getLogger(this.getClass().getPackage().getName());
        }
        return logger;
    }

    
    /**
     * Set the GRAPHIC flag.
     * Fields of an input message are uppercased when GRAPHIC is set.
     */
    public void setGraphic(boolean graphic) {
        this.graphic = graphic;
        // Only input messages are ever uppercased. Output fields are always reset to no uppercase.
        boolean uppercase = graphic && type == Type.input;
        for (MField field: fields) {
            field.setUppercase(uppercase);
        }
    }

    /**
     * @return the graphic
     */
    public boolean getGraphic() {
        return graphic;
    }

    
    /**
     * Marks the field with the given label as cursor field.
     * @param cursorFieldLabel
     */
    public void markCursorField(String cursorFieldLabel) {
        // A null label or a label not found in this message leaves all fields unchanged.
        if (cursorFieldLabel == null) {
            return;
        }
        MField cursorField = this.getMField(cursorFieldLabel);
        if (cursorField != null) {
            cursorField.setCursorField(true);
        }
    }
}
