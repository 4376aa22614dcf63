/*
 * Carries one answer of the external security manager back to the security commands. Each
 * constructor fills one group of fields, either the password group (times, days left, invalid
 * count) or the access group (read, update, control, alter), and leaves the other group at Java's
 * defaults, 0 for numbers. Both set the final response and reason codes. A caller should read only
 * the getters that match the command it issued.
 */
package com.welbenex.etp.transaction.security;

import java.io.Serializable;

/**
 * The answer of the external security manager to a security command.
 */
public class SecurityCommandResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** CVDA values of QUERY SECURITY. */
    public static final int READABLE = 35;
    /**
     * Each access right has a granted and a denied value, and the access fields hold one value of
     * a pair: read granted is 35 and denied is 36, alter granted is 52 and denied is 53.
     */
    public static final int NOTREADABLE = 36;
    public static final int UPDATABLE = 37;
    public static final int NOTUPDATABLE = 38;
    public static final int ALTERABLE = 52;
    public static final int NOTALTERABLE = 53;
    public static final int CTRLABLE = 56;
    public static final int NOTCTRLABLE = 57;

    private long changeTime;
    private int daysLeft;
    private long expiryTime;
    private int invalidCount;
    private long lastUseTime;
    private int read;
    private int update;
    private int control;
    private int alter;
    private String languageInUse;
    private char nationalLanguageInUse;
    private final int responseCode;
    private final int reasonCode;

    /**
     * The answer to VERIFY PASSWORD or CHANGE PASSWORD.
     */
    public SecurityCommandResponse(long changeTime, int daysLeft, long expiryTime, int invalidCount,
                                   long lastUseTime, int responseCode, int reasonCode)
    {
        // Only the password group is set here, so getRead, getUpdate, getControl and getAlter
        // return 0, which matches none of the access values above.
        this.changeTime = changeTime;
        this.daysLeft = daysLeft;
        this.expiryTime = expiryTime;
        this.invalidCount = invalidCount;
        this.lastUseTime = lastUseTime;
        this.responseCode = responseCode;
        this.reasonCode = reasonCode;
    }

    /**
     * The answer to QUERY SECURITY.
     */
    public SecurityCommandResponse(boolean read, boolean update, boolean control, boolean alter,
                                   int responseCode, int reasonCode)
    {
        // Each boolean picks one value of its pair. For example, (true, false, false, true) stores
        // read 35, update 38, control 57 and alter 52.
        this.read = read ? READABLE : NOTREADABLE;
        this.update = update ? UPDATABLE : NOTUPDATABLE;
        this.control = control ? CTRLABLE : NOTCTRLABLE;
        this.alter = alter ? ALTERABLE : NOTALTERABLE;
        this.responseCode = responseCode;
        this.reasonCode = reasonCode;
    }

    /**
     * Zero when the response comes from the QUERY SECURITY constructor. The same holds for the
     * other time and count getters below.
     */
    public long getChangeTime()
    {
        return changeTime;
    }

    public int getDaysLeft()
    {
        return daysLeft;
    }

    public long getExpiryTime()
    {
        return expiryTime;
    }

    public int getInvalidCount()
    {
        return invalidCount;
    }

    public long getLastUseTime()
    {
        return lastUseTime;
    }

    /**
     * This is 35 or 36 after the QUERY SECURITY constructor and 0 after the password constructor.
     */
    public int getRead()
    {
        return read;
    }

    public int getUpdate()
    {
        return update;
    }

    public int getControl()
    {
        return control;
    }

    public int getAlter()
    {
        return alter;
    }

    public String getLanguageInUse()
    {
        return languageInUse;
    }

    public char getNationalLanguageInUse()
    {
        return nationalLanguageInUse;
    }

    /**
     * Both constructors set this code and the reason code, so every response carries them.
     */
    public int getResponseCode()
    {
        return responseCode;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }
}
