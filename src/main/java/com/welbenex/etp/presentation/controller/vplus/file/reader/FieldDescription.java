/*
 * Holds one field's buffer positions, screen place and edit values as plain mutable state, where
 * each value starts at zero or an empty string until its setter runs. Values go in one at a time
 * through independent setters, so the order of calls does not matter. They come back out through
 * the getters or all together through toString. No setter checks its argument, so negative
 * positions or lengths, or null strings, are kept and reported exactly as stored.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Description of one field of a compiled form, as held in the form's L record:
 * where the field sits in the data, input and initial values buffers, where it
 * sits on the screen and how it is edited. The name, initial value and screen
 * order come from the M record, the initial values buffer and the field screen
 * orders (see VPlusForm).
 */
public class FieldDescription {
    int length = 0;
    /**
     * Offsets of the field in the data, input and initial values buffers. Nothing here ties these
     * offsets to each other or to length.
     */
    int dataBufferPos = 0;
    int inputBufferPos = 0;
    /**
     * initBufferPos and initBufferLength locate the initial value in the initial values buffer.
     * The decoded text is stored separately in initialValue, and nothing here keeps its length
     * equal to initBufferLength.
     */
    int initBufferPos = 0;
    int initBufferLength = 0;
    /**
     * This is a string, unlike securityEnhancement, which is a number; an unset enhancement prints
     * as an empty value.
     */
    String enhancement = "";
    /**
     * Row and column of the field on the screen, as stored; no range is enforced.
     */
    int rowOffset = 0;
    int columnOffset = 0;
    int fieldNumber = 0;
    int bracketCode = 0;
    int fieldType = 0;
    int dataType = 0;
    int numberOfDecimalPlaces = 0;
    int securityEnhancement = 0;
    int color = 0;
    /**
     * With these empty-string defaults, an unset description prints an empty name and '' as its
     * initial value rather than null. Passing null to setName or setInitialValue makes toString
     * print the word null.
     */
    String name = "";
    String initialValue = "";
    /**
     * Zero until setScreenOrder is called; it is kept apart from fieldNumber, so the two can
     * differ for the same field.
     */
    int screenOrder = 0;

    public void setLength(int length)                           {this.length = length;}
    public void setDataBufferPos(int pos)                       {this.dataBufferPos = pos;}
    public void setInputBufferPos(int pos)                      {this.inputBufferPos = pos;}
    public void setInitBufferPos(int pos)                       {this.initBufferPos = pos;}
    public void setInitBufferLength(int length)                 {this.initBufferLength = length;}
    public void setEnhancement(String enhancement)              {this.enhancement = enhancement;}
    public void setRowOffset(int row)                           {this.rowOffset = row;}
    public void setColumnOffset(int column)                     {this.columnOffset = column;}
    public void setFieldNumber(int fieldNumber)                 {this.fieldNumber = fieldNumber;}
    public void setBracketCode(int bracketCode)                 {this.bracketCode = bracketCode;}
    public void setFieldType(int fieldType)                     {this.fieldType = fieldType;}
    public void setDataType(int dataType)                       {this.dataType = dataType;}
    public void setNumberOfDecimalPlaces(int decimalPlaces)     {this.numberOfDecimalPlaces = decimalPlaces;}
    public void setSecurityEnhancement(int enhancement)         {this.securityEnhancement = enhancement;}
    public void setColor(int color)                             {this.color = color;}
    public void setName(String name)                            {this.name = name;}
    public void setInitialValue(String initialValue)            {this.initialValue = initialValue;}
    public void setScreenOrder(int screenOrder)                 {this.screenOrder = screenOrder;}

    public int getInitBufferPos()                               {return initBufferPos;}
    public int getInitBufferLength()                            {return initBufferLength;}
    public int getFieldNumber()                                 {return fieldNumber;}
    public int getDataType()                                    {return dataType;}
    public int getNumberOfDecimalPlaces()                       {return numberOfDecimalPlaces;}
    public int getLength()                                      {return length;}
    public int getDataBufferPos()                               {return dataBufferPos;}
    public String getEnhancement()                              {return enhancement;}
    public int getRowOffset()                                   {return rowOffset;}
    public int getColumnOffset()                                {return columnOffset;}
    public int getFieldType()                                   {return fieldType;}
    public String getName()                                     {return name;}
    public String getInitialValue()                             {return initialValue;}
    public int getScreenOrder()                                 {return screenOrder;}

    /**
     * Returns a text representation of the field description, one value a line.
     *
     * @return a text representation of the field description
     */
    @Override
    public String toString() {
        // The separator is read on every call, so the output follows the platform's line ending.
        // No separator follows the last line, Color.
        String lineSep = System.getProperty("line.separator");

        // The initial value is quoted so that blanks stay visible. For example, an initial value
        // of two spaces prints as Initial value: '  ', and an unset one prints as Initial value:
        // ''.
        return "Name: " + name + lineSep
                + "Field number: " + fieldNumber + lineSep
                + "Screen order: " + screenOrder + lineSep
                + "Length: " + length + lineSep
                + "Data buffer position: " + dataBufferPos + lineSep
                + "Input buffer position: " + inputBufferPos + lineSep
                + "Initial values buffer position: " + initBufferPos + lineSep
                + "Initial values buffer length: " + initBufferLength + lineSep
                + "Initial value: '" + initialValue + "'" + lineSep
                + "Enhancement: " + enhancement + lineSep
                + "Row: " + rowOffset + lineSep
                + "Column: " + columnOffset + lineSep
                + "Bracket code: " + bracketCode + lineSep
                + "Field type: " + fieldType + lineSep
                + "Data type: " + dataType + lineSep
                + "Number of decimal places: " + numberOfDecimalPlaces + lineSep
                + "Security enhancement: " + securityEnhancement + lineSep
                + "Color: " + color;
    }
}
