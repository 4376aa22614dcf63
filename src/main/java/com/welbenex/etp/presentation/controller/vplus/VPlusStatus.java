/*
 * Holds one integer status code from the last operation and turns it into message text through a
 * shared static table. The static block fills that table once, when the class loads, by pairing
 * the code array with the message array position by position. The current code can be replaced at
 * any time with updateStatus, and getCStatusAsText and toString look it up in the table on each
 * call. A clone is a field-by-field copy, so it carries the same code but can be updated on its
 * own.
 */
package com.welbenex.etp.presentation.controller.vplus;

import java.util.HashMap;

/**
 * An instance of this class contains status information about the last VPlus operation performed.
 * 
 * 
 */
public class VPlusStatus implements Cloneable
{

    // pre-defined cStatus values
    /**
     * Value representing the cStatus that indicates no error.
     */
    public static final int MPE_CODE_NONE = 0;

    /**
     * Value representing the cStatus that indicates no error.
     */
    public static final int MPE_CODE_0 = 0;

    /**
     * Value representing the cStatus that indicates no error.
     */
    public static final int MPE_CODE_OK = 0;

    /**
     * From here on each constant's value equals the number in its name, and each one has a message
     * at the same position in the default message array. Any code with no constant here has no
     * text.
     */
    public static final int MPE_CODE_50 = 50;

    public static final int MPE_CODE_63 = 63;

    public static final int MPE_CODE_100 = 100;

    public static final int MPE_CODE_190 = 190;

    public static final int MPE_CODE_191 = 191;

    public static final int MPE_CODE_202 = 202;

    public static final int MPE_CODE_203 = 203;

    public static final int MPE_CODE_204 = 204;

    public static final int MPE_CODE_205 = 205;

    public static final int MPE_CODE_206 = 206;

    public static final int MPE_CODE_207 = 207;

    public static final int MPE_CODE_208 = 208;

    public static final int MPE_CODE_209 = 209;

    public static final int MPE_CODE_210 = 210;

    public static final int MPE_CODE_211 = 211;

    public static final int MPE_CODE_220 = 220;

    public static final int MPE_CODE_222 = 222;

    public static final int MPE_CODE_327 = 327;

    public static final int MPE_CODE_328 = 328;

    public static final int MPE_CODE_330 = 330;

    public static final int MPE_CODE_331 = 331;

    public static final int MPE_CODE_332 = 332;

    public static final int MPE_CODE_336 = 336;

    public static final int MPE_CODE_337 = 337;

    public static final int MPE_CODE_340 = 340;

    public static final int MPE_CODE_341 = 341;

    public static final int MPE_CODE_350 = 350;

    public static final int MPE_CODE_360 = 360;

    public static final int MPE_CODE_364 = 364;

    public static final int MPE_CODE_371 = 371;

    public static final int MPE_CODE_500 = 500;

    public static final int MPE_CODE_501 = 501;

    public static final int MPE_CODE_502 = 502;

    public static final int MPE_CODE_503 = 503;

    public static final int MPE_CODE_510 = 510;

    public static final int MPE_CODE_523 = 523;

    public static final int MPE_CODE_601 = 601;

    public static final int MPE_CODE_602 = 602;

    public static final int MPE_CODE_603 = 603;

    public static final int MPE_CODE_606 = 606;

    public static final int MPE_CODE_607 = 607;

    public static final int MPE_CODE_800 = 800;

    public static final int MPE_CODE_850 = 850;

    public static final int MPE_CODE_851 = 851;

    public static final int MPE_CODE_852 = 852;

    public static final int MPE_CODE_856 = 856;

    public static final int MPE_CODE_1030 = 1030;

    public static final int MPE_CODE_1926 = 1926;

    public static final int MPE_CODE_1927 = 1927;

    public static final int MPE_CODE_1928 = 1928;

    public static final int MPE_CODE_1929 = 1929;

    public static final int MPE_CODE_1930 = 1930;

    public static final int MPE_CODE_1931 = 1931;

    public static final int MPE_CODE_9014 = 9014;

    public static final int MPE_CODE_9999 = 9999;

    /**
     * Provide a text equivalent for common MPE error codes.
     */
    private static final HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

    /**
     * Default error message codes supported by this class.
     */
    static final int[]DEFAULT_ERROR_MESSAGE_CODES = { MPE_CODE_0, MPE_CODE_50, MPE_CODE_63, MPE_CODE_100, MPE_CODE_190, MPE_CODE_191, MPE_CODE_202, MPE_CODE_203, MPE_CODE_204, MPE_CODE_205, MPE_CODE_206, MPE_CODE_207, MPE_CODE_208, MPE_CODE_209, MPE_CODE_210, MPE_CODE_211, MPE_CODE_220, MPE_CODE_222, MPE_CODE_327, MPE_CODE_328, MPE_CODE_330, MPE_CODE_331, MPE_CODE_332, MPE_CODE_336, MPE_CODE_337, MPE_CODE_340, MPE_CODE_341, MPE_CODE_350, MPE_CODE_360, MPE_CODE_364, MPE_CODE_371, MPE_CODE_500, MPE_CODE_501, MPE_CODE_502, MPE_CODE_503, MPE_CODE_510, MPE_CODE_523, MPE_CODE_601, MPE_CODE_602, MPE_CODE_603, MPE_CODE_606, MPE_CODE_607, MPE_CODE_800, MPE_CODE_850, MPE_CODE_851, MPE_CODE_852, MPE_CODE_856, MPE_CODE_1030, MPE_CODE_1926, MPE_CODE_1927, MPE_CODE_1928, MPE_CODE_1929, MPE_CODE_1930, MPE_CODE_1931, MPE_CODE_9014, MPE_CODE_9999 };

