package com.welbenex.etp.presentation.controller.vplus.file.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VPlusScreenTest
{
    static final String NL = System.lineSeparator();

    @Test
    void laysOutTextByCursorAddressEnhancementAndFields()
    {
        VPlusScreen screen = new VPlusScreen();
        screen.parse("AB\033&a2r5CXY"             // absolute address, row then column
                + "\033&a-1r+3CZ"                  // relative address
                + "\033&dD\033[Q\033]\033&d@"      // enhanced field
                + "\033&a0c3RW"                    // column then row
                + "\033&a4r0C\033[ab\033]c"        // field without enhancement
                + "\033)B\016\017\033&v1S"         // character set, shift out/in and colour: skipped
                + "\033&a5r78Cxyz"                 // past the last column: next line
                + "\r\n1\033H2");                  // CR LF, then home

        // XY at row 2 from column 5 leaves the cursor at column 7, so -1r+3C puts Z at row 1
        // column 10; on 80 columns, 78C fits xy and wraps z.
        assertEquals("2B" + NL + "          ZQ" + NL + "     XY" + NL + "W" + NL + "abc" + NL
                + String.format("%78s", "") + "xy" + NL + "z" + NL + "1" + NL, screen.toString());
        // Each character of the field without enhancement shows as _ here.
        assertEquals("" + NL + "           D" + NL + "" + NL + "" + NL + "__" + NL + "" + NL + "" + NL + "" + NL,
                screen.toEnhanceString());
    }
}
