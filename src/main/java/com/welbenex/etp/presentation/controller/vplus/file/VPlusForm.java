package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.LVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.OVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;

/**
 * I represent a single form within a forms set repository.
 * 
 * 
 */
public class VPlusForm
{
    /**
     * Form specific data, including the field descriptions, screen and code.
     */
    private LVFormRecord lRecord;

    /**
     * Form specific data related to field names.
     */
    private MVFormRecord mRecord;

    /**
     * Form specific data related to function key labels and color pair selections.
     */
    private PVFormRecord pRecord;

    /**
     * Form specific data related to messages.
     */
    private OVFormRecord[]oRecord;

    /**
     * Field descriptions of this form, built on first request.
     */
    private FieldDescription[]fieldDescriptions;

    /**
     * Create a new instance.
     * 
     * @param lRecord an instance of LVFormRecord
     * @param mRecord an instance of MVFormRecord
     * @param pRecord an instance of PVFormRecord
     * @param oRecord an array of OVFormRecord
     */
    VPlusForm(LVFormRecord lRecord, MVFormRecord mRecord, PVFormRecord pRecord, OVFormRecord[]oRecord)
    {
        // mRecord, pRecord and oRecord may be null; their accessors return null then. lRecord is
        // used unchecked.
        this.lRecord = lRecord;
        this.mRecord = mRecord;
        this.pRecord = pRecord;
        this.oRecord = oRecord;
    }

    /**
     * Get the String corresponding to the raw bytes.
     * 
     * @param bytes an array of bytes
     * @return a string
     */
    private String getStringFromByteArray(byte[]bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        return getStringFromByteArray(bytes, 0, bytes.length);
    }

