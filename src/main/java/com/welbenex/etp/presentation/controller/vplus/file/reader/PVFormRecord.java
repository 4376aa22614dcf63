package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Parses the P record: the form name, an 8 by 2 table of function key labels, and eight one-digit
 * colour pair selections.
 */
public class PVFormRecord extends VFormRecord {

   // static definitions for the VPlus form file's P record field start positions (0-based)
   static final int REC_ID_START               =   0;
   static final int FORM_NAME_START            =   1;
   static final int FK_LABELS_START            =  16;
   static final int COLOR_PAIR_SELECTIONS_START= 144;

   // length of the fields for the form file's record P
   static final int REC_ID_LEN                 =   1;
   static final int FORM_NAME_LEN              =  15;
   static final int FK_LABELS_LEN              = 128;
   static final int COLOR_PAIR_SELECTIONS_LEN  =   8;

   static public final int RECORD_LENGTH   = 152;

   // each of the PV-record fields ...
   String   recID                          = "P";                        // offset  0: [1-char(1)]
   String   formName                       = "";                         // offset  1: [C15]
   String[][] fkLabels                     = null;                       // offset 16: two arrays
                                                                         //            of eight
                                                                         //            8-character
                                                                         //            labels
   int[] colorPairSelections               = null;                       // offset 144: eight
                                                                         //             one-digit
                                                                         //             selections
                                                                         // whole length of the PV
                                                                         // form identifier record is:
                                                                         // 1 + 15 + (max)128 + 8 = 152
                                                                         // bytes

   public PVFormRecord() {
      super();
      init();
   }

   public PVFormRecord(byte[] bytes) {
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

      // Fresh arrays are built on every call, so arrays handed out earlier by the getters are not
      // changed by a later setRecordBytes. With null bytes both stay null, and toString relies on
      // them being filled.
      fkLabels              = new String[2][8];
      colorPairSelections   = new int[]   {0, 0, 0, 0, 0, 0, 0, 0};

      // so the record ID is
      recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);

      // and the form name is
      formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);

      // next is the eight by two table of FK labels

      // note that these are offsets of bytes ... there are two 8-character strings for each array
      // element, and the array element offsets are 16 apart

      int      arrayElOffset = 0;

      // Label i covers 16 bytes starting at 16 + 16 * i: the first 8 go to row 0 and the next 8 to
      // row 1. For example, i = 7 reads 128..135 and 136..143, ending where the colour selections
      // begin.
      for (int i = 0; i < 8; ++i) {
         fkLabels[0][i] = VFormReader.getStringFromByteArray(bytes,
            FK_LABELS_START + arrayElOffset, 8);
         fkLabels[1][i] = VFormReader.getStringFromByteArray(bytes,
            FK_LABELS_START + arrayElOffset + 8, 8);
         arrayElOffset += (2 * 8);
      }

      // eight bytes of color pair selections follow, one digit each

      int colorSelOffset = 0;

      for (int i = 0; i < 8; ++i) {
         // The condition is the same on every pass. Any record shorter than 152 bytes gets all
         // eight selections as 0, even if some digits are present.
         if (bytes.length < (COLOR_PAIR_SELECTIONS_START + COLOR_PAIR_SELECTIONS_LEN)) {
           // shorter records carry no color pair selections
           colorPairSelections[i] = 0;
         } else {
            String tempStr = VFormReader.getStringFromByteArray(bytes,
               COLOR_PAIR_SELECTIONS_START + colorSelOffset, 1);

            try {
              // A non-digit byte such as a blank makes Integer.valueOf throw, and the selection
              // becomes 0. So 0 means both "selection zero" and "unreadable".
              colorPairSelections[i] = (Integer.valueOf(tempStr)).intValue();
            } catch (Exception e) {
              colorPairSelections[i] = 0;
            }

            ++colorSelOffset;
         }
      }
   }

   public String getRecordID() {
      return recID;
   }

   public String getFormName() {
      return formName;
   }

   /**
    * This returns the internal array itself, so a caller's changes show up in this record and in
    * toString.
    */
   public String[][] getFunctionKeyLabels() {
      return fkLabels;
   }

   public int[] getColorPairSelections() {
      return colorPairSelections;
   }

   public String toString() {
      String results = "";
      String newLine = System.getProperty("line.separator");

      results += "Record ID: " + recID + newLine;
      results += "FormInfo name: " + formName + newLine;

      for (int i = 0; i < 8; ++i) {
         results += "Function Key Label " + i + " = [" + fkLabels[0][i] + "] [" + fkLabels[1][i] +
            "]" + newLine;
      }

      for (int i = 0; i < 8; ++i) {
         results += "Color pair selection " + i + " = [" + colorPairSelections[i] + "]" + newLine;
      }

      return results;
   }
}
