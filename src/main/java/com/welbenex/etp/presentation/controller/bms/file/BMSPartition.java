package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;

/**
 * Class that encapsulates a partition.  This is a facade for the DFHPDI
 * {@link com.welbenex.etp.presentation.controller.bms.file.BMSMacro}.
 */
public class BMSPartition {
    
    /** DFHPDI macro used to store partition data. */
    private BMSMacro partitionMacro;
    
    /**
     * Constructor for the class.  This is package private - it does not make
     * sense to create instances of this class outside this package.
     * @param partitionMacro DFHPDI macro with the partition data
     */
    BMSPartition(BMSMacro partitionMacro) {
        // The macro is kept by reference; this class only reads from it.
        this.partitionMacro = partitionMacro;
    }
    
    /**
     * Gets the name of the partition.  This is the same as the name of the PDI
     * macro.
     * @return Name of the partition
     */
    public String getName() {
        // Null when the DFHPDI macro had no label, which BMSMacro accepts for partitions.
        return partitionMacro.getMacroName();
    }
    
    /**
     * Checks if the partition contains the named operand.
     * @param operandName Name of the operand to check
     * @return <code>true</code> if the operand exists in the partition; otherwise
     * <code>false</code>
     */
    public boolean containsOperand(String operandName) {
        // Operand names are stored in upper case, so the name must be given in upper case to
        // match.
        return partitionMacro.containsOperand(operandName);
    }

    /**
     * Gets the value for the named operand.
     * @param operandName Name of the operand to check
     * @return Value assigned to the operand in the partition, or <code>null
     * </code> if the operand is not defined
     */
    public String getOperandValue(String operandName) {
        // Returns "" for a keyword given without a value.
        return partitionMacro.getOperandValue(operandName);
    }

    /**
     * Gets an iterator of all operands defined in this partition.
     * @return {@link java.util.Iterator} of all operands defined in the partition
     */
    public Iterator<String> getOperands() {
        // Iteration order is HashMap order, not the order of the source text.
        return partitionMacro.getOperands();
    }

}
