/*
 * Builds the login screen format: screen fields with row, column, length and attribute, plus one
 * input and one output message description sharing the labels AAA (user), BBB (password), CCC and
 * DDD (new password twice). The constructor lays out the screen fields first, then sets the
 * cursor, then adds the input and output messages. After construction, requestCursor, setMessage
 * and keepUserAndPwd only touch field values and attribute bytes of the messages returned by
 * getInputMsg and getOutputMsg. keepUserAndPwd copies user and password from the input message
 * into the output message.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * Login screen format with user id, password, new password and reenter password fields.
 */
public class LoginFormat extends Format {

    /**
     * Names the field that requestCursor marks; USER, PWD and NEW_PWD map to AAA, BBB and CCC.
     */
    public enum LoginFormField {USER, PWD, NEW_PWD}

    public static final String MASK_LABEL = "MASK_LABEL";
    public static final String COMMAND_FIELD = "COMMAND";
    
    public static final String USER_LABEL = "USER_LABEL";
    public static final String USER_FIELD = "AAA";
    
    public static final String PASSWORD_LABEL = "PASSWORD_LABEL";
    public static final String PASSWORD_FIELD = "BBB";
    
    public static final String PASSNEW_LABEL = "PASSNEW_LABEL";
    public static final String PASSNEW_FIELD = "CCC";
    
    public static final String PASSRENEW_LABEL = "PASSRENEW_LABEL";
    public static final String PASSRENEW_FIELD = "DDD";
    
    public static final String OUTPUT_FIELD = "OUT";
    
    public static final String NAME = "SPGTM_LOGIN";
    
    public static final String INPUT_DESC_NAME = "STMLININ";
    public static final String OUTPUT_DESC_NAME = "STMLINOUT";

    public LoginFormat() {
        super(NAME);

        //Current Page
        DField toTitleScr = DField.createByLabel(MASK_LABEL);
        toTitleScr.setLength(78);
        toTitleScr.setStringValue("Elastic Transaction Platform - Login                  ");
        toTitleScr.setColumn(2);
        toTitleScr.setRow(1);
        toTitleScr.addAttribute((byte) 32);
        this.addField(toTitleScr);

        DField toUserid = DField.createByLabel(USER_LABEL);
        toUserid.setLength(9);
        toUserid.setStringValue("Userid   ");
        toUserid.setColumn(3);
        toUserid.setRow(3);
        toUserid.addAttribute((byte) 32);
        this.addField(toUserid);


        // Starts at column 14: the 9-character label at column 3 ends at column 11, leaving a gap
        // before the 20-character entry area.
        DField toUser = DField.createByLabel(USER_FIELD);
        toUser.setLength(20);
        toUser.setColumn(14);
        toUser.setRow(3);
        toUser.addAttribute((byte) 1);
        this.addField(toUser);


        DField toPasswortLabel = DField.createByLabel(PASSWORD_LABEL);
        toPasswortLabel.setLength(9);
        toPasswortLabel.setStringValue("Password ");
        toPasswortLabel.setColumn(3);
        toPasswortLabel.setRow(4);
        toPasswortLabel.addAttribute((byte) 32);
        this.addField(toPasswortLabel);


        DField toPassword = DField.createByLabel(PASSWORD_FIELD);
        toPassword.setLength(20);
        toPassword.setColumn(14);
        toPassword.setRow(4);
        toPassword.addAttribute((byte) 13);
        this.addField(toPassword);


        DField toNewPasswordLabel = DField.createByLabel(PASSNEW_LABEL);
        toNewPasswordLabel.setLength(13);
        toNewPasswordLabel.setStringValue("New Password ");
        toNewPasswordLabel.setColumn(3);
        toNewPasswordLabel.setRow(6);
        toNewPasswordLabel.addAttribute((byte) 32);
        this.addField(toNewPasswordLabel);

        // Starts at column 22 rather than 14, because the longer label at column 3 needs more room
        // (17 characters for the reenter label below, ending at column 19).
        DField toNewPassword = DField.createByLabel(PASSNEW_FIELD);
        toNewPassword.setLength(20);
        toNewPassword.setColumn(22);
        toNewPassword.setRow(6);
        toNewPassword.addAttribute((byte) 13);
        this.addField(toNewPassword);

        DField toRenewPasswordLabel = DField.createByLabel(PASSRENEW_LABEL);
        toRenewPasswordLabel.setLength(17);
        toRenewPasswordLabel.setStringValue("Reenter Password ");
        toRenewPasswordLabel.setColumn(3);
        toRenewPasswordLabel.setRow(7);
        toRenewPasswordLabel.addAttribute((byte) 32);
        this.addField(toRenewPasswordLabel);

        DField toRenewPassword = DField.createByLabel(PASSRENEW_FIELD);
        toRenewPassword.setLength(20);
        toRenewPassword.setColumn(22);
        toRenewPassword.setRow(7);
        toRenewPassword.addAttribute((byte) 13);
        this.addField(toRenewPassword);
        
        //All output fields of response page
        for (int idx = 9; idx < 24; idx++) {
            DField field = DField.createByLabel(OUTPUT_FIELD + idx);
            field.setLength(79);
            field.setColumn(2);
            field.setRow(idx);
            field.addAttribute((byte) 32);
            this.addTextField(field);            
        }
        
        //Only one output field for more commonly used communication lines 
        DField toPageDes = DField.createByLabel(OUTPUT_FIELD);
        toPageDes.setLength(79);
        toPageDes.setColumn(2);
        toPageDes.setRow(24);
        toPageDes.addAttribute((byte) 32);
        toPageDes.addAttribute((byte) 8);
        this.addField(toPageDes);

        // Places the cursor at row 3, column 14, which is the start of the user id entry field.
        setCursor("Cursor", 3, 14);

        MSG inputMsg = new MSG(INPUT_DESC_NAME, MSG.Type.input);
        // Turned off before any field is added, so addField passes uppercase=false and the entered
        // user id and passwords keep their case.
        inputMsg.setGraphic(false);

        MField command = MField.createByLabel(COMMAND_FIELD);
        command.setLength(8);
        // The 6-character command is padded with two blanks to fill the 8-byte field.
        command.setStringValue("/LOGON");
        inputMsg.addField(command);

        MField mainUser = MField.createByLabel(USER_FIELD);
        mainUser.setLength(40);
        inputMsg.addField(mainUser);

        MField mainPassword = MField.createByLabel(PASSWORD_FIELD);
        mainPassword.setLength(40);
        inputMsg.addField(mainPassword);

        MField mainPassword2 = MField.createByLabel(PASSNEW_FIELD);
        mainPassword2.setLength(40);
        inputMsg.addField(mainPassword2);
        
        MField mainPassword3 = MField.createByLabel(PASSRENEW_FIELD);
        mainPassword3.setLength(40);
        inputMsg.addField(mainPassword3);

        addMessage(inputMsg);
        MSG outputMsg = new MSG(OUTPUT_DESC_NAME, MSG.Type.output);
        outputMsg.setGraphic(false);

        MField loginCommandReadable = MField.createByLabel(COMMAND_FIELD);
        loginCommandReadable.setLength(8);
        loginCommandReadable.setStringValue("/LOGON");
        outputMsg.addField(loginCommandReadable);

        MField user = MField.createByLabel(USER_FIELD);
        user.setLength(40);
        // With attrYes, getMessage emits two blank bytes followed by the first 38 value bytes, and
        // setMessage takes the attribute bytes from the first two incoming bytes.
        user.setAttrYes(true);
        outputMsg.addField(user);

        MField password = MField.createByLabel(PASSWORD_FIELD);
        password.setLength(40);
        password.setAttrYes(true);
        outputMsg.addField(password);

        MField fld1 = MField.createByLabel(PASSNEW_FIELD);
        fld1.setAttrYes(true);
        outputMsg.addField(fld1);

        // Only row 24's OUT field is in the output message; the OUT9 to OUT23 text rows have no
        // message field here.
        MField outFld = MField.createByLabel(OUTPUT_FIELD);
        outFld.setLength(79);
        outputMsg.addField(outFld);

        addMessage(outputMsg);
    }

