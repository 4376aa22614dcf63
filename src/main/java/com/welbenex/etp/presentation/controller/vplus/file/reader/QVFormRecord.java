package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Parses the Q record: a two-byte binary form count at offset 2, followed by that many form names.
 */
public class QVFormRecord extends VFormRecord {

   // static definitions for the VPlus form file's Q record field start positions (0-based)
   static final int REC_ID_START                =  0;
   static final int NUM_FORMS_IN_FILE_START     =  2;
   static final int FORM_NAMES_START            =  4;
   static final int RESERVED_OFFSET             = 16;

   // length of the fields for the form file's Q record
   static final int REC_ID_LEN                  = 1;
   static final int NUM_FORMS_IN_FILE_LEN       = 2;
   static final int FORM_NAMES_LEN              = 15;
   static final int RESERVED_LEN                = 6;

   // various instance fields for this class ...
   String   recID                            = "Q";         // offset  0: [1-char(1)]
   /**
    * The -1 default keeps the toString loop empty when no bytes were parsed.
    */
   int numFormsInFile                        = -1;          // offset  2: B/I (block number
                                                            //    key/binary integer) => it's really
                                                            //    2 bytes ...

   // start at 4: names, each followed by reserved bytes ...
   String[] formNames                        = null;        // offset  4: [C15]
                                                            // These aren't contiguous

   public QVFormRecord() {
      super();
      init();
   }

   public QVFormRecord(byte[] bytes) {
      super(bytes);
      init();
   }

   public void setRecordBytes(byte[] bytes) {
      super.setRecordBytes(bytes);
      init();
   }

   public void init() {
      if (bytes == null)
         return;

      // so the record ID is
      recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);

      // and the numFormInFile is binary offset 2 and is two bytes long
      numFormsInFile = VFormReader.getInteger(bytes, NUM_FORMS_IN_FILE_START);

      // A count of zero or less leaves formNames as it was: null on a fresh object, or the
      // previous record's names after setRecordBytes.
      if (numFormsInFile > 0) {
         // and the form names are [C15] but there are six reserved bytes following
         // each form name ... SO WE START AT FORM_NAMES_START AND USE FORM_NAMES_LEN ... AND
         // THE offset WILL STEP IN TANDEM WITH OUR FOR LOOP ...

         formNames = new String[numFormsInFile];

         int offset = 0;

         for (int i = 0; i < numFormsInFile; ++i) {
            formNames[i] = VFormReader.getStringFromByteArray(bytes, FORM_NAMES_START + offset,
               FORM_NAMES_LEN);

            // Each entry takes 22 bytes: 15 for the name, 1 to reach an even offset, and 6
            // reserved. For example, 0 → 15 → 16 → 22, so name i starts at 4 + 22 * i and name 1
            // starts at 26.
            offset += FORM_NAMES_LEN;

            // if we ended on an odd boundary we have to add one to the offset
            // to align on a word boundary
            if ((offset & 0x1) == 1)
               offset += 1;

            offset += RESERVED_LEN;
         }
      }
   }

   public String getRecordID() {
      return recID;
   }

   public int getNumberOfFormsInFile() {
      return numFormsInFile;
   }

   public String[] getFormNames() {
      return formNames;
   }

   public String toString() {
      String results = "";
      String newLine = System.getProperty("line.separator");

      results += "Record ID: " + recID + newLine;
      results += "Number of forms in file: " + numFormsInFile + newLine;

      for (int i = 0; i < numFormsInFile; ++i) {
         results += "FormInfo name " + i + ": " + formNames[i] + newLine;
      }

      return results;
   }
}
