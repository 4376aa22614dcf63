package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;

/**
 * Class that encapsulates a map field.  This is a facade for the DFHMDF
 * {@link com.welbenex.etp.presentation.controller.bms.file.BMSMacro}.
 */
public class BMSField {
    
    /** DFHMDF macro used to store map field data. */
    private BMSMacro fieldMacro;

    /**
     * Constructor for the class.  This is package private - it does not make
     * sense to create instances of this class outside this package.
     * @param fieldMacro DFHMDF macro with the map field data
     */
    BMSField(BMSMacro fieldMacro) {
        // The macro is kept by reference, not copied; this class only reads from it.
        this.fieldMacro = fieldMacro;
    }

    /**
     * Gets the name of the field.  This is the same as the name of the DFHMDF
     * macro.
     * @return Name of the field
     */
    public String getName() {
        // Null when the DFHMDF macro had no label, which BMSMacro accepts for fields.
        return fieldMacro.getMacroName();
    }

    /**
     * Checks if the field contains the named operand.
     * @param operandName Name of the operand to check
     * @return <code>true</code> if the operand exists in the field; otherwise
     * <code>false</code>
     */
    public boolean containsOperand(String operandName) {
        // Operand names are stored in upper case, so a lowercase name such as "label" finds
        // nothing.
        return fieldMacro.containsOperand(operandName);
    }

    /**
     * Gets the value for the named operand, in this field.
     * @param operandName Name of the operand to check
     * @return Value assigned to the operand in the map field, or <code>null
     * </code> if the operand is not defined
     */
    public String getOperandValue(String operandName) {
        return fieldMacro.getOperandValue(operandName);
    }

    /**
     * Gets an iterator of all operands defined in this field.
     * @return {@link java.util.Iterator} of all operands defined in the map
     * field
     */
    public Iterator<String> getOperands() {
        return fieldMacro.getOperands();
    }

    /**
     * Gets the name of the field for copybook generation.  Defaults to the
     * macro name in upper case, overridden from this if the LABEL attribute
     * is defined.
     * @return Name of field for use in a copybook.
     */
    public String getFieldNameForCopybook() {
        // LABEL takes precedence over the macro name. Its value is only trimmed, not upper-cased,
        // so its case is returned as written.
        String fieldName = fieldMacro.getOperandValue("LABEL");
        if (fieldName == null) {
            return getName();  // already upper case by BMSMacro
        } else {
            return fieldName.trim();
        }
    }

}
