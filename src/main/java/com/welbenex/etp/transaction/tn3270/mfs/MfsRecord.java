package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * One statement of an MFS source: label, operation and operand, with the file and line it starts on.
 */
public class MfsRecord {

    /**
     * The source file and line are fixed at construction; label, operation and operand stay null
     * until their setters or addOperand run.
     */
    private String fName;       ///< name of the MFS source file
    private int line;           ///< line number of the statement
    private String label;       ///< label in column 1, null if none
    private String operation;   ///< operation, e.g. DFLD
    private String operand;     ///< operand, continuation lines appended

    public MfsRecord(String fName, int line) {
        this.fName = fName;
        this.line = line;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperand() {
        return operand;
    }

    public void setOperand(String operand) {
        this.operand = operand;
    }

    /**
     * appends the operand part of a continuation line
     * @param more the operand continued
     */
    public void addOperand(String more) {
        // The first part is taken as it is, later parts are appended with no separator: "POS=(2,"
        // then "15)" gives "POS=(2,15)".
        operand = operand == null ? more : operand + more;
    }

    public String getfName() {
        return fName;
    }

    public int getLine() {
        return line;
    }
}
