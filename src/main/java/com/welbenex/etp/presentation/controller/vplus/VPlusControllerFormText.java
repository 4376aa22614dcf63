package com.welbenex.etp.presentation.controller.vplus;

/**
 * This class provides the primary "construction plan" for building the on-screen text in forms that are displayed
 * via the VPlus controller code.  You set various properties of this class to control how on-screen text is
 * placed, displayed, enhanced, etc.
 * 
 * 
 */
public class VPlusControllerFormText
{
    /** Horizontal position of the text on screen. */
    protected int locationX;

    /** Vertical position of the text on screen. */
    protected int locationY;

    /** Length of the text as displayed on screen. */
    protected int displayLen;

    /** The text to display. */
    protected String displayText;

    /**
     * Enhancement codes for the text, "NONE" when there are none.
     */
    protected String enhString = "NONE";

    /**
     * Create a new instance.
     */
    VPlusControllerFormText()
    {
        // Delegates with a null text, which setValue turns into "", so the value starts empty with
        // display length 0 at (0, 0).
        this(null, 0, 0);
    }

    /**
     * Create a new instance.
     * 
     * @param text a value
     */
    VPlusControllerFormText(String text)
    {
        this(text, 0, 0);
    }

    /**
     * Create a new instance.
     * 
     * @param text a value
     * @param x a value
     * @param y a value
     */
    VPlusControllerFormText(String text, int x, int y)
    {
        // setValue runs while displayLen is still 0, so the display length starts as the text
        // length. For example, "ABC" gives 3.
        setValue(text);
        locationX = x;
        locationY = y;
    }

    @Override
    public String toString()
    {
        // Falls back to "\n" when the system property is not set, so the concatenation never
        // contains "null".
        String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator == null)
        {
            lineSeparator = "\n";
        }
        String s = lineSeparator + "Location = (" + getLocationX() + ", " + getLocationY() + ")" + lineSeparator;
        s += "Display Length = " + getDisplayLength() + lineSeparator;
        s += "Display Value = " + getDisplayValue() + lineSeparator;
        s += "Enhancement String = '" + getEnhancementString() + "'" + lineSeparator;
        return s;
    }

    /**
     * Get the x position on screen.
     * 
     * @return an integer
     */
    public int getLocationX()
    {
        return locationX;
    }

    /**
     * Get the y position on screen.
     * 
     * @return an integer
     */
    public int getLocationY()
    {
        return locationY;
    }

    /**
     * Set the x,y positions on screen.
     * 
     * @param x a value
     * @param y a value
     */
    public void setLocation(int x, int y)
    {
        locationX = x;
        locationY = y;
    }

    /**
     * Get the display length on screen.
     * 
     * @return an integer
     */
    public int getDisplayLength()
    {
        return displayLen;
    }

    /**
     * Set the display length on screen.
     * 
     * @param len a value
     */
    public void setDisplayLength(int len)
    {
        displayLen = len;
    }

    /**
     * Get the display value on screen.
     * 
     * @return a string
     */
    public String getDisplayValue()
    {
        return displayText;
    }

    /**
     * Set the display value on screen.
     * 
     * @param text a value
     */
    public void setValue(String text)
    {
        // Null is stored as "", so getDisplayValue never returns null and text.length() below is
        // always safe.
        if (text == null)
        {
            text = "";
        }

        this.displayText = text;
        // The display length only grows here, never shrinks. After setDisplayLength(5), setting
        // "AB" keeps 5 and setting "ABCDEFG" raises it to 7. setDisplayLength can still set it
        // below the text length.
        if (displayLen < text.length())
        {
            displayLen = text.length();
        }
    }

    /**
     * Indicate if this text is not to be displayed.
     * @return Always returns false.
     */
    public boolean isNonDisplay()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed with a reversed image.
     * @return True if this text is to be displayed with a reversed image, False otherwise.
     */
    public boolean isReversedImage()
    {
        // Each enhancement test checks whether one case-sensitive letter appears anywhere in the
        // string. The default "NONE" contains none of I, H, U or B, so all of these return false.
        return (enhString.indexOf('I') >= 0);
    }

    /**
     * Indicate if this text is to be displayed in high intensity.
     * @return Always returns false.
     */
    public boolean isHighIntensity()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in low intensity.
     * @return True if this text is to be displayed in low intensity, False otherwise.
     */
    public boolean isLowIntensity()
    {
        return (enhString.indexOf('H') >= 0);
    }

    /**
     * Indicate if this text is to be displayed underlined.
     * @return True if this text is to be displayed underlined, False otherwise.
     */
    public boolean isUnderlined()
    {
        return (enhString.indexOf('U') >= 0);
    }

    /**
     * Indicate if this text is to be displayed blinking.
     * @return True if this text is to be displayed blinking, False otherwise.
     */
    public boolean isBlink()
    {
        return enhString.indexOf('B') >= 0;
    }

    /**
     * Indicate if this text is to be displayed in blue color.
     * @return Always returns false.
     */
    public boolean isBlueColor()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in pink color.
     * @return Always returns false.
     */
    public boolean isPinkColor()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in yellow color.
     * @return Always returns false.
     */
    public boolean isYellowColor()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in turquoise color.
     * @return Always returns false.
     */
    public boolean isTurquoiseColor()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in red color.
     * @return Always returns false.
     */
    public boolean isRedColor()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in white color.
     * @return Always returns false.
     */
    public boolean isWhiteColor()
    {
        return false;
    }

    /**
     * Indicate if this text is to be displayed in green color.
     * @return Always returns false.
     */
    public boolean isGreenColor()
    {
        return false;
    }

    /**
     * Indicate if this text is a spaces column separator.
     * @return Always returns false.
     */
    public boolean isColumnSeparator()
    {
        return false;
    }

    /**
     * Get a String containing the enhancement values for this field's text.
     * @return a String
     */
    public String getEnhancementString()
    {
        return enhString;
    }

    /**
     * Set a String containing the enhancement values for this field's text.
     * @param enhString a value
     */
    public void setEnhancementString(String enhString)
    {
        // Null, empty or all-blank input is stored as "NONE", so the indexOf tests never see null.
        // Any other value is stored untrimmed.
        if (enhString == null || enhString.trim().length() == 0)
        {
            this.enhString = "NONE";
        }
        else
        {
            this.enhString = enhString;
        }
    }
}
