package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;
import java.util.List;

/**
 * Class that encapsulates a map.  This is a facade for the DFHMDI
 * {@link com.welbenex.etp.presentation.controller.bms.file.BMSMacro}
 * together with its fields.
 */
public class BMSMap {
    
    private BMSMacro mapMacro;
    
    /**
     * May be null: the count is then 0 and the iterator is null.
     */
    private List<BMSField> fields;

    /**
     * Constructor for the class.  This is package private - it does not make
     * sense to create instances of this class outside this package.
     * @param mapMacro DFHMDI macro with the map data
     * @param fields Fields belonging to the map
     */
    BMSMap(BMSMacro mapMacro, List<BMSField> fields) {
        this.mapMacro = mapMacro;
        this.fields = fields;
    }
    
    public String getName() {
        return mapMacro.getMacroName();
    }
    
    public boolean containsOperand(String operand) {
        return mapMacro.containsOperand(operand);
    }
    
    public String getOperandValue(String operand) {
        return mapMacro.getOperandValue(operand);
    }

    public Iterator<String> getOperands() {
        return mapMacro.getOperands();
    }
    
    public int getNumberOfBMSFields() {
        if (fields == null) {
            return 0;
        } else {
            return fields.size();
        }
    }

    /**
     * Names are compared without regard to case, and the first field in list order wins. A field
     * with a null name never matches.
     */
    public BMSField getBMSField(String fieldName) {
        if (fields == null || fieldName == null) {
            return null;
        }
        for (BMSField field : fields) {
            if (fieldName.equalsIgnoreCase(field.getName())) {
                return field;
            }
        }
        return null;
    }
    
    public Iterator<BMSField> getBMSFields() {
        // Returns null, not an empty iterator, when there is no field list.
        if (fields == null) {
            return null;
        } else {
            return fields.iterator();
        }
    }

}
