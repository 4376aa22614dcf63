/*
 * Builds one display-file field from a property element tree. initialize reads the positional
 * attributes (name, length, decimal places, line, column) and then walks each keyword child,
 * mapping its numeric keyword index to fields and passing every index not handled here to the
 * superclass. The constructor is private, so instances come only from createDisplayFieldObject,
 * which returns null when an attribute or a keyword's parameter count is rejected. While it
 * initializes, the field pushes its response and option indicators to the owning record object, so
 * that record must already exist. Afterwards the accessors expose the stored values; change, word
 * wrap, numeric validation, text description, descriptive text and input defaults fall back to the
 * record when the field did not set them, and the conditioned getters pass a keyword name to the
 * inherited lookup.
 */
package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parsed settings of one field. The constant groups below are independent code spaces;
 * CHECK_ and DSPATR_ values are powers of two so that several can be combined into one int with
 * bitwise OR.
 */
class DisplayFieldObject extends DisplayObject {
    /**
     * Field kind codes, consecutive values 0 to 3.
     */
    static final int DEFAULT_TYPE = 0;
    static final int MLTCHC_TYPE = 1;
    static final int SNGCHC_TYPE = 2;
    static final int PSHBTN_TYPE = 3;

    /**
     * Validation bit flags, each a distinct power of two from 1 to 32768, so a combined mask such
     * as CHECK_ME | CHECK_RZ (2 | 8192 = 8194) keeps both settings; CHECK_NONE is the empty mask.
     */
    static final int CHECK_NONE = 0;
    static final int CHECK_AB = 1;
    static final int CHECK_ME = 2; // Mandatory Enter (Field must be entered)
    static final int CHECK_MF = 4; // Mandatory Fill (must be filled completely)
    static final int CHECK_M10 = 8;
    static final int CHECK_M10F = 16;
    static final int CHECK_M11 = 32;
    static final int CHECK_M11F = 64;
    static final int CHECK_VN = 128;
    static final int CHECK_VNE = 256;
    static final int CHECK_ER = 512;
    static final int CHECK_FE = 1024;
    static final int CHECK_LC = 2048;
    static final int CHECK_RB = 4096; // Right adjust, Blank fill
    static final int CHECK_RZ = 8192; // Right adjust, Zero fill
    static final int CHECK_RL = 16384;
    static final int CHECK_RLTB = 32768;

    static final int DSPATR_NONE = 0;
    static final int DSPATR_RI = 1; //Reverse Image
    static final int DSPATR_HI = 2; //High Intensity
    static final int DSPATR_UL = 4; //UnderLine
    static final int DSPATR_BL = 8; //BLinking
    static final int DSPATR_CS = 16; //Column Separator
    /**
     * Non-display has no bit of its own; it is the combination 1 | 2 | 4 = 7. A mask holding
     * reverse image, high intensity and underline together therefore equals DSPATR_ND, and a test
     * for ND must compare all three bits rather than check any single one.
     */
    static final int DSPATR_ND = DSPATR_RI | DSPATR_HI | DSPATR_UL; // Non-Display
    static final int DSPATR_PR = 128; //Protected
    static final int DSPATR_MDT = 256; //Modified Data Tag
    static final int DSPATR_OID = 512;
    static final int DSPATR_SP = 1024;
    static final int DSPATR_PC = 2048; //Position Cursor

    /**
     * Colour codes are plain values, not bit flags; COLOR_NONE and COLOR_GREEN are both 0, so a
     * stored 0 reads as either.
     */
    static final int COLOR_NONE = 0;
    static final int COLOR_GREEN = 0;
    static final int COLOR_WHITE = 2;
    static final int COLOR_RED = 8;
    static final int COLOR_TURQUOISE = 16;
    static final int COLOR_BLUE = 26;
    static final int COLOR_PINK = 24;
    static final int COLOR_YELLOW = 18;

    /**
     * Operator codes 1 to 6 returned by convertCompOperator, which uses 0 for unrecognized text;
     * compareOp holds -1 until a comparison keyword is parsed.
     */
    static final int COMP_EQ = 1; //Equal
    static final int COMP_NE = 2; //Not Equal
    static final int COMP_LT = 3; //Less Than
    static final int COMP_GT = 4; //Greater Than
    static final int COMP_LE = 5; //Less Or Equal
    /**
     * NG and LE map to the same code 5, and NL and GE to 6, so the spelling used in the source
     * cannot be recovered from the stored value.
     */
    static final int COMP_NG = COMP_LE; //Not Greater (same as Less Or Equal)
    static final int COMP_GE = 6; //Greater Or Equal
    static final int COMP_NL = COMP_GE; //Not Less (same as Greater Or Equal)

    
    /**
     * Owning file and record. initialize calls the record unconditionally to register indicators,
     * and the fallback getters ask it for values, so it must not be null.
     */
    private DisplayFileObject displayFileObject;
    private DisplayRecordObject displayRecordObject;

