package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * Start format of a logged in terminal: a command line for IMS commands and transaction codes, a text area for the
 * output of the IMS commands and a message line.
 */
public class StartFormat extends Format {

    public static final String MASK_LABEL = "MASK_LABEL";

    public static final String COMMAND_LABEL = "COMMAND_LABEL";
    public static final String COMMAND_FIELD = "IN";

    public static final String OUTPUT_FIELD = "OUT";

    public static final String NAME = "SPGTM";

    public static final String INPUT_DESC_NAME = "SPGTMIN";
    public static final String OUTPUT_DESC_NAME = "SPGTMOUT";

    public StartFormat() {
        super(NAME);

        // Row 1 column 2 with length 78, so the title stays within an 80-column screen line.
        addField(createField(MASK_LABEL, 1, 2, 78, DField.PROT, "Elastic Transaction Platform"));
        addField(createField(COMMAND_LABEL, 2, 2, 12, DField.PROT, "Command ===>"));
        addField(createField(COMMAND_FIELD, 2, 15, 60, DField.MOD, null));
        // the lines of the text area, then the message line
        for (int idx = 4; idx < 24; idx++) {
            addTextField(createField(OUTPUT_FIELD + idx, idx, 2, 79, DField.PROT, null));
        }
        // The message line is the only field named plain OUT, which is the name the output message
        // maps below.
        addField(createField(OUTPUT_FIELD, 24, 2, 79, (byte) (DField.PROT | DField.HI), null));

        // Row 2 column 15 is the first position of the command field, so typing starts there.
        setCursor("Cursor", 2, 15);

        MSG inputMsg = new MSG(INPUT_DESC_NAME, MSG.Type.input);

        MField command = MField.createByLabel(COMMAND_FIELD);
        // Same length as the command field on the screen.
        command.setLength(60);
        inputMsg.addField(command);

        addMessage(inputMsg);
        MSG outputMsg = new MSG(OUTPUT_DESC_NAME, MSG.Type.output);
        outputMsg.setGraphic(false);

        // Only the message line is mapped; the text area fields go through addTextField instead.
        MField outFld = MField.createByLabel(OUTPUT_FIELD);
        outFld.setLength(79);
        outputMsg.addField(outFld);

        addMessage(outputMsg);
    }

    private static DField createField(String label, int row, int col, int length, byte attribute, String value) {
        DField field = DField.createByLabel(label);
        field.setLength(length);
        if (value != null) {
            field.setStringValue(value);
        }
        field.setRow(row);
        field.setColumn(col);
        field.addAttribute(attribute);
        return field;
    }
}
