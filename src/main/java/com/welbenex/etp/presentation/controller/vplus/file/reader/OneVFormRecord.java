package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Parses record 1 of a form file into eight fixed-position text fields. Lengths and data types are
 * kept as raw strings and are never converted to numbers.
 */
public class OneVFormRecord extends VFormRecord {

   // static definitions for the form file's record 1 field start positions (zero based)
   static final int REC_ID_START                        =  0;
   static final int ARB_NAME_START                      =  1;
   static final int FIELD_NAME_START                    = 16;
   /**
    * The field name ends at byte 30 (16 + 15), so byte 31 lies between two fields and is never
    * read.
    */
   static final int FORM_NAME_START                     = 32;
   static final int FIELD_SCREEN_LENGTH_START           = 48;
   static final int SCREEN_DATA_TYPE_START              = 52;
   static final int FIELD_APPLICATION_LENGTH_START      = 56;
   /**
    * The last field ends at byte 65 (60 + 6), so a full record is at least 66 bytes. What happens
    * with a shorter array is up to VFormReader.getStringFromByteArray.
    */
   static final int FIELD_APPLICATION_DATA_TYPE_START   = 60;

   // length of the fields for the form file's record 1
   static final int REC_ID_LEN                        =  1;
   static final int ARB_NAME_LEN                      = 15;
   static final int FIELD_NAME_LEN                    = 15;
   static final int FORM_NAME_LEN                     = 15;
   static final int FIELD_SCREEN_LENGTH_LEN           =  4;
   static final int SCREEN_DATA_TYPE_LEN              =  4;
   static final int FIELD_APPLICATION_LENGTH_LEN      =  4;
   static final int FIELD_APPLICATION_DATA_TYPE_LEN   =  6;

   // each of the 1V-record fields
   String recID                    = "1";               // offset   0: [1-char(1)]
   String arbName                  = "";                // offset   1: [C15]
   String fieldName                = "";                // offset  16: [C15]
   String formName                 = "";                // offset  32: [C15]
   String fieldScreenLength        = "";                // offset  48: [C4]
   String screenDataType           = "";                // offset  52: [C4]
   String fieldApplicationLength   = "";                // offset  56: [C4]
   String fieldApplicationDataType = "";                // offset  60: [C6]

   /**
    * init() runs after the field initializers, so each parsed value replaces its default. With
    * null bytes the record keeps "1" and empty strings.
    */
   public OneVFormRecord() {
      super();
      init();
   }

   public OneVFormRecord(byte[] bytes) {
      super(bytes);
      init();
   }

   /**
    * If bytes ends up null, init() returns without clearing anything, so the fields keep the
    * previous record's values.
    */
   public void setRecordBytes(byte[] bytes) {
      super.setRecordBytes(bytes);
      init();
   }

   /**
    * The reads are independent, so their order does not matter. Each one uses the START and LEN
    * constants above, so changing the layout means changing both tables together.
    */
   public void init() {
      if (bytes == null) {
         return;
      }

      // so the record ID is
      recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);

      // and the ARB name is
      arbName = VFormReader.getStringFromByteArray(bytes, ARB_NAME_START, ARB_NAME_LEN);

      // and the field name is
      fieldName = VFormReader.getStringFromByteArray(bytes, FIELD_NAME_START, FIELD_NAME_LEN);

      // and the form name is
      formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);

      // and the field screen length is
      fieldScreenLength = VFormReader.getStringFromByteArray(bytes, FIELD_SCREEN_LENGTH_START,
         FIELD_SCREEN_LENGTH_LEN);

      // and the screen data type is
      screenDataType = VFormReader.getStringFromByteArray(bytes, SCREEN_DATA_TYPE_START,
         SCREEN_DATA_TYPE_LEN);

      // and the field application length is
      fieldApplicationLength = VFormReader.getStringFromByteArray(bytes,
         FIELD_APPLICATION_LENGTH_START, FIELD_APPLICATION_LENGTH_LEN);

      // and the field application data type is
      fieldApplicationDataType = VFormReader.getStringFromByteArray(bytes,
         FIELD_APPLICATION_DATA_TYPE_START, FIELD_APPLICATION_DATA_TYPE_LEN);

   }

   public String getRecordID() {
      return recID;
   }

   public String getARBName() {
      return arbName;
   }

   public String getFieldName() {
      return fieldName;
   }

   public String getFormName() {
      return formName;
   }

   public String getFieldScreenLength() {
      return fieldScreenLength;
   }

   public String getScreenDataType() {
      return screenDataType;
   }

   public String getFieldApplicationLength() {
      return fieldApplicationLength;
   }

   public String getFieldApplicationDataType() {
      return fieldApplicationDataType;
   }

   public String toString() {
      String results = "";
      String newLine = System.getProperty("line.separator");

      results += "Record ID: " + recID + newLine;
      results += "ARB name: " + arbName + newLine;
      results += "Field name: " + fieldName + newLine;
      results += "FormInfo name: " + formName + newLine;
      results += "Field screen length: " + fieldScreenLength + newLine;
      results += "Screen data type: " + screenDataType + newLine;
      results += "Field application length: " + fieldApplicationLength + newLine;
      results += "Field application data type: " + fieldApplicationDataType + newLine;

      return results;
   }
}