    /**
     * Default error messages supported by this class.
     */
    private static final String[]DEFAULT_ERROR_MESSAGES = { "No Error", "50     Forms File open failed. (FSERR !)", "63     Failure to close Forms File. (FSERR !)", "100    Can't find the next form. (FSERR !) program", "190    Can't open the print file. (FSERR !)", "191    Can't write to the print file. (FSERR !)", "202    The required field is empty", "203    Invalid field type", "204    The field can only contain digits", "205    The field can only contain a number", "206    The field can only contain a number with max ! decimal places", "207    The field can only contain a number (! decimal places implied)", "208    The field must be a valid date, in DMY order", "209    The field must be a valid date, in MDY order", "210    The field must be a valid date, in YMD order", "211    Internal error: Invalid field data type", "220    Internal error: Invalid destination", "222    An edit test failed", "327    User-defined error for this field", "328    The field cannot contain a negative number (Dtype DIG)", "330    Internal error: Invalid op in logical eval", "331    Range error. Low value is greater than high value", "332    Check digit requested on empty field", "336    Internal error: Check digit modulus must be 10 or 11", "337    Check digit validation string contains only one character", "340    Division by zero was attempted", "341    Attempted a SET from a field containing an invalid number", "350    Index expression out of range in an \"index of\" numeric statement", "360    Attempted a SET from a field containing an invalid date", "364    Index expression out of range in an \"index of\" date statement", "371    Index expression out of range in an \"index of\" text statement", "500    A field with the field number supplied does not exist", "501    The field number supplied is out of range", "502    The field requested is in error", "503    The field requested is empty", "510    A field with the screen order supplied does not exist", "523    ARB record does not contain the minimum amount of information required", "601    Invalid input parameters to INFO intrinsic", "602    FormInfo specified to FORMINFO does not exist", "603    INFO intrinsic: FormInfo field list read error (FSERR !!!!)", "606    Invalid field specified to FIELDINFO intrinsic", "607    Invalid form # specified to FORMINFO intrinsic", "800    Cannot place cursor to display only fields", "850    Invalid field type specification", "851    Invalid data type specification", "852    Invalid enhance type specification", "856    Invalid VCHANGEFIELD specification type", "1030   Token is too long, limit is !!!! characters", "1926   Internal error: XEVAL recursion underflow", "1927   Internal error: Invalid node in XEVAL", "1928   Internal error: Invalid MATCH operand in XEVAL", "1929   Internal error: Date conversion failed in XEVAL", "1930   Internal error: XEVAL recursion overflow", "1931   Internal error: INEXT conversion failed", "9014   Attempted setting a language dependent forms file to another language", "9999   Call to native language support intrinsic failed" };

    /**
     * Runs once per class load. Instances never change the shared map afterwards; they only read
     * from it.
     */
    static
    {
        // The loop count comes from the message array, so both arrays must keep the same length
        // and the same order. A code array shorter than the message array fails class loading with
        // an index error. A code array that is longer leaves its extra codes without text.
        int len = DEFAULT_ERROR_MESSAGES.length;
        for (int i=0; i<len; i++)
        {
            // The int code is boxed to an Integer key. A code listed twice would keep only its
            // last message. The three zero constants share one key, so any of them finds "No
            // Error".
            errorMessages.put(DEFAULT_ERROR_MESSAGE_CODES[i], DEFAULT_ERROR_MESSAGES[i]);
        }
    }

    /**
     * Raw status value, which is not checked against the table. Any int is accepted, including
     * negative numbers and codes with no message.
     */
    private int cstatus;

    /**
     * Create a new instance for the specified MPE status value.
     * 
     * @param value a MPE status value to represent
     */
    public VPlusStatus(int value)
    {
        // The value is stored unchanged. The text is looked up later, not here.
        this.cstatus = value;
    }

    /**
     * Update the MPE status value to the specified value.
     * 
     * @param value The new MPE status value for this object.
     */
    public void updateStatus(int value)
    {
        // Only the code changes. Lookups that happen after this call see the new value.
        this.cstatus = value;
    }

    /**
     * Return this instance's MPE status value.
     * 
     * @return an integer
     */
    public int getCStatus()
    {
        return cstatus;
    }

    /**
     * Return this instance's MPE status value in its corresponding text.
     * 
     * @return a string
     */
    public String getCStatusAsText()
    {
        // The lookup is repeated on every call rather than cached, so the text always follows the
        // latest updateStatus.
        try
        {
            // HashMap.get returns null for a code that is not in the table. For example, 204
            // returns "204    The field can only contain digits", while 42 returns null.
            return errorMessages.get(cstatus);
        }
        catch (Exception e)
        {
            // Any failure during the lookup also gives null, so callers must handle null in both
            // cases.
            return null;
        }
    }

    @Override
    public String toString()
    {
        // The code is always shown, even when it has no text.
        String s = "CSTATUS=" + cstatus;
        String s1 = getCStatusAsText();
        // When there is no message, the parenthesised part is left out. For example, 42 gives
        // "CSTATUS=42", while 50 gives "CSTATUS=50  (50     Forms File open failed. (FSERR !))"
        // with two spaces before the parenthesis.
        if (s1 != null)
        {
            s = s + "  (" + s1 + ")";
        }
        return s;
    }

    @Override
    public Object clone()
    {
        try
        {
            // Object.clone copies the single int field, so a later updateStatus on the copy leaves
            // the original's code unchanged. The message table is static and is not part of the
            // copy.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Callers get null rather than an exception if cloning is refused, so the result must
            // be checked before it is cast and used.
            return null;
        }
    }
}
