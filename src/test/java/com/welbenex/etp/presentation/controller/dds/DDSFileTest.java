/*
 * Tests the DDS display-file reader. A DDSFile named DEMODSPF yields a form-set bundle, a form set
 * and the form of record MAIN, which feed DisplayFileObject and DisplayRecordObject; their fields
 * and conditioned keywords are then checked against indicator arrays. One test parses raw DDS
 * source lines into DDSStatement objects and checks continuation, keyword lookup and integer
 * conditioning tokens, which ConditionedProperty and DisplayObject.getOptionIndicators then
 * evaluate. Indicator state is always a 100-entry boolean array built by the indicators helper.
 */
package com.welbenex.etp.presentation.controller.dds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.dds.file.DDSFile;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class DDSFileTest
{
    /**
     * Builds an indicator array of 100 entries, valid indexes 0 to 99, all false except the
     * numbers passed. For example, indicators(30, 40) sets only entries 30 and 40. An argument of
     * 100 or more throws ArrayIndexOutOfBoundsException.
     */
    private static boolean[] indicators(int... on)
    {
        boolean[] indicators = new boolean[100];
        for (int i : on)
        {
            indicators[i] = true;
        }
        return indicators;
    }

    /** DEMODSPF (test resources): DSPSIZ, CA03, record MAIN with a constant (DSPATR(HI)), input CUSTNO and output NAME. */
    @Test
    void displayFileGivesRecordsFieldsAndKeywords() throws Exception
    {
        DDSFile file = new DDSFile("DEMODSPF");
        FormSetBundleInfo bundle = file.getFormSetBundleInfo(new BasicFormSetBundleInfoProducer());
        FormSetInfo formSet = file.getFormSetInfo(bundle, 0);
        DisplayFileObject displayFile = DisplayFileObject.createDisplayFileObject(formSet);
        // Command key 3 has a notification in the display file, so the result is non-null; key 4
        // has none, so the result is null.
        assertNotNull(displayFile.getNotifyOnCommandAttentionKey(indicators(), 3, null));
        assertNull(displayFile.getNotifyOnCommandAttentionKey(indicators(), 4, null));
        assertNotNull(displayFile.getDisplaySizeAttributes());

        FormInfo form = file.getFormInfo(bundle, formSet, "MAIN");
        // Index 1 is the second field element in document order, because index 0 is the constant.
        PropertyElementNode custno = (PropertyElementNode) form.getDocumentElement().getElementsByTagName("field").item(1);
        assertEquals("CUSTNO", custno.getAttribute("name"));
        // Form attributes are held as strings, so line and column compare as text.
        assertEquals("2", custno.getAttribute("line"));
        assertEquals("12", custno.getAttribute("column"));
        assertEquals("I", custno.getAttribute("usage"));

        DisplayRecordObject record = DisplayRecordObject.createDisplayRecordObject(displayFile, form);
        DisplayFieldObject[] fields = record.getFields();
        // The constant counts as a field, which makes three fields for one input and one output
        // field.
        assertEquals(3, fields.length);
        assertEquals("Customer:", fields[0].getDefault());
        assertEquals("CUSTNO", fields[1].getName());
        assertEquals('I', fields[1].getUsage());
        assertEquals("NAME", fields[2].getName());
        assertEquals('O', fields[2].getUsage());
        assertEquals(20, fields[2].getLength());

        // DSPATR(HI) under 30 OR 31
        assertNotNull(fields[1].getDisplayAttributes(indicators(30), null));
        // Either indicator alone meets the condition; with no indicator on, the attribute is null.
        assertNotNull(fields[1].getDisplayAttributes(indicators(31), null));
        assertNull(fields[1].getDisplayAttributes(indicators(), null));
    }

    /** The first field of a record keeps the keyword line that follows it, and its constant gives it its length. */
    @Test
    void firstFieldOfARecordHasTheKeywordsOfItsNextLine() throws Exception
    {
        DDSFile file = new DDSFile("DEMODSPF");
        FormSetBundleInfo bundle = file.getFormSetBundleInfo(new BasicFormSetBundleInfoProducer());
        FormSetInfo formSet = file.getFormSetInfo(bundle, 0);
        FormInfo form = file.getFormInfo(bundle, formSet, "MAIN");
        PropertyElementNode constant = (PropertyElementNode) form.getDocumentElement().getElementsByTagName("field").item(0);
        PropertyNodeList keywords = constant.getElementsByTagName("keyword");
        // The last keyword element of the constant's field is DSPATR, so the keyword line after a
        // record's first field stays with that field.
        assertEquals("DSPATR", ((PropertyElementNode) keywords.item(keywords.getLength() - 1)).getAttribute("name"));

        // without a length in its form, the field takes the length of its constant (DFT)
        constant.setAttribute("length", "");

        // The record is built from the form just altered, so the empty length attribute makes the
        // field take its length from its default: 9 for "Customer:".
        DisplayRecordObject record = DisplayRecordObject.createDisplayRecordObject(DisplayFileObject.createDisplayFileObject(formSet), form);
        assertEquals("Customer:", record.getFields()[0].getDefault());
        assertEquals("Customer:".length(), record.getFields()[0].getLength());
        // The constant's DSPATR(HI) is returned with no indicator on, because that keyword carries
        // no conditioning.
        assertNotNull(record.getFields()[0].getDisplayAttributes(indicators(), null));
    }

    @Test
    void statementsContinueAndTokenizeConditioning()
    {
        // The first line ends with '+' inside a quoted string, so the next line's text joins the
        // string. The second line ends with '-', so its keywords continue on the third line. The
        // first line's conditioning N30 40 stays with every keyword up to the *DS4 line.
        String lines = "     A N30 40                               TEXT('Customer +\n"
                     + "     A                                         name') COLOR(RED) -\n"
                     + "     A                                      VALUES('A' 'B')\n"
                     + "     A  *DS4                                DSPATR(RI)\n";
        DDSStatement[] statements = DDSStatement.parseDDSLinesIntoDDSStatements(lines, false);
        assertEquals(4, statements.length);
        assertEquals("TEXT", statements[0].getKeywordString());
        // The '+' continuation joins "Customer " and "name" without the next line's leading
        // blanks, which gives one token.
        assertEquals("Customer name", statements[0].getParametersAsStringTokens().get(0));
        assertEquals("COLOR", statements[1].getKeywordString());
        assertEquals("VALUES", statements[2].getKeywordString());
        assertEquals(2, statements[2].getNumberOfParameters());
        // VALUES, reached through the '-' continuation, keeps the first line's conditioning: the
        // tokens 100 and 103, then indicators 30 and 40.
        assertArrayEquals(new int[] { 100, 103, 30, 40 }, statements[2].getConditioningAsIntTokens());
        // Keyword lookup ignores case, because "ca03" is found at 15; an unknown keyword gives -1.
        assertEquals(15, DDSStatement.getKeywordIndex("ca03"));
        assertEquals(231, DDSStatement.getKeywordIndex("WRDWRAP"));
        assertEquals(-1, DDSStatement.getKeywordIndex("NOSUCH"));

        // Indicator 30 is negated and 40 is required. With only 40 on, the condition holds. With
        // 30 and 40 both on, it fails.
        ConditionedProperty notThirtyAndForty = new ConditionedProperty(statements[0].getConditioningAsIntTokens(), "x");
        assertEquals(true, notThirtyAndForty.meetsCondition(indicators(40), null));
        assertEquals(false, notThirtyAndForty.meetsCondition(indicators(30, 40), null));
        // *DS4 conditions on the display-size name passed as the second argument, not on
        // indicators, so *DS3 fails even with the same indicators.
        ConditionedProperty wide = new ConditionedProperty(statements[3].getConditioningAsIntTokens(), "RI");
        assertEquals(true, wide.meetsCondition(indicators(), "*DS4"));
        assertEquals(false, wide.meetsCondition(indicators(), "*DS3"));
        // A display-size condition has no option indicators, so the list is empty.
        assertEquals(List.of(), DisplayObject.getOptionIndicators(statements[3].getConditioningAsIntTokens()));
    }

    /** An entry that is no indicator and no code (104) is passed over, not read again for ever. */
    @Test
    void optionIndicatorsPassOverAnEntryOutsideTheCodes()
    {
        // The preemptive timeout ends the test if getOptionIndicators keeps rereading entry 104.
        // The expected result keeps only indicator 30.
        assertEquals(List.of(30), assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> DisplayObject.getOptionIndicators(new int[] { 100, 104, 30 })));
    }
}