    /**
     * Sets the zero attribute byte to -64 on the requested output field and to 0 on the other two.
     * For example, PWD gives BBB -64 while AAA and CCC get 0. Fields with other labels are left
     * unchanged.
     */
    public void requestCursor(LoginFormField field) {
        for(MField outField: getOutputMsg().getMFields()) {
            if(PASSWORD_FIELD.equals(outField.getLabel())) {
                outField.setAttrZeroByte(field == LoginFormField.PWD ? (byte) -64 : (byte)0);
            } else if(PASSNEW_FIELD.equals(outField.getLabel())) {
                outField.setAttrZeroByte(field == LoginFormField.NEW_PWD ? (byte) -64 : (byte)0);
            } else if(USER_FIELD.equals(outField.getLabel())) {
                outField.setAttrZeroByte(field == LoginFormField.USER ? (byte) -64 : (byte)0);
            }
        }
    }

    
    /**
     * The text is converted and then blank-padded or cut to the field's 79 bytes. The first call
     * on the field also records it as the initial value.
     */
    public void setMessage(String message) {
        getOutputMsg().getMField(OUTPUT_FIELD).setStringValue(message);        
    }

    /**
     * Both messages declare AAA and BBB with 40 bytes, so the copied strings keep their full
     * length. Because GRAPHIC is off for the input message, the values are copied without
     * uppercasing.
     */
    public void keepUserAndPwd() {
        MSG inputMsg = getInputMsg();
        MSG outputMsg = getOutputMsg();
        
        outputMsg.getMField(USER_FIELD).setStringValue(inputMsg.getMField(USER_FIELD).getStringValue());
        outputMsg.getMField(PASSWORD_FIELD).setStringValue(inputMsg.getMField(PASSWORD_FIELD).getStringValue());
    }
}
