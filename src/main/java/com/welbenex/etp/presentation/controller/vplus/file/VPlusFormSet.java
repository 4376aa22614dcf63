package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.controller.vplus.file.reader.LVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.OVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReader;

import java.util.Iterator;

/**
 * A set of one or more forms related to a specific terminal.
 * 
 * 
 */
public class VPlusFormSet
{
    /**
     * The forms file for this VPlusFormSet.
     */
    private VFormReader reader;
    
    /**
     * Name of the terminal for this forms set.
     */
    private String terminalName;

    /**
     * A flag indicating if form names have been retrieved for this form set.
     */
    private boolean retrievedFormNames;
    
    /**
     * Names of forms contained in this form set for use of getVPlusForms method.
     */
    private String[]formNames;

    /**
     * Create a new instance.
     * @param reader The VFormReader
     * @param terminalName A String
     */
    VPlusFormSet(VFormReader reader, String terminalName)
    {
        this.reader = reader;
        this.terminalName = terminalName;
    }

    /**
     * Get the name of the terminal for this forms set.
     * @return A String
     */
    public String getTerminalName()
    {
        return terminalName;
    }

    /**
     * Get a single specified form.
     * @param formName the form name to retrieve
     * @return a VPlusForm instance
     */
    public VPlusForm getVPlusForm(String formName)
    {
        // The L record is looked up by terminal and form name. When it is absent the form is not
        // in this set, so null is returned without loading the other records.
        LVFormRecord lRecord = reader.loadLRecord(terminalName, formName);
        if (lRecord == null)
        {
            return null;
        }

        // The M, P and O records are keyed by form name alone, not by terminal.
        MVFormRecord mRecord = reader.loadMRecord(formName);
        PVFormRecord pRecord = reader.loadPRecord(formName);
        OVFormRecord[]oRecord = reader.loadORecords(formName);
        return new VPlusForm(lRecord, mRecord, pRecord, oRecord);
    }

    /**
     * Get a single specified form.
     * @param formNumber the form number to retrieve
     * @return a VPlusForm instance
     */
    public VPlusForm getVPlusForm(int formNumber)
    {
        // A lookup by number takes the form name from the L record, then loads the other records
        // exactly as the lookup by name does.
        LVFormRecord lRecord = reader.loadLRecord(terminalName, formNumber);
        if (lRecord == null)
        {
            return null;
        }

        String formName = lRecord.getFormName();
        MVFormRecord mRecord = reader.loadMRecord(formName);
        PVFormRecord pRecord = reader.loadPRecord(formName);
        OVFormRecord[]oRecord = reader.loadORecords(formName);
        return new VPlusForm(lRecord, mRecord, pRecord, oRecord);
    }

    /**
     * Get forms for this forms set.
     * @return forms for this forms set.
     */
    public Iterator<Object> getVPlusForms()
    {
        // Form names are read once per instance and cached. Later iterators reuse the same array,
        // so changes in the reader after the first call are not seen.
        if (!retrievedFormNames)
        {
            formNames = reader.getAllLRecordFormNames(terminalName);
            // A null result becomes an empty array, so formNames.length below never fails and the
            // iterator simply has no elements.
            if (formNames == null)
            {
                formNames = new String[0];
            }
            retrievedFormNames = true;
        }

        // Each call returns a new iterator with its own index over the shared names array. Records
        // are loaded lazily, one form per next().
        return new Iterator<Object> ()
        {
            int index = 0;
            // With no names this is -1, so hasNext is false from the start.
            int maxIndex = formNames.length - 1;

            // Removal is silently ignored and the name list is left unchanged.
            @Override
            public void remove() {}

            @Override
            public boolean hasNext()
            {
                return index <= maxIndex;
            }

            @Override
            public Object next()
            {
                // Past the end, next returns null instead of throwing NoSuchElementException.
                if (index > maxIndex)
                {
                    return null;
                }

                String formName = formNames[index++];
                LVFormRecord lRecord = reader.loadLRecord(terminalName, formName);
                // A name whose L record cannot be loaded yields a null element. The index has
                // already advanced, so iteration continues with the next name.
                if (lRecord == null)
                {
                    return null;
                }

                MVFormRecord mRecord = reader.loadMRecord(formName);
                PVFormRecord pRecord = reader.loadPRecord(formName);
                OVFormRecord[]oRecord = reader.loadORecords(formName);
                return new VPlusForm(lRecord, mRecord, pRecord, oRecord);
            }
        };
    }
}
