/*
 * Checks ProcessingSpecs on its own. It lists a node of phase code given as bytes and checks the
 * error number and message that listing sets. It also runs the field phase, which reads each
 * field's type, data type and buffer slice from a VFormInterface and reports failed edits through
 * setError. A small Form fake serves the field phase from a table of values and collects the
 * reported errors by field number.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessingSpecsTest
{
    static final String NL = System.lineSeparator();

    @Test
    void listsThePhaseCodeAndFlagsAnIndexPastTheCode()
    {
        // Six bytes are read as three 16-bit words, 0x1234, 0xABCD and 0x0001, numbered 0 to 2.
        // Node 1 lists words 1 to 2 in hex and leaves error 0.
        byte[] code = { 0x12, 0x34, (byte) 0xAB, (byte) 0xCD, 0, 1 };
        ProcessingSpecs ps = new ProcessingSpecs();

        assertEquals("Code words 1 to 2 (not decoded):" + NL + "    1: abcd 0001", ps.getNodeInfoAsString(1, code));
        assertEquals(0, ps.getErrorNum());
        assertEquals("(no statements)", ps.getNodeInfoAsString(-1, code));

        // Index 3 is past the last word, so the result is empty and error 1927 is set; a later
        // valid call resets the error to 0.
        assertEquals("", ps.getNodeInfoAsString(3, code));
        assertEquals(1927, ps.getErrorNum());
        assertEquals("1927   Internal error: Invalid node in XEVAL", ps.getErrorMessage());

        ps.getNodeInfoAsString(0, code);
        assertEquals(0, ps.getErrorNum());
    }

    @Test
    void fieldPhaseEditsEachFieldByFieldTypeAndDataType()
    {
        // value, field type, data type -> expected message (null: passes)
        Object[][] fields = {
            { "", "R", "CHAR", "The required field is empty" },
            { "  ", "O", "DIG", null },
            { "", "P", "NUM2", null },
            { "abc", "D", "DIG", null },
            { "abc", "X", "CHAR", "Invalid field type" },
            { " 042 ", "O", "DIG", null },
            { "12a", "O", "DIG", "The field can only contain digits" },
            { "-12", "R", "DIG", "The field cannot contain a negative number (Dtype DIG)" },
            { "-1,000.125", "O", "NUM", null },
            { "1.2.3", "O", "NUM", "The field can only contain a number" },
            { "+5-", "O", "NUM", "The field can only contain a number" },
            { "3.14", "O", "NUM2", null },
            { "3.141", "O", "NUM2", "The field can only contain a number with max 2 decimal places" },
            { "1234", "O", "IMP2", null },
            { "12.345", "O", "IMP2", "The field can only contain a number (2 decimal places implied)" },
            { "02/29/00", "O", "MDY", null },
            { "FEB 7 1986", "O", "MDY", null },
            { "02/30/99", "O", "MDY", "The field must be a valid date, in MDY order" },
            { "7 February 1986", "O", "DMY", null },
            { "31.04.86", "O", "DMY", "The field must be a valid date, in DMY order" },
            { "19860207", "O", "YMD", null },
            { "86 FEBR 7", "O", "YMD", "The field must be a valid date, in YMD order" },
            { "x", "O", "ZZZ", "Internal error: Invalid field data type" },
        };

        // Only rows with a message are expected, keyed by field number i + 1, so every field that
        // passes must report nothing.
        Map<Integer, String> expected = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++)
            if (fields[i][3] != null)
                expected.put(i + 1, (String) fields[i][3]);

        // Worked cases from the table: 02/29/00 in MDY passes, so year 00 is read as a leap year,
        // while 31.04.86 in DMY fails because April has 30 days.
        Form form = new Form(fields);
        // One call edits all the fields and reports each failure through setError.
        new ProcessingSpecs().processFIELD(form, null, 0);
        assertEquals(expected, form.errors);
    }

    /** A form of 16-character fields, field i+1 holding fields[i]. */
    static class Form implements VFormInterface
    {
        final Object[][] fields;
        final Map<Integer, String> errors = new LinkedHashMap<>();

        Form(Object[][] fields)
        {
            this.fields = fields;
        }

        public String getFormName()
        {
            return "EDITS";
        }

        public int getNumberOfFields()
        {
            return fields.length;
        }

        /**
         * Each field is 16 long at buffer position 16 * i and numbered from 1, so field i + 1
         * reads exactly the slice getBuffer padded for it.
         */
        public void getFieldInfo(int numOfEntries, int lengthOfEntry, String formName, FieldInfo[] aFieldInfo)
        {
            for (int i = 0; i < numOfEntries; i++)
            {
                aFieldInfo[i].setFieldNumber(i + 1);
                aFieldInfo[i].setFieldLength(16);
                aFieldInfo[i].setBufferPosition(16 * i);
                aFieldInfo[i].setFieldType((String) fields[i][1]);
                aFieldInfo[i].setDataType((String) fields[i][2]);
            }
        }

        public String getBuffer(boolean removeTrailingSpaces)
        {
            // Pads every value with spaces to 16 characters and ignores removeTrailingSpaces; a
            // value longer than 16 would shift every later field.
            StringBuilder sb = new StringBuilder();
            for (Object[] f : fields)
                sb.append(String.format("%-16s", f[0]));
            return sb.toString();
        }

        public void setError(int fieldNumber, String errorMessage, boolean renewFunctionKeys)
        {
            // A second error for the same field replaces the first.
            errors.put(fieldNumber, errorMessage);
        }
    }
}
