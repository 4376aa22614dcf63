/*
 * Holds the four integer values of one entry (screen field number, data conversion code,
 * application field length and buffer offset) and prints them one per line. The fields default to
 * zero and have no setters. Being package-private, they can only be assigned by code in this
 * package.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class ARBEntry
{
    int screenFieldNumber = 0;
    int dataConversionCode = 0;
    int applicationFieldLength = 0;
    int applicationBufferOffset = 0;

    public ARBEntry()
    {
    }

    public int getScreenFieldNumber()
    {
        return ( screenFieldNumber );
    }

    public int getDataConversionCode()
    {
        return ( dataConversionCode );
    }

    public int getApplicationFieldLength()
    {
        return ( applicationFieldLength );
    }

    public int getApplicationBufferOffset()
    {
        return ( applicationBufferOffset );
    }

    public String toString()
    {
        String s = "";
        String newline = System.getProperty("line.separator");

        s += "Screen field number: " + screenFieldNumber + newline;
        s += "Data conversion code: " + dataConversionCode + newline;
        s += "Application field length: " + applicationFieldLength + newline;
        s += "Application buffer offset: " + applicationBufferOffset + newline;

        return( s );
    }
}
