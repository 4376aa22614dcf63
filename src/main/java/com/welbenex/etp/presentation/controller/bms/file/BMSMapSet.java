package com.welbenex.etp.presentation.controller.bms.file;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Class that encapsulates a map set.  This is a facade for the DFHMSD
 * {@link com.welbenex.etp.presentation.controller.bms.file.BMSMacro}.
 */
public class BMSMapSet {

    /** DFHMSD macro used to store map set data. */
    private BMSMacro mapSetMacro;

    /** Collection of maps belonging to this map set. */
    private HashMap<String, BMSMap> maps;

    /**
     * Constructor for the class.  This is package private - it does not make
     * sense to create instances of this class outside this package.
     * @param mapSetMacro DFHMSD macro with the map set data
     * @param maps {@link java.util.HashMap} with the collection of maps in the
     * map set
     */
    BMSMapSet(BMSMacro mapSetMacro, HashMap<String, BMSMap> maps) {
        this.mapSetMacro = mapSetMacro;
        // Keys are expected in upper case, because lookups by name trim and upper-case the
        // request.
        this.maps = maps;
    }

    /**
     * Gets the name of the map set.  This is the same as the name of the MSD
     * macro.
     * @return Name of the map set
     */
    public String getName() {
        return mapSetMacro.getMacroName();
    }

    /**
     * Checks if the map set contains the named operand.
     * @param operandName Name of the operand to check
     * @return <code>true</code> if the operand exists in the map set; otherwise
     * <code>false</code>
     */
    public boolean containsOperand(String operandName) {
        return mapSetMacro.containsOperand(operandName);
    }

    /**
     * Gets the value for the named operand.
     * @param operandName Name of the operand to check
     * @return Value assigned to the operand in the map set, or <code>null
     * </code> if the operand is not defined
     */
    public String getOperandValue(String operandName) {
        return mapSetMacro.getOperandValue(operandName);
    }

    /**
     * Gets an iterator of all operands defined in this map set.
     * @return {@link java.util.Iterator} of all operands defined in the map set
     */
    public Iterator<String> getOperands() {
        return mapSetMacro.getOperands();
    }

    /**
     * Gets the number of maps in the map set.
     * @return Number of maps in map set
     */
    public int getNumberOfBMSMaps() {
        if (maps == null) {
            return 0;
        } else {
            return maps.size();
        }
    }

    /**
     * Gets the named map.
     * @param mapName Name of map with this name
     * @return Map with given name, the first map if the given name is
     * <code>null</code>, or <code>null</code> if the map is not found
     */
    public BMSMap getBMSMap(String mapName) {
        if (maps == null) {
            return null;
        } else if (mapName == null) {
            // Index 0 is whichever map HashMap iterates first, not necessarily the first one
            // defined.
            return getBMSMap(0);
        } else {
            // For example, " map1 " is looked up as "MAP1".
            return maps.get(mapName.trim().toUpperCase());
        }
    }

    /**
     * Gets the map at the given index.
     * @param indexToMap Index to the map to retrieve
     * @return Map at this index, or <code>null</code> if the index is out of
     * range
     */
    public BMSMap getBMSMap(int indexToMap) {
        // Expects a non-null map collection; the String overload checks for null before calling
        // this.
        if (indexToMap < 0 || indexToMap >= maps.size()) {
            return null;
        } else {
            // Index order follows HashMap value order, which can change as maps are added. All
            // values are copied on each call.
            Object[] a = maps.values().toArray();
            return (BMSMap) a[indexToMap];
        }
    }

    /**
     * Gets all the maps in the map set.
     * @return All maps that belong to this map set
     */
    public Iterator<BMSMap> getBMSMaps() {
        // Same order as the index used by getBMSMap(int).
        return maps.values().iterator();
    }

}