    private String name;
    private String conditioning;
    /**
     * First character of the specification attribute, or a space when the attribute is absent or
     * empty.
     */
    private char specification;
    private boolean isReference;
    /**
     * Length, decimal positions, line and column each pair a number with an absolute flag. A
     * leading + or - clears the flag and is stripped, so '+3' and '-3' both store 3 with the flag
     * false; -1 means the attribute was not given.
     */
    private boolean isLengthAbsolute;
    private int length;
    private char datatype;
    private boolean isDecimalPositionsAbsolute;
    private int decimalPositions;
    private char usage;
    private boolean isLineAbsolute;
    private int location_y;
    private boolean isColumnAbsolute;
    private int location_x;
    private String alias;
    /**
     * Indicator number from the blanks keyword, or -1 when unset or unparsable; blanksText holds
     * the optional second parameter.
     */
    private int blanks;
    private String blanksText;
    private boolean blankFold;
    /**
     * Parallel 100-slot arrays indexed directly by indicator number 0 to 99; a slot stays null
     * until a keyword names that indicator.
     */
    private String[] choiceAcceleratorText;
    private String[] choiceControlField;
    private String[] choiceControlMsgID;
    private String[] choiceControlMessageFile;
    private String checkMessageID;
    private String checkMessageIDMsgFile;
    private String checkMessageIDMsgDataField;
    private boolean translateOnMismatchedCharacterID;
    /**
     * -1 until a comparison keyword is parsed; after that a COMP_ code, or 0 when the operator
     * text was not recognized.
     */
    private int compareOp;
    private String compareValue;
    private int continuedEntryField;
    /**
     * Set by every accepted form of the date keyword; dateIsJob and dateIs4Digits carry meaning
     * only once this is true.
     */
    private boolean dateKeywordSet;
    private boolean dateIsJob; // *JOB or *SYS
    private boolean dateIs4Digits; // *YY or *Y
    private String dateFormat;
    private String dateSeparator;
    private String defaultConstantValue;
    private boolean deleteReferenceCheckKeywords;
    private boolean deleteReferenceEditKeywords;
    private String editCode;
    private String editCodeOption;
    private String editMask;
    private String editWord;
    private String cursorProgressionField;
    private boolean floatingPointToFixedDecimal;
    private boolean floatingPointIsDoublePrecision;
    private int helpID;
    private String html;
    /**
     * Multi-value keyword parameters, copied in ordinal order. Null when the keyword is absent;
     * the choice and push-button lists are also null when their keyword appears with no
     * parameters.
     */
    private String[] mapValues;
    private String[] multipleChoiceField;
    private boolean noCCSID;
    private String[] pushButtonField;
    private String rangeLo;
    private String rangeHi;
    private String subfileChoiceControl;
    private String subfileChoiceControlMessageFile;
    private boolean subfileCursorProgression;
    private boolean subfileMessageKey;
    private int subfileProgramMessageQueue; // -1 == not set; 10 when the keyword has no value
    private boolean isSubfileRecordNumberField;
    private boolean subfileRecordNumberIsCursor;
    private boolean subfileRecordNumberIsTop;
    private boolean subfileRollValue;
    private boolean subfileScroll;
    private String[] singleChoiceSelectionField;
    private boolean systemName;
    private boolean time;
    private String timeFormat;
    private String timeSeparator;
    private boolean user;
    private String[] values;

    private String[] helpArea;

    // Keywords on Record level
    private boolean changeInputDefaultsSet;
    /**
     * Each record-level keyword pairs its value with a set flag, so the getters can tell a value
     * given on the field from one to inherit from the record. A flag that is true still blocks the
     * fallback even when the value is an empty array or -1.
     */
    private String[] changeInputDefaults;

    /**
     * Per-indicator flags, indexed 0 to 99, that mark which descriptive texts the field supplies
     * itself.
     */
    private boolean[] descriptiveTextSet;
    private String[] descriptiveText;

    private boolean setValidateNumeric;
    private boolean validateNumeric;

    private boolean setWordWrap;
    private boolean wordWrap;

    private boolean changeSet;
    private int change;
    private String changeText;

    private boolean textDescriptionSet;
    private String textDescription;

    private int inputBufferOffset; // field offset within the input buffer
    private int outputBufferOffset; // field offset within the output buffer

    /**
     * Only createDisplayFieldObject calls this, and it runs initialize right after. Keyword
     * numbers start at -1 for "not given", buffer offsets start at 0, and every position counts as
     * absolute until a sign prefix says otherwise.
     */
    private DisplayFieldObject(DisplayFileObject displayFileObject, DisplayRecordObject displayRecordObject) {
        this.name = null;
        this.conditioning = null;
        this.specification = ' ';

        this.isReference = false;
        // True by default, so an unsigned length, decimal, line or column value is read as
        // absolute.
        this.isLengthAbsolute = true;
        this.length = -1;
        this.datatype = ' ';
        this.isDecimalPositionsAbsolute = true;
        this.decimalPositions = -1;
        this.usage = ' ';

        this.isLineAbsolute = true;
        this.location_y = -1;

        this.isColumnAbsolute = true;
        this.location_x = -1;

        //Field keywords
        this.alias = null;
        this.blanks = -1;
        this.blanksText = null;
        this.blankFold = false;
        this.choiceAcceleratorText = new String[100]; // max 100 ResponseIndicators
        this.choiceControlField = new String[100];
        this.choiceControlMsgID = new String[100];
        this.choiceControlMessageFile = new String[100];
        this.checkMessageID = null;
        this.checkMessageIDMsgFile = null;
        this.checkMessageIDMsgDataField = null;
        this.translateOnMismatchedCharacterID = false;
        this.compareOp = -1;
        this.compareValue = null;
        this.continuedEntryField = -1;
        this.dateKeywordSet = false;
        this.dateIsJob = false; // *JOB or *SYS
        this.dateIs4Digits = false; // *YY or *Y
        this.dateFormat = null;
        this.dateSeparator = null;
        this.defaultConstantValue = null;
        this.deleteReferenceCheckKeywords = false;
        this.deleteReferenceEditKeywords = false;
        this.editCode = null;
        this.editCodeOption = null;
        this.editMask = null;
        this.editWord = null;
        this.cursorProgressionField = null;
        this.floatingPointToFixedDecimal = false;
        this.floatingPointIsDoublePrecision = false;
        this.helpID = -1;
        this.html = null;
        this.mapValues = null;
        this.multipleChoiceField = null;
        this.noCCSID = false;
        this.pushButtonField = null;
        this.rangeLo = null;
        this.rangeHi = null;
        this.subfileChoiceControl = null;
        this.subfileChoiceControlMessageFile = null;
        this.subfileCursorProgression = false;
        this.subfileMessageKey = false;
        this.subfileProgramMessageQueue = -1;
        this.isSubfileRecordNumberField = false;
        this.subfileRecordNumberIsCursor = false;
        this.subfileRecordNumberIsTop = false;
        this.subfileRollValue = false;
        this.subfileScroll = false;
        this.singleChoiceSelectionField = null;
        this.systemName = false;
        this.time = false;
        this.timeFormat = null;
        this.timeSeparator = null;
        this.user = false;
        this.values = null;

        this.helpArea = null;

        this.changeInputDefaultsSet = false;
        this.changeInputDefaults = null;

        this.descriptiveTextSet = new boolean[100]; // max 100 ResponseIndicators
        this.descriptiveText = new String[100];

        this.setValidateNumeric = false;
        this.validateNumeric = false;

        this.setWordWrap = false;
        this.wordWrap = false;

        this.changeSet = false;
        this.change = -1;
        this.changeText = null;

        this.textDescriptionSet = false;
        this.textDescription = null;

        // Offsets stay 0 until setInputBufferOffset or setOutputBufferOffset is called; initialize
        // does not touch them.
        this.inputBufferOffset = 0;
        this.outputBufferOffset = 0;

        this.displayFileObject = displayFileObject;
        this.displayRecordObject = displayRecordObject;
    }

