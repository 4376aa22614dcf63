package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * One entry of a form information request (VGETFORMINFO): the form name or number
 * the caller asks for, filled in with the form found.
 */
public class FormInfo {
    /**
     * The name starts empty and the number at -1 until the caller sets them.
     */
    private String formName = "";
    private int formNumber = -1;

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public int getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(int formNumber) {
        this.formNumber = formNumber;
    }
}
