package com.welbenex.etp.transaction.tn3270.mfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Operand of an MFS statement: an optional keyword with its parameters,
 * or a literal or positional parameter.
 */
public class MfsOperand {
    
    /**
     * Holds either a keyword with its parameters, or a literal or positional parameter, as flagged
     * here.
     */
    private boolean literal = false;
    private boolean posParam = false;
    private String keyWord = null;
    private List<String> params = new ArrayList<String>();

    
    /**
     * @return the literal
     */
    public boolean isLiteral() {
        return literal;
    }
    
    /**
     * @param literal the literal to set
     */
    public void setLiteral(boolean literal) {
        this.literal = literal;
    }

    /**
     * @return the keyword
     */
    public String getKeyWord() {
        return keyWord;
    }
    
    /**
     * @param keyWord the keyword to set
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
    
    /**
     * @return the params
     */
    public List<String> getParams() {
        // Returns the live list, so changes made by callers go into this operand.
        return params;
    }

    
    /**
     * 
     * @return params at the specified index.
     */
    public String getParam(int i) {
        // Returns null for any index out of range, including negative ones.
        if (i < 0 || i >= params.size()) {
            return null;
        }
        return params.get(i);
    }

    /**
     * @param params the params to set
     */
    public void setParams(List<String> params) {
        // Stores the given list itself, not a copy.
        this.params = params;
    }

    
    /**
     * @param posParam the posParam to set
     */
    public void setPosParam(boolean posParam) {
        this.posParam = posParam;
    }

    
    /**
     * @return true in case of positional parameter.
     */
    public boolean isPosParam() {
        return posParam;
    }

}
