package com.welbenex.etp.presentation.controller.vplus.file.reader;

import com.welbenex.etp.presentation.controller.vplus.VPlusStatus;

import java.time.YearMonth;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The processing specifications of a form.
 * <p>
 * The compiled statements (the code of the L record: 16-bit words, with an index per
 * phase) are listed as words; their byte-code is not decoded here, so the INIT and
 * FINISH phases run no statements. The FIELD phase runs the edits every field gets
 * from its field type and data type (VFIELDEDITS):
 * <ul>
 * <li>field type D (display only) is not edited, O (optional) only when not blank,
 * P (process) also when blank; R (required) must not be blank (202); other types 203;</li>
 * <li>a blank value passes every data type;</li>
 * <li>CHAR takes anything; DIG digits only (204, 328 with a minus sign); NUM a number,
 * commas and a sign allowed (205); NUMn a number with at most n decimal places (206);
 * IMPn a number with at most n decimal places (207); MDY, DMY and YMD a valid date in
 * that order (209, 208, 210), numeric or with the month name or its three-letter
 * abbreviation, 2- or 4-digit year, parts separated by blanks / - . or , or, without
 * separators, 6 or 8 digits; other data types 211.</li>
 * </ul>
 * A field failing an edit is flagged on the form with the message of its error.
 */
public class ProcessingSpecs implements FormDataProcessor {
    /** Words of information asked for each field (all of a VGETFIELDINFO entry). */
    static final int FIELD_INFO_ENTRY_LENGTH = 17;
    static final int WORDS_PER_LINE = 8;

    /**
     * Groups: 1 leading sign, 2 integer part with commas, 3 fraction after the point, 4 trailing
     * sign. For example "-1,234.50" gives "-", "1,234", "50", "" and so 2 decimal places.
     */
    static final Pattern NUMBER = Pattern.compile("([+-]?)([0-9,]*)(?:\\.([0-9]*))?([+-]?)");
    static final Pattern DIGITS = Pattern.compile("[0-9]+");
    /**
     * A sign at either end tells a negative number (328) apart from other non-digit input (204).
     */
    static final Pattern NEGATIVE_DIGITS = Pattern.compile("-[0-9]+|[0-9]+-");
    static final String[] MONTHS = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY",
            "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};

    /**
     * Set only by getNodeInfoAsString, which clears both at the start of each call.
     */
    private int errorNum = 0;
    private String errorMessage = "";

    /**
     * Lists the code of a phase: the code words from the phase's index to the end of
     * the code. Sets the error number and message when the index lies past the code.
     *
     * @param index index of the phase's first code word, negative for none
     * @param code  the code of the form
     * @return the listing
     */
    public String getNodeInfoAsString(int index, byte[] code) {
        errorNum = 0;
        errorMessage = "";

        if (index < 0 || code == null)
            return "(no statements)";

        // Words are 2 bytes each, so an odd last byte is left out: 7 bytes give words 0 to 2.
        int words = code.length / 2;
        if (index >= words) {
            errorNum = VPlusStatus.MPE_CODE_1927;
            errorMessage = new VPlusStatus(errorNum).getCStatusAsText();
            return "";
        }

        String lineSep = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder("Code words " + index + " to " + (words - 1) + " (not decoded):");
        for (int i = index; i < words; i++) {
            // A new line every 8 words, labelled with its first word's index: from index 3, lines
            // start at 3, 11, 19.
            if ((i - index) % WORDS_PER_LINE == 0)
                sb.append(lineSep).append(String.format("%5d:", i));
            // The mask keeps each word to four hex digits even when the value read is negative.
            sb.append(String.format(" %04x", VFormReader.getInteger(code, 2 * i) & 0xFFFF));
        }

        return sb.toString();
    }

