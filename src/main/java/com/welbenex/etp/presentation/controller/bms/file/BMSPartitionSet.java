package com.welbenex.etp.presentation.controller.bms.file;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Class that encapsulates a partition set.  This is a facade for the DFHPSD
 * {@link com.welbenex.etp.presentation.controller.bms.file.BMSMacro}.
 * A partition set may have zero or more partitions.
 */
public class BMSPartitionSet {
    
    /** DFHPSD macro used to store partition set data. */
    private BMSMacro partitionSetMacro;
    
    /** Collection of partitions belonging to this partition set. */
    private HashMap<String, BMSPartition> partitions;

    /**
     * Constructor for the class.  This is package private - it does not make
     * sense to create instances of this class outside this package.
     * @param partitionSetMacro DFHPSD macro with the partition set data
     * @param partitions {@link java.util.HashMap} with the collection of 
     * partitions in the partition set
     */
    BMSPartitionSet(BMSMacro partitionSetMacro, HashMap<String, BMSPartition> partitions) {
        this.partitionSetMacro = partitionSetMacro;
        // Partitions may be null: the count is then 0 and a lookup by name gives null.
        this.partitions = partitions;
    }
    
    /**
     * Gets the name of the partition set.  This is the same as the name of the
     * DFHPSD macro.
     * @return Name of the partition set
     */
    public String getName() {
        // Null for an unnamed partition set, which BMSMacro accepts only with TYPE=FINAL.
        return partitionSetMacro.getMacroName();
    }
    
    /**
     * Checks if the partition set has the named operand.
     * @param operandName Name of the operand to check
     * @return <code>true</code> if the operand exists in the partition set;
     * otherwise <code>false</code>
     */
    public boolean containsOperand(String operandName) {
        // Operand names are stored in upper case, so the name must be given in upper case to
        // match.
        return partitionSetMacro.containsOperand(operandName);
    }

    /**
     * Gets the value for the named operand.
     * @param operandName Name of the operand to check
     * @return Value assigned to the operand in the partition set, or <code>null
     * </code> if the operand is not defined
     */
    public String getOperandValue(String operandName) {
        return partitionSetMacro.getOperandValue(operandName);
    }

    /**
     * Gets an iterator of all operands defined in this partition set.
     * @return {@link java.util.Iterator} of all operands defined in the 
     * partition set
     */
    public Iterator<String> getOperands() {
        return partitionSetMacro.getOperands();
    }

    /**
     * Gets the number of partitions in the partition set.
     * @return Number of partitions in partition set
     */
    public int getNumberOfBMSPartitions() {
        if (partitions == null) {
            return 0;
        } else {
            return partitions.size();
        }
    }

    /**
     * Gets the named partition.
     * @param partitionName Name of partition to fetch
     * @return Partition with given name, the first partition if the given name
     * is <code>null</code>, or <code>null</code> if the partition is not found
     * in this set
     */
    public BMSPartition getBMSPartition(String partitionName) {
        if (partitions == null) {
            return null;
        } else if (partitionName == null) {
            // Index 0 is whichever partition HashMap iterates first, not necessarily the first one
            // defined.
            return getBMSPartition(0);
        } else {
            // Keys are expected in upper case; " p1 " is looked up as "P1".
            return partitions.get(partitionName.trim().toUpperCase());
        }
    }

    /**
     * Gets the partition at the given index.
     * @param indexToPartition Index to the partition to retrieve
     * @return Partition at this index, or <code>null</code> if the index is out
     * of range
     */
    public BMSPartition getBMSPartition(int indexToPartition) {
        // Expects non-null partitions; the String overload checks for null before calling this.
        if (indexToPartition < 0 || indexToPartition >= partitions.size()) {
            return null;
        } else {
            // Index order follows HashMap value order, which can change as partitions are added.
            // All values are copied on each call.
            Object[] a = partitions.values().toArray();
            return (BMSPartition) a[indexToPartition];
        }
    }
    
    /**
     * Gets all the partitions in the partition set.
     * @return All partitions that belong to this partition set
     */
    public Iterator<BMSPartition> getBMSPartitions() {
        // Same order as the index used by getBMSPartition(int).
        return partitions.values().iterator();
    }

}