    /**
     * Maps a two-letter operator to a COMP_ code, ignoring case: 'ng' yields COMP_LE (5) and 'GE'
     * yields 6. Null, or any other text such as '=', yields 0, and the caller stores that value
     * without rejecting the keyword.
     */
    private static int convertCompOperator(String opStr) {
        int op = 0; // invalid COMP operator
        if (opStr == null) {
            return (op);
        }
        if ("EQ".equalsIgnoreCase(opStr)) {
            op = COMP_EQ;
        } else if ("NE".equalsIgnoreCase(opStr)) {
            op = COMP_NE;
        } else if ("LT".equalsIgnoreCase(opStr)) {
            op = COMP_LT;
        } else if ("NL".equalsIgnoreCase(opStr)) {
            op = COMP_NL;
        } else if ("GT".equalsIgnoreCase(opStr)) {
            op = COMP_GT;
        } else if ("NG".equalsIgnoreCase(opStr)) {
            op = COMP_NG;
        } else if ("LE".equalsIgnoreCase(opStr)) {
            op = COMP_LE;
        } else if ("GE".equalsIgnoreCase(opStr)) {
            op = COMP_GE;
        }
        return (op);
    }

    /**
     * Fills the fields from one field element and returns false at the first malformed number or
     * wrong parameter count. Fields assigned before that point keep their values, but the factory
     * then discards the object. The order matters: positional attributes first, then the field's
     * own indicators go to the record, then every keyword, and last the length default, because it
     * reads the date format and default value set by keywords.
     */
    private boolean initialize(PropertyElementNode fileFieldElement) {
        name = fileFieldElement.getAttribute("name");
        conditioning = fileFieldElement.getAttribute("conditions");
        // specification
        String str = fileFieldElement.getAttribute("specification");
        // Only the first character is kept; an empty attribute leaves the space set by the
        // constructor.
        if (str != null && str.length() > 0) {
            specification = (char) str.charAt(0);
        }

        // A missing reference attribute counts as false.
        isReference = fileFieldElement.getBooleanAttribute("reference", false);

        // The text is trimmed first, and a leading sign is dropped after the absolute flag is
        // cleared. '+3' stores 3 as relative and '12' stores 12 as absolute. A lone '+', or '+ 3',
        // leaves text that parseInt rejects, and the whole field fails. A missing or blank
        // attribute leaves -1, which the default at the end replaces.
        str = fileFieldElement.getAttribute("length");
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                char c = str.charAt(0);
                if (c == '+' || c == '-') {
                    str = str.substring(1);
                    isLengthAbsolute = false;
                }
                try {
                    length = Integer.parseInt(str);
                } catch (Exception ex) {
                    return (false);
                }
            }
        }

        str = fileFieldElement.getAttribute("datatype");

        if (str != null && str.length() > 0) {
            datatype = (char) str.charAt(0);
        }

        // Same sign-and-parse rule as for length, applied to decimal positions; bad text makes
        // initialize fail.
        str = fileFieldElement.getAttribute("decimalplaces");
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                char c = str.charAt(0);
                if (c == '+' || c == '-') {
                    str = str.substring(1);
                    isDecimalPositionsAbsolute = false;
                }
                try {
                    decimalPositions = Integer.parseInt(str);
                } catch (Exception ex) {
                    return (false);
                }
            }
        }

        str = fileFieldElement.getAttribute("usage");
        if (str != null && str.length() > 0) {
            usage = (char) str.charAt(0);
        }

        // The line number is parsed like the length; a sign only clears isLineAbsolute.
        str = fileFieldElement.getAttribute("line");
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                char c = str.charAt(0);
                if (c == '+' || c == '-') {
                    str = str.substring(1);
                    isLineAbsolute = false;
                }
                try {
                    location_y = Integer.parseInt(str);
                } catch (Exception ex) {
                    return (false);
                }
            }
        }

        // The column is parsed the same way; getPosition and isPositionAbsolute later return this
        // same value.
        str = fileFieldElement.getAttribute("column");
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                char c = str.charAt(0);
                if (c == '+' || c == '-') {
                    str = str.substring(1);
                    isColumnAbsolute = false;
                }
                try {
                    location_x = Integer.parseInt(str);
                } catch (Exception ex) {
                    return (false);
                }
            }
        }

        // add ResponseIndicators and OptionIndicators
        // to the referring DisplayRecordObject.

        // add ResponseIndicators
        List list = getResponseIndicators();
        // Registration on the record happens before the keyword loop, and it is not undone if a
        // later keyword makes initialize return false.
        displayRecordObject.addResponseIndicators(list);
        // add OptionIndicators
        list = getOptionIndicators(DDSStatement.getConditioningAsIntTokens(getConditioningString()));
        displayRecordObject.addOptionIndicators(list);

        // keyword
        PropertyNodeList keywordList = fileFieldElement.getElementsByTagName("keyword"); // <keyword ...>
        // With no keyword elements the loop is skipped, and only the length default below applies.
        if (keywordList != null) {
            int keywordCount = keywordList.getLength();
            for (int i = 0; i < keywordCount; ++i) {
                // find keyword element
                PropertyElementNode keywordElement = (PropertyElementNode) keywordList.item(i);
                // keyword name
                String keywordName = keywordElement.getAttribute("name");
                // keyword conditions
                String keywordConditions = keywordElement.getAttribute("conditions");
                // keyword parameters
                PropertyNodeList paramList = keywordElement.getElementsByTagName("param"); // <param ...>
                // paramCount counts every param element, including any skipped below for a missing
                // or non-positive id, so each element needs a positive id for the get calls in the
                // switch to find its value.
                int paramCount = paramList.getLength();
                ArrayList<String> paramArray = new ArrayList<String>();
                for (int j = 0; j < paramCount; ++j) {
                    PropertyElementNode paramElement = (PropertyElementNode) paramList.item(j);
                    int paramOrdinal = paramElement.getIntAttribute("id", 0);
                    if (paramOrdinal > 0) {
                        // parameter ordinal position is 1-based
                        paramArray.add(paramOrdinal - 1, paramElement.getAttribute("value"));
                    }
                }
                // The switch below works on this numeric index, not on the name; every index not
                // listed goes to the default branch.
                int keywordId = DDSStatement.getKeywordIndex(keywordName);

                // OPTIONS
                list = DisplayRecordObject.getOptionIndicators(DDSStatement.getConditioningAsIntTokens(keywordConditions));
                displayRecordObject.addOptionIndicators(list);

                switch (keywordId) {
                    // Exactly one parameter, stored as the alias.
                    case 1:
                        if (paramCount == 1) {
                            alias = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    // One or two parameters: an indicator number, then optional text. The number
                    // is stored even when out of range, but only 1 to 99 is registered as a
                    // response indicator. '05' stores and registers 5, '0' stores 0 without
                    // registering it, and 'x' stores -1.
                    case 10:
                        if (paramCount == 1) {
                            // Response indicator only
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (responseIndicator > 0 && responseIndicator < 100) {
                                addResponseIndicator(responseIndicator);
                            }
                            blanks = responseIndicator;
                            blanksText = null;
                        } else if (paramCount == 2) {
                            // Response indicator plus text
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (responseIndicator > 0 && responseIndicator < 100) {
                                addResponseIndicator(responseIndicator);
                            }
                            blanks = responseIndicator;
                            blanksText = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    // Flag keyword: any parameter makes the field fail.
                    case 12:
                        if (paramCount == 0) {
                            blankFold = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Same indicator rule as the blanks case, but it also sets changeSet.
                    // getChange and getChangeText then return these values instead of asking the
                    // record, even when the number failed to parse and is -1.
                    case 62:
                        if (paramCount == 1) {
                            // Response indicator only
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (responseIndicator > 0 && responseIndicator < 100) {
                                addResponseIndicator(responseIndicator);
                            }
                            changeSet = true;
                            change = responseIndicator;
                            changeText = null;
                        } else if (paramCount == 2) {
                            // Response indicator plus text
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (responseIndicator > 0 && responseIndicator < 100) {
                                addResponseIndicator(responseIndicator);
                            }
                            changeSet = true;
                            change = responseIndicator;
                            changeText = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    // Two parameters: an indicator, then text. The indicator indexes the 100-slot
                    // array directly, so it must parse to a value from 0 to 99; it is not
                    // registered as a response indicator.
                    case 63:
                        if (paramCount == 2) {
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            choiceAcceleratorText[responseIndicator] = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    // Two parameters set the control field and clear any message id and file
                    // stored earlier for that indicator; four parameters set all three. The
                    // indicator again indexes the arrays directly and must be 0 to 99.
                    case 65:
                        if (paramCount == 2) {
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            choiceControlField[responseIndicator] = paramArray.get(1);
                            choiceControlMsgID[responseIndicator] = null;
                            choiceControlMessageFile[responseIndicator] = null;
                        } else if (paramCount == 4) {
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            choiceControlField[responseIndicator] = paramArray.get(1);
                            choiceControlMsgID[responseIndicator] = paramArray.get(2);
                            choiceControlMessageFile[responseIndicator] = paramArray.get(3);
                        } else {
                            return (false);
                        }
                        break;
                    // With zero parameters this stores an empty array, not null. Because
                    // changeInputDefaultsSet becomes true, getChangeInputDefaults then returns
                    // that empty array instead of the record's value.
                    case 69:
                        {
                            String[] inputDefaults = null;
                            if (paramCount >= 0) {
                                inputDefaults = new String[paramCount];
                                if (paramCount > 0) {
                                    paramArray.toArray(inputDefaults);
                                }
                            }
                            changeInputDefaultsSet = true;
                            changeInputDefaults = inputDefaults;
                        }
                        break;
                    // Two parameters set the message id and file and clear the data field; three
                    // parameters also set the data field.
                    case 70:
                        if (paramCount == 2) {
                            checkMessageID = paramArray.get(0);
                            checkMessageIDMsgFile = paramArray.get(1);
                            checkMessageIDMsgDataField = null;
                        } else if (paramCount == 3) {
                            checkMessageID = paramArray.get(0);
                            checkMessageIDMsgFile = paramArray.get(1);
                            checkMessageIDMsgDataField = paramArray.get(2);
                        } else {
                            return (false);
                        }
                        break;
                    // Flag keyword with no parameters.
                    case 72:
                        if (paramCount == 0) {
                            translateOnMismatchedCharacterID = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Two keyword indices share this branch. An unknown operator is stored as 0
                    // and does not fail the field; the second parameter is kept as raw text.
                    case 75:
                    case 78:
                        if (paramCount == 2) {
                            compareOp = convertCompOperator(paramArray.get(0));
                            compareValue = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    // Parsed as an integer; unparsable text is stored as -1.
                    case 76:
                        if (paramCount == 1) {
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            continuedEntryField = responseIndicator;
                        } else {
                            return (false);
                        }
                        break;
                    // No parameters means job date with a two-digit year. With one parameter,
                    // '*YY' switches to four digits and '*SYS' to system date, while '*Y' or any
                    // other text keeps the defaults. With two, the first chooses *SYS or job and
                    // the second chooses *YY or not, so ('*SYS', '*YY') gives system date with
                    // four digits. Unrecognized text never fails the field.
                    case 81:
                        if (paramCount == 0) {
                            dateKeywordSet = true;
                            dateIsJob = true;
                            dateIs4Digits = false;
                        } else if (paramCount == 1) {
                            String param1 = paramArray.get(0);
                            if ("*Y".equalsIgnoreCase(param1)) {
                                dateKeywordSet = true;
                                dateIsJob = true;
                                dateIs4Digits = false;
                            } else if ("*YY".equalsIgnoreCase(param1)) {
                                dateKeywordSet = true;
                                dateIsJob = true;
                                dateIs4Digits = true;
                            } else if ("*SYS".equalsIgnoreCase(param1)) {
                                dateKeywordSet = true;
                                dateIsJob = false;
                                dateIs4Digits = false;
                            } else {
                                dateKeywordSet = true;
                                dateIsJob = true;
                                dateIs4Digits = false;
                            }
                        } else if (paramCount == 2) {
                            String param1 = paramArray.get(0);
                            String param2 = paramArray.get(1);

                            // These locals shadow the fields of the same name, which is why the
                            // assignments below use this.
                            boolean dateIsJob = true;
                            if ("*SYS".equalsIgnoreCase(param1)) {
                                dateIsJob = false;
                            }
                            boolean dateIs4Digits = false;
                            if ("*YY".equalsIgnoreCase(param2)) {
                                dateIs4Digits = true;
                            }
                            dateKeywordSet = true;
                            this.dateIsJob = dateIsJob;
                            this.dateIs4Digits = dateIs4Digits;
                        } else {
                            return (false);
                        }
                        break;
                    // Stored as given; the length default at the end of initialize reads it for
                    // date fields.
                    case 82:
                        if (paramCount == 1) {
                            dateFormat = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 83:
                        if (paramCount == 1) {
                            dateSeparator = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    // Also serves as the length source when no length attribute was given.
                    case 84:
                        if (paramCount == 1) {
                            defaultConstantValue = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 86:
                        if (paramCount == 0) {
                            deleteReferenceCheckKeywords = true;
                        } else {
                            return (false);
                        }
                        break;
                    case 87:
                        if (paramCount == 0) {
                            deleteReferenceEditKeywords = true;
                        } else {
                            return (false);
                        }
                        break;
                    // The edit code takes an optional second parameter; the one-parameter form
                    // clears any option stored earlier.
                    case 93:
                        if (paramCount == 1) {
                            editCode = paramArray.get(0);
                            editCodeOption = null;
                        } else if (paramCount == 2) {
                            editCode = paramArray.get(0);
                            editCodeOption = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    case 94:
                        if (paramCount == 1) {
                            editMask = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 95:
                        if (paramCount == 1) {
                            editWord = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 102:
                        if (paramCount == 1) {
                            cursorProgressionField = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 103:
                        if (paramCount == 0) {
                            floatingPointToFixedDecimal = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Any text other than '*SINGLE', compared without regard to case, gives double
                    // precision.
                    case 104:
                        if (paramCount == 1) {
                            String precision = paramArray.get(0);
                            boolean doublePrecision = true; // default precision
                            if ("*SINGLE".equalsIgnoreCase(precision)) {
                                doublePrecision = false;
                            }
                            floatingPointIsDoublePrecision = doublePrecision;
                        } else {
                            return (false);
                        }
                        break;
                    // At least one parameter is required; the values are copied into the new array
                    // in ordinal order.
                    case 113:
                        if (paramCount > 0) {
                            helpArea = new String[paramCount];
                            paramArray.toArray(helpArea);
                        } else {
                            return (false);
                        }
                        break;
                    // Parsed as an integer; -1 on bad text.
                    case 120:
                        if (paramCount == 1) {
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            helpID = responseIndicator;
                        } else {
                            return (false);
                        }
                        break;
                    case 129: // Place HTML on Page.
                        if (paramCount == 1) {
                            html = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    // Indicator and text. Unlike the choice arrays, the array writes sit inside a
                    // try, so an indicator outside 0 to 99, including -1 from bad text, is dropped
                    // without notice and the keyword still succeeds.
                    case 131:
                        if (paramCount == 2) {
                            int responseIndicator = -1;
                            try {
                                responseIndicator = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (responseIndicator > 0 && responseIndicator < 100) {
                                addResponseIndicator(responseIndicator);
                            }
                            try {
                                descriptiveTextSet[responseIndicator] = true;
                                descriptiveText[responseIndicator] = paramArray.get(1);
                            } catch (Exception ex) {
                                // ignore
                            }
                        } else {
                            return (false);
                        }
                        break;
                    // One or more parameters are required.
                    case 140:
                        if (paramCount > 0) {
                            mapValues = new String[paramCount];
                            paramArray.toArray(mapValues);
                        } else {
                            return (false);
                        }
                        break;
                    // No parameters leaves the list null, the same as never giving the keyword,
                    // and is not treated as an error.
                    case 142:
                        if (paramCount == 0) {
                            multipleChoiceField = null;
                        } else {
                            multipleChoiceField = new String[paramCount];
                            paramArray.toArray(multipleChoiceField);
                        }
                        break;
                    case 154:
                        if (paramCount == 0) {
                            noCCSID = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Same handling as the multiple-choice list: an empty form leaves null.
                    case 165:
                        if (paramCount == 0) {
                            pushButtonField = null;
                        } else {
                            pushButtonField = new String[paramCount];
                            paramArray.toArray(pushButtonField);
                        }
                        break;
                    // Exactly two parameters, the low bound then the high bound, both kept as
                    // text.
                    case 169:
                        if (paramCount == 2) {
                            rangeLo = paramArray.get(0);
                            rangeHi = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    // Zero, one or two parameters; each form resets to null any value it does not
                    // supply.
                    case 183:
                        if (paramCount == 0) {
                            subfileChoiceControl = null;
                            subfileChoiceControlMessageFile = null;
                        } else if (paramCount == 1) {
                            subfileChoiceControl = paramArray.get(0);
                            subfileChoiceControlMessageFile = null;
                        } else if (paramCount == 2) {
                            subfileChoiceControl = paramArray.get(0);
                            subfileChoiceControlMessageFile = paramArray.get(1);
                        } else {
                            return (false);
                        }
                        break;
                    case 185:
                        if (paramCount == 0) {
                            subfileCursorProgression = true;
                        } else {
                            return (false);
                        }
                        break;
                    case 201:
                        if (paramCount == 0) {
                            subfileMessageKey = true;
                        } else {
                            return (false);
                        }
                        break;
                    // No parameters stores 10. A bad number stores -1, which the getter cannot
                    // tell apart from "never set".
                    case 205:
                        if (paramCount == 0) {
                            subfileProgramMessageQueue = 10;
                        } else if (paramCount == 1) {
                            int ct = -1;
                            try {
                                ct = Integer.parseInt(paramArray.get(0));
                            } catch (Exception ex) {
                                // ignore
                            }
                            subfileProgramMessageQueue = ct;
                        } else {
                            return (false);
                        }
                        break;
                    // No parameters only marks the field. With one parameter, '*TOP' sets the top
                    // flag and any other text sets the cursor flag. Two parameters set both flags
                    // without looking at their text.
                    case 206:
                        if (paramCount == 0) {
                            isSubfileRecordNumberField = true;
                            subfileRecordNumberIsCursor = false;
                            subfileRecordNumberIsTop = false;
                        } else if (paramCount == 1) {
                            String param1 = paramArray.get(0);
                            if ("*TOP".equalsIgnoreCase(param1)) {
                                isSubfileRecordNumberField = true;
                                subfileRecordNumberIsCursor = false;
                                subfileRecordNumberIsTop = true;
                            } else {
                                isSubfileRecordNumberField = true;
                                subfileRecordNumberIsCursor = true;
                                subfileRecordNumberIsTop = false;
                            }
                        } else if (paramCount == 2) {
                            isSubfileRecordNumberField = true;
                            subfileRecordNumberIsCursor = true;
                            subfileRecordNumberIsTop = true;
                        } else {
                            return (false);
                        }
                        break;
                    case 208:
                        if (paramCount == 0) {
                            subfileRollValue = true;
                        } else {
                            return (false);
                        }
                        break;
                    case 210:
                        if (paramCount == 0) {
                            subfileScroll = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Same handling as the multiple-choice list: an empty form leaves null.
                    case 214:
                        if (paramCount == 0) {
                            singleChoiceSelectionField = null;
                        } else {
                            singleChoiceSelectionField = new String[paramCount];
                            paramArray.toArray(singleChoiceSelectionField);
                        }
                        break;
                    case 215:
                        if (paramCount == 0) {
                            systemName = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Sets textDescriptionSet, so getTextDescription stops asking the record.
                    case 216:
                        if (paramCount == 1) {
                            textDescriptionSet = true;
                            textDescription = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 217:
                        if (paramCount == 0) {
                            time = true;
                        } else {
                            return (false);
                        }
                        break;
                    case 218:
                        if (paramCount == 1) {
                            timeFormat = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 219:
                        if (paramCount == 1) {
                            timeSeparator = paramArray.get(0);
                        } else {
                            return (false);
                        }
                        break;
                    case 221:
                        if (paramCount == 0) {
                            user = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Only a no-parameter form exists, so a field can turn validation on here but
                    // can never override a record-level true with false.
                    case 225:
                        if (paramCount == 0) {
                            setValidateNumeric = true;
                            validateNumeric = true;
                        } else {
                            return (false);
                        }
                        break;
                    // At least one value is required.
                    case 226:
                        if (paramCount > 0) {
                            values = new String[paramCount];
                            paramArray.toArray(values);
                        } else {
                            return (false);
                        }
                        break;
                    // Same override rule as numeric validation: at field level the flag can only
                    // be set to true.
                    case 231:
                        if (paramCount == 0) {
                            setWordWrap = true;
                            wordWrap = true;
                        } else {
                            return (false);
                        }
                        break;
                    // Every index not listed above goes to the superclass together with the
                    // tokenized conditioning. Any return value is discarded, so keywords handled
                    // there cannot make this field fail.
                    default:
                        super.initialize(keywordId, DDSStatement.getConditioningAsIntTokens(keywordConditions), paramCount, paramArray);
                        break;
                }
            }
        }

        // A length is derived only when none was parsed. A date field ('L') uses its format: none
        // gives 10, a format containing an uppercase 'M' such as '*MDY' gives 8, '*JUL' gives 6,
        // and anything else gives 10. The 'M' test is case-sensitive, so '*mdy' gives 10.
        if ((getLength() < 0)) {
            // length is not set yet
            if (getDatatype() == 'L') {
                // it's a date field
                String dateFormat = getDateFormat();
                if (dateFormat == null) {
                    length = 10; // xx/yy/yyyy
                } else if (dateFormat.indexOf('M') >= 0) {
                    length = 8; // MM/DD/YY
                } else if ("*JUL".equalsIgnoreCase(dateFormat)) {
                    length = 6; // YY/DDD
                } else {
                    length = 10; // *ISO, *USA etc.
                }
            } else {
                // try to use DFTVAL as the default length
                str = getDefault();
                if (str != null) {
                    length = str.length();
                } else {
                    length = 0; // no length, no default value - so just length 0
                }
            }
        }

        return (true); // everything went fine
    }

    String getConditioningString() {
        return conditioning;
    }

    char getSpecification() {
        return specification;
    }

    String getName() {
        return name;
    }

    boolean isReference() {
        return isReference;
    }

    boolean isLengthAbsolute() {
        return isLengthAbsolute;
    }

    int getLength() {
        return length;
    }

    char getDatatype() {
        return datatype;
    }

    boolean isDecimalPositionsAbsolute() {
        return isDecimalPositionsAbsolute;
    }

    int getDecimalPositions() {
        return decimalPositions;
    }

    char getUsage() {
        return usage;
    }

    boolean isLineAbsolute() {
        return isLineAbsolute;
    }

    /**
     * Line and column are stored as location_y and location_x.
     */
    int getLine() {
        return location_y;
    }

    boolean isColumnAbsolute() {
        return isColumnAbsolute;
    }

    int getColumn() {
        return location_x;
    }

    /**
     * Position is an alias for the column, sign flag included.
     */
    boolean isPositionAbsolute() {
        return isColumnAbsolute();
    }

    int getPosition() {
        return getColumn();
    }

    /**
     * True only for usage 'I', 'B' or 'H'; the unset space and any other letter return false.
     */
    boolean isInputCapable() {
        return usage == 'I' || usage == 'B' || usage == 'H';
    }

    String getAlias() {
        return alias;
    }

    int getBlanks() {
        return blanks; //Indicator value
    }

    String getBlanksText() {
        return blanksText; //Text when indicator is on
    }

    boolean getBlankFold() {
        return blankFold;
    }

    /**
     * The index must be 0 to 99; the result is null when no keyword set that indicator.
     */
    String getChoiceAcceleratorText(int i) {
        return choiceAcceleratorText[i];
    }

    /**
     * Conditioned keywords are not kept in fields here. Each getter of this kind passes a keyword
     * name, the indicator states and the attribute to the inherited lookup; this group passes null
     * for the file and the record and only this field as the last argument.
     */
    ConditionedProperty[] getChoiceAttributesWhenAvailable(boolean[] is, String attribute) {
        return getConditionedProperties("CHCAVAIL", is, attribute, null, null, this);
    }

    /**
     * Same 0 to 99 index rule; the message id and file getters below share it.
     */
    String getChoiceControl(int i) {
        return choiceControlField[i];
    }

    String getChoiceControlMsgID(int i) {
        return choiceControlMsgID[i];
    }

    String getChoiceControlMessageFile(int i) {
        return choiceControlMessageFile[i];
    }

    ConditionedProperty[] getChoiceAttributesWhenSelected(boolean[] is, String attribute) {
        return getConditionedProperties("CHCSLT", is, attribute, null, null, this);
    }

    ConditionedProperty[] getChoiceAttributesWhenUnavailable(boolean[] is, String attribute) {
        return getConditionedProperties("CHCUNAVAIL", is, attribute, null, null, this);
    }

    String getCheckMessageID() {
        return checkMessageID;
    }

    String getCheckMessageIDMsgFile() {
        return checkMessageIDMsgFile;
    }

    String getCheckMessageIDMsgDataField() {
        return checkMessageIDMsgDataField;
    }

    ConditionedProperty[] getSelectionFieldChoice(boolean[] bs, String string) {
        return getConditionedProperties("CHOICE", bs, string, null, null, this);
    }

    boolean getTranslateOnMismatchedCharacterID() {
        return translateOnMismatchedCharacterID;
    }

    /**
     * -1 when unset, 0 for an unrecognized operator, otherwise a COMP_ code.
     */
    int getCompareOp() {
        return compareOp;
    }

    String getCompareValue() {
        return compareValue;
    }

    int getContinuedEntryField() {
        return continuedEntryField;
    }

    ConditionedProperty[] getFieldColor(boolean[] is, String attribute) {
        return getConditionedProperties("COLOR", is, attribute, null, null, this);
    }

    /**
     * When this is false, the two date flags below still hold their constructor defaults and do
     * not reflect a keyword.
     */
    boolean getDateKeywordSet() {
        return dateKeywordSet;
    }

    boolean getDateIsJob() {
        return dateIsJob;
    }

    boolean getDateIs4Digits() {
        return dateIs4Digits;
    }

    String getDateFormat() {
        return dateFormat;
    }

    String getDateSeparator() {
        return dateSeparator;
    }

    /**
     * initialize also uses this as the length fallback for non-date fields.
     */
    String getDefault() {
        return defaultConstantValue; //Constant value
    }

    ConditionedProperty[] getInitialDefaultValue(boolean[] is, String attribute) {
        return getConditionedProperties("DFTVAL", is, attribute, null, null, this);
    }

    boolean getDeleteReferenceCheckKeywords() {
        return deleteReferenceCheckKeywords;
    }

    boolean getDeleteReferenceEditKeywords() {
        return deleteReferenceEditKeywords;
    }

    ConditionedProperty[] getDisplayAttributes(boolean[] is, String attribute) {
        return getConditionedProperties("DSPATR", is, attribute, null, null, this);
    }

    ConditionedProperty[] getActivateDupKey(boolean[] is, String attribute) {
        return getConditionedProperties("DUP", is, attribute, null, null, this);
    }

    String getEditCode() {
        return editCode;
    }

    String getEditCodeOption() {
        return editCodeOption;
    }

    String getEditMask() {
        return editMask;
    }

    String getEditWord() {
        return editWord;
    }

    ConditionedProperty[] getErrorMessage(boolean[] is, String attribute) {
        return getConditionedProperties("ERRMSG", is, attribute, null, null, this);
    }

    ConditionedProperty[] getErrorMessageID(boolean[] is, String attribute) {
        return getConditionedProperties("ERRMSGID", is, attribute, null, null, this);
    }

    String getCursorProgressionField() {
        return cursorProgressionField;
    }

    boolean getFloatingPointToFixedDecimal() {
        return floatingPointToFixedDecimal;
    }

    boolean getFloatingPointIsDoublePrecision() {
        return floatingPointIsDoublePrecision;
    }

    /**
     * -1 when unset or when the parameter did not parse.
     */
    int getHelpID() {
        return helpID;
    }

    String getHTML() {
        return html;
    }

    String[] getMapValues() {
        return mapValues;
    }

    String[] getMultipleChoiceField() {
        return multipleChoiceField;
    }

    ConditionedProperty[] getMenuBarChoice(boolean[] is, String attribute) {
        return getConditionedProperties("MNUBARCHC", is, attribute, null, null, this);
    }

    ConditionedProperty[] getMenuBarSeparator(boolean[] is, String attribute) {
        return getConditionedProperties("MNUBARSEP", is, attribute, null, null, this);
    }

    ConditionedProperty[] getMessageConstant(boolean[] is, String attribute) {
        return getConditionedProperties("MSGCON", is, attribute, null, null, this);
    }

    ConditionedProperty[] getMessageID(boolean[] is, String attribute) {
        return getConditionedProperties("MSGID", is, attribute, null, null, this);
    }

    boolean getNoCCSID() {
        return noCCSID;
    }

    ConditionedProperty[] getPushButtonFieldChoice(boolean[] is, String attribute) {
        return getConditionedProperties("PSHBTNCHC", is, attribute, null, null, this);
    }

    String[] getPushButtonField() {
        return pushButtonField;
    }

    String getRangeLowValue() {
        return rangeLo;
    }

    String getRangeHighValue() {
        return rangeHi;
    }

    String getSubfileChoiceControl() {
        return subfileChoiceControl;
    }

    String getSubfileChoiceControlMessageFile() {
        return subfileChoiceControlMessageFile;
    }

    boolean getSubfileCursorProgression() {
        return subfileCursorProgression;
    }

    boolean getSubfileMessageKey() {
        return subfileMessageKey;
    }

    /**
     * -1 when unset or unparsable, 10 for the form with no parameters.
     */
    int getSubfileProgramMessageQueue() {
        return subfileProgramMessageQueue;
    }

    /**
     * The cursor and top flags below are only set together with this one.
     */
    boolean getIsSubfileRecordNumberField() {
        return isSubfileRecordNumberField;
    }

    boolean getSubfileRecordNumberIsCursor() {
        return subfileRecordNumberIsCursor;
    }

    boolean getSubfileRecordNumberIsTop() {
        return subfileRecordNumberIsTop;
    }

    boolean getSubfileRollValue() {
        return subfileRollValue;
    }

    boolean getSubfileScroll() {
        return subfileScroll;
    }

    String[] getSingleChoiceSelectionField() {
        return singleChoiceSelectionField;
    }

    boolean getSystemName() {
        return systemName;
    }

    boolean getTime() {
        return time;
    }

    String getTimeFormat() {
        return timeFormat;
    }

    String getTimeSeparator() {
        return timeSeparator;
    }

    boolean getUser() {
        return user;
    }

    String[] getValues() {
        return values;
    }

    String[] getHelpArea() {
        return helpArea;
    }

    ConditionedProperty[] getHelpBoundary(boolean[] is, String attribute) {
        return getConditionedProperties("HLPBDY", is, attribute, null, null, this);
    }

    ConditionedProperty[] getHelpExcluded(boolean[] is, String attribute) {
        return getConditionedProperties("HLPEXCLD", is, attribute, null, null, this);
    }

    ConditionedProperty[] getHelpDocument(boolean[] is, String attribute) {
        // The help document and help record getters also hand the file object to the lookup, while
        // the record argument stays null.
        return getConditionedProperties("HLPDOC", is, attribute, displayFileObject, null, this);
    }

    ConditionedProperty[] getHelpRecord(boolean[] is, String attribute) {
        return getConditionedProperties("HLPRCD", is, attribute, displayFileObject, null, this);
    }

    ConditionedProperty[] getCheckValidation(boolean[] is, String attribute) {
        // Like getEntryFieldAttributes, this passes the file, the record and the field to the
        // lookup.
        return getConditionedProperties("CHECK", is, attribute, displayFileObject, displayRecordObject, this);
    }

    //Selected keywords fall back to the RecordObject when not set on the field
    String[] getChangeInputDefaults() {
        // The set flag decides, not a null check: a field keyword with no parameters returns an
        // empty array and hides the record's defaults.
        if (changeInputDefaultsSet) {
            return changeInputDefaults;
        }
        return displayRecordObject.getChangeInputDefaults();
    }

    ConditionedProperty[] getEntryFieldAttributes(boolean[] is, String attribute) {
        return getConditionedProperties("ENTFLDATR", is, attribute, displayFileObject, displayRecordObject, this);
    }

    /**
     * An index outside 0 to 99, such as 100 or -1, throws inside the try and returns null without
     * asking the record; an exception from the record lookup also yields null.
     */
    String getDescriptiveTextForIndicator(int i) {
        try {
            if (descriptiveTextSet[i]) {
                return descriptiveText[i];
            } else {
                return displayRecordObject.getDescriptiveTextForIndicator(i);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    boolean getValidateNumeric() {
        // The field value wins only when the field keyword appeared. Since that keyword can only
        // set true, a false result always comes from the record.
        if (setValidateNumeric) {
            return validateNumeric;
        } else {
            return displayRecordObject.getValidateNumeric();
        }
    }

    boolean getWordWrap() {
        // Same rule as getValidateNumeric: a field-level value is always true, so false comes from
        // the record.
        if (setWordWrap) {
            return wordWrap;
        } else {
            return displayRecordObject.getWordWrap();
        }
    }

    int getChange() {
        // When changeSet is true and the indicator did not parse, this returns -1 rather than the
        // record's value.
        if (changeSet) {
            return change;
        } else {
            return displayRecordObject.getChange();
        }
    }

    String getChangeText() {
        // This uses the same flag as getChange, so a one-parameter field keyword returns null text
        // even when the record has text.
        if (changeSet) {
            return changeText;
        } else {
            return displayRecordObject.getChangeText();
        }
    }

    //Keywords from RecordObject use these methods
    ConditionedProperty[] getOverrideAttribute(boolean[] is, String attribute) {
        // The override attribute, override data and put-retain getters pass the record but not the
        // file to the lookup.
        return getConditionedProperties("OVRATR", is, attribute, null, displayRecordObject, this);
    }

    ConditionedProperty[] getOverrideData(boolean[] is, String attribute) {
        return getConditionedProperties("OVRDTA", is, attribute, null, displayRecordObject, this);
    }

    ConditionedProperty[] getPutRetain(boolean[] is, String attribute) {
        return getConditionedProperties("PUTRETAIN", is, attribute, null, displayRecordObject, this);
    }

    String getTextDescription() {
        // The flag is set only by the one-parameter form of the text keyword.
        if (textDescriptionSet) {
            return textDescription;
        } else {
            return displayRecordObject.getTextDescription();
        }
    }

    /**
     * These offsets are written by the caller; nothing in this class computes them.
     */
    void setInputBufferOffset(int inputBufferOffset) {
        this.inputBufferOffset = inputBufferOffset;
    }

    int getInputBufferOffset() {
        return inputBufferOffset;
    }

    void setOutputBufferOffset(int outputBufferOffset) {
        this.outputBufferOffset = outputBufferOffset;
    }

    int getOutputBufferOffset() {
        return outputBufferOffset;
    }

    /**
     * The only way to build an instance. It returns null when initialize rejects the element, so
     * callers must check for null, and indicator registrations already made on the record are not
     * undone.
     */
    static final DisplayFieldObject createDisplayFieldObject(DisplayFileObject displayFileObject, DisplayRecordObject displayRecordObject, PropertyElementNode fileFieldElement) {
        DisplayFieldObject displayFieldObject = new DisplayFieldObject(displayFileObject, displayRecordObject);
        if (!displayFieldObject.initialize(fileFieldElement)) { // could not initialize displayFieldObject
            return null; // so return null
        }
        return displayFieldObject;
    }
}