    public int getErrorNum() {
        return errorNum;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * INIT phase: its statements are not decoded, so there is nothing to run.
     */
    public void processINIT(VFormInterface form, Vector<?> saveFields, int language) {
    }

    /**
     * FIELD phase: edits every field of the form by its field type and data type and
     * flags each field that fails.
     */
    public void processFIELD(VFormInterface form, Vector<?> saveFields, int language) {
        int numFields = form.getNumberOfFields();
        if (numFields <= 0)
            return;

        // getFieldInfo is given numFields entries already created, which are read back through
        // their getters below.
        FieldInfo[] fields = new FieldInfo[numFields];
        for (int i = 0; i < numFields; i++)
            fields[i] = new FieldInfo();
        form.getFieldInfo(numFields, FIELD_INFO_ENTRY_LENGTH, form.getFormName(), fields);

        String buffer = form.getBuffer(false);
        if (buffer == null)
            buffer = "";

        for (FieldInfo field : fields) {
            // Position and end are clamped to the buffer. With a 10-character buffer, position 8
            // and length 5, the value is characters 8 and 9. A field lying wholly past the end
            // reads as blank.
            int start = Math.min(field.getBufferPosition(), buffer.length());
            int end = Math.min(start + field.getFieldLength(), buffer.length());

            int error = editField(buffer.substring(start, end), field.getFieldType(), field.getDataType());
            if (error != 0)
                form.setError(field.getFieldNumber(), getMessage(error, field.getDataType()), false);
        }
    }

    /**
     * FINISH phase: its statements are not decoded, so there is nothing to run.
     */
    public void processFINISH(VFormInterface form, Vector<?> saveFields, int language) {
    }

    /**
     * Edits a field value by its field type and data type.
     *
     * @return 0 if the value passes, else the VPLUS error number
     */
    static int editField(String value, String fieldType, String dataType) {
        String type = (fieldType == null) ? "" : fieldType.trim().toUpperCase();
        String s = (value == null) ? "" : value.trim();

        if (type.equals("D"))
            return 0;
        // The field type is checked before blankness, so an unknown field type gives 203 even for
        // a blank value.
        if (!type.equals("O") && !type.equals("R") && !type.equals("P"))
            return VPlusStatus.MPE_CODE_203;
        // The value was trimmed, so a field of spaces counts as blank.
        if (s.length() == 0)
            return type.equals("R") ? VPlusStatus.MPE_CODE_202 : 0;

        String dt = (dataType == null) ? "" : dataType.trim().toUpperCase();

        if (dt.equals("CHAR"))
            return 0;

        if (dt.equals("DIG")) {
            if (DIGITS.matcher(s).matches())
                return 0;
            return NEGATIVE_DIGITS.matcher(s).matches() ? VPlusStatus.MPE_CODE_328 : VPlusStatus.MPE_CODE_204;
        }

        // Plain NUM has no limit on decimal places. With NUM2, "1.234" has 3 places and gives 206.
        if (dt.matches("NUM[0-9]?")) {
            int places = decimalPlaces(s);
            if (places < 0)
                return VPlusStatus.MPE_CODE_205;
            return (dt.length() > 3 && places > dt.charAt(3) - '0') ? VPlusStatus.MPE_CODE_206 : 0;
        }

        // IMP needs its digit; a plain "IMP" falls through to 211.
        if (dt.matches("IMP[0-9]")) {
            int places = decimalPlaces(s);
            // IMP reports both a non-number and too many places as 207.
            return (places < 0 || places > dt.charAt(3) - '0') ? VPlusStatus.MPE_CODE_207 : 0;
        }

        if (dt.equals("MDY"))
            return isDate(s, dt) ? 0 : VPlusStatus.MPE_CODE_209;
        if (dt.equals("DMY"))
            return isDate(s, dt) ? 0 : VPlusStatus.MPE_CODE_208;
        if (dt.equals("YMD"))
            return isDate(s, dt) ? 0 : VPlusStatus.MPE_CODE_210;

        return VPlusStatus.MPE_CODE_211;
    }

    /**
     * Returns the number of decimal places of a number, -1 if the value is not a number.
     */
    static int decimalPlaces(String value) {
        Matcher m = NUMBER.matcher(value);
        if (!m.matches())
            return -1;

        String fraction = (m.group(3) == null) ? "" : m.group(3);
        // A sign at both ends, as in "-5-", is rejected.
        if (m.group(1).length() > 0 && m.group(4).length() > 0)
            return -1;
        // At least one digit is needed, so ",", "." or "+" alone is not a number. Commas may stand
        // anywhere in the integer part.
        if ((m.group(2).replace(",", "") + fraction).length() == 0)
            return -1;

        return fraction.length();
    }

    /**
     * Returns whether the value is a valid date in the specified order (MDY, DMY or YMD).
     */
    static boolean isDate(String value, String order) {
        // Runs of separators count as one, so "12 - 31 - 1999" gives three parts.
        String[] parts = value.toUpperCase().split("[ /.,\\-]+");

        // Eight digits split 4/2/2 for YMD ("19991231") and 2/2/4 otherwise ("12311999"). Other
        // lengths stay one part and fail.
        if (parts.length == 1 && DIGITS.matcher(parts[0]).matches()) {
            String digits = parts[0];
            if (digits.length() == 6)
                parts = new String[]{digits.substring(0, 2), digits.substring(2, 4), digits.substring(4)};
            else if (digits.length() == 8 && order.equals("YMD"))
                parts = new String[]{digits.substring(0, 4), digits.substring(4, 6), digits.substring(6)};
            else if (digits.length() == 8)
                parts = new String[]{digits.substring(0, 2), digits.substring(2, 4), digits.substring(4)};
        }

        if (parts.length != 3)
            return false;

        // The order string's letter positions pick the parts: for DMY, day 0, month 1, year 2.
        String yearPart = parts[order.indexOf('Y')];
        String monthPart = parts[order.indexOf('M')];
        String dayPart = parts[order.indexOf('D')];

        if (!DIGITS.matcher(yearPart).matches() || (yearPart.length() != 2 && yearPart.length() != 4))
            return false;
        if (!DIGITS.matcher(dayPart).matches() || dayPart.length() > 2)
            return false;

        int month = 0;
        // Names were upper-cased by the split, so "jan" and "January" match. "SEPT" matches
        // nothing, leaving month 0, which fails below.
        if (DIGITS.matcher(monthPart).matches() && monthPart.length() <= 2) {
            month = Integer.parseInt(monthPart);
        } else {
            for (int i = 0; i < MONTHS.length; i++) {
                if (monthPart.equals(MONTHS[i]) || monthPart.equals(MONTHS[i].substring(0, 3)))
                    month = i + 1;
            }
        }
        if (month < 1 || month > 12)
            return false;

        // a 2-digit year is taken as 20yy, so that 00 is a leap year
        int year = Integer.parseInt(yearPart);
        if (yearPart.length() == 2)
            year += 2000;

        int day = Integer.parseInt(dayPart);
        // The month's length includes leap years: 29 February passes for "00" (2000) but not for
        // 1900.
        return day >= 1 && day <= YearMonth.of(year, month).lengthOfMonth();
    }

    /**
     * Returns the message of a field edit error, its '!' replaced by the number of
     * decimal places of the data type.
     */
    static String getMessage(int error, String dataType) {
        // A leading number and the blanks after it are removed from the status text.
        String text = new VPlusStatus(error).getCStatusAsText().replaceFirst("^\\d+\\s+", "");
        String dt = (dataType == null) ? "" : dataType.trim();
        // The digits after the type name replace every '!': NUM2 gives "2", while NUM or DIG give
        // "".
        return text.replace("!", dt.length() > 3 ? dt.substring(3) : "");
    }
}