    /**
     * Get the String corresponding to the specified region of the backing raw bytes.
     * 
     * @param bytes an array of bytes
     * @param start a subscript into bytes
     * @param len a value
     * @return a string
     */
    private String getStringFromByteArray(byte[]bytes, int start, int len)
    {
        // A null array gives null, not an empty string.
        if (bytes == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        int end = start + len;
        for (int i=start; i<end; i++)
        {
            // Each byte becomes the character of the same value, 0 to 255, without charset
            // decoding. start plus len must stay within the array.
            sb.append((char)(bytes[i] & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Get the name of this form.
     * 
     * @return a string
     */
    public String getFormName()
    {
        return lRecord.getFormName();
    }

    /**
     * Get the number of this form.
     * 
     * @return an integer
     */
    public int getFormNumber()
    {
        return lRecord.getFormNumber();
    }

    /**
     * Get the name of the next form.
     * 
     * @return a string
     */
    public String getNextFormName()
    {
        return lRecord.getNextFormName();
    }

    /**
     * Get the number of fields in this form.
     * 
     * @return an integer
     */
    public int getNumberOfFields()
    {
        return lRecord.getNumberOfFields();
    }

    /**
     * Get the highest field number.
     * 
     * @return an integer
     */
    public int getHighestFieldNumber()
    {
        return lRecord.getHighestFieldNumber();
    }

    /**
     * Get the number of lines on this form.
     * 
     * @return an integer
     */
    public int getNumberOfLines()
    {
        return lRecord.getNumberOfLines();
    }

    /**
     * Get the current form option number.
     * 
     * @return an integer
     */
    public int getCurrentFormOptionNumber()
    {
        return lRecord.getCurrentFormOptionNumber();
    }

    /**
     * Get the next form option number.
     * 
     * @return an integer
     */
    public int getNextFormOptionNumber()
    {
        return lRecord.getNextFormOptionNumber();
    }

    /**
     * Get the length of the data buffer.
     * 
     * @return an integer
     */
    public int getDataBufferLength()
    {
        return lRecord.getDataBufferLength();
    }

    /**
     * Get the index into the INIT p-code section.
     * 
     * @return an integer
     */
    public int getIndexIntoINITPhaseCodeRecord()
    {
        return lRecord.getIndexIntoINITPhaseCodeRecord();
    }

    /**
     * Get the index into the FIELD p-code section.
     * 
     * @return an integer
     */
    public int getIndexIntoFIELDPhaseCodeRecord()
    {
        return lRecord.getIndexIntoFIELDPhaseCodeRecord();
    }

    /**
     * Get the index into the FINISH p-code section.
     * 
     * @return an integer
     */
    public int getIndexIntoFINISHPhaseCodeRecord()
    {
        return lRecord.getIndexIntoFINISHPhaseCodeRecord();
    }

    /**
     * Get the generated form code.
     * 
     * @return an array of bytes
     */
    public byte[]getCode()
    {
        return lRecord.getCode();
    }

    /**
     * Get the field descriptions for this form.
     * 
     * @return an array of field descriptions
     */
    public FieldDescription[]getFieldDescriptions()
    {
        // Built once and then returned as is. A null result is not kept, so it is asked for again
        // on each call.
        if (fieldDescriptions != null)
        {
            return fieldDescriptions;
        }

        // Name, initial value and screen order are set on the objects lRecord returns.
        fieldDescriptions = lRecord.getFieldDescriptions();
        if (fieldDescriptions != null)
        {
            String[]allFieldNames = getFieldNames();
            byte[]initBuf = getInitialValuesBuffer();
            int[]screenOrders = getFieldScreenOrders();

            int pos;
            int len;
            String s;
            int len2 = fieldDescriptions.length;
            for (int i=0; i<len2; i++)
            {
                // set name on field description objects
                if (allFieldNames != null && allFieldNames.length > i)
                {
                    fieldDescriptions[i].setName(allFieldNames[i]);
                }

                // set initial value on field description objects
                pos = fieldDescriptions[i].getInitBufferPos();
                len = fieldDescriptions[i].getInitBufferLength();
                // With a length of zero or less, the initial value is the empty string. With a
                // positive length but no initial values buffer, it is null.
                if (len > 0)
                {
                    s = getStringFromByteArray(initBuf, pos, len);
                    fieldDescriptions[i].setInitialValue(s);
                }
                else
                {
                    fieldDescriptions[i].setInitialValue("");
                }

                // set screen order on field description objects
                pos = fieldDescriptions[i].getFieldNumber() - 1;
                if (pos >= 0 && pos < screenOrders.length)
                {
                    fieldDescriptions[i].setScreenOrder(screenOrders[pos]);
                }
            }
        }

        return fieldDescriptions;
    }

    /**
     * Get the field screen orders.
     * 
     * @return an array of integers
     */
    public int[]getFieldScreenOrders()
    {
        return lRecord.getFieldScreenOrders();
    }

    /**
     * Get the initial values buffer.
     * 
     * @return an array of bytes
     */
    public byte[]getInitialValuesBuffer()
    {
        return lRecord.getInitialValuesBuffer();
    }

    /**
     * Get the entire screen.
     * @return an array of bytes
     */
    public byte[]getScreen()
    {
        return lRecord.getScreen();
    }

    // ----------------------------- //

    /**
     * Get the field names supplied with this form.
     * @return a String[]
     */
    public String[]getFieldNames()
    {
        if (mRecord == null)
        {
            return null;
        }

        return mRecord.getFieldNames();
    }

    // ----------------------------- //

    /**
     * Get the function key labels supplied with this form.
     * @return a String[][]
     */
    public String[][]getFunctionKeyLabels()
    {
        if (pRecord == null)
        {
            return null;
        }

        return pRecord.getFunctionKeyLabels();
    }

    // ----------------------------- //

    /**
     * Get the color selections for this form.
     * @return an array of integers
     */
    public int[]getColorPairSelections()
    {
        if (pRecord == null)
        {
            return null;
        }

        return pRecord.getColorPairSelections();
    }

    // ----------------------------- //

    /**
     * Get the message numbers for this form.
     * @return an array of integers
     */
    public int[]getMessageNumbers()
    {
        if (oRecord == null)
        {
            return null;
        }
        // One number per O record, in the same order as getMessages.
        int len = oRecord.length;
        int[]messageNumbers = new int[len];
        for (int i=0; i < len; i++)
        {
            messageNumbers[i] = oRecord[i].getMessageNumber();
        }

        return messageNumbers;
    }

    /**
     * Get the message text for this form.
     * @return a String[]
     */
    public String[]getMessages()
    {
        if (oRecord == null)
        {
            return null;
        }
        int len = oRecord.length;
        String[]messages = new String[len];
        for (int i=0; i < len; i++)
        {
            messages[i] = oRecord[i].getMessage();
        }

        return messages;
    }

}
