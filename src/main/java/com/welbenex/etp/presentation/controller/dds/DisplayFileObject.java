/*
 * Turns the keyword elements of a form set document into file-level display settings.
 * createDisplayFileObject builds an empty instance and runs initialize. For each "keyword"
 * element, initialize collects the "param" children, maps the name to an index through
 * DDSStatement, and offers it first to the inherited DisplayObject.initialize; only keywords the
 * parent declines reach the local switch, which stores them in fields. A keyword with the wrong
 * number or form of parameters makes the factory return null. Callers then read the object through
 * plain getters, or through methods that pass a fixed keyword name plus the caller's indicators
 * and conditions to the inherited getConditionedProperties.
 */
package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.List;

class DisplayFileObject extends DisplayObject {
   
   /**
    * The three key fields, messageLineLocation and notifyOnValidCommandKey use -1 to mean the
    * keyword was absent; set values come from parsed parameters or from fixed defaults in
    * initialize.
    */
   private int altHelpKey;
   private int altPageDownKey;
   private int altPageUpKey;
   private boolean displayRightToLeft;
   private DisplaySize displaySize;
   private boolean useSystemSuppliedErrorSubfile;
   private boolean useFullScreenHelpPanelGroupText;
   private String helpSearchIndexObject;
   private String infoSeekerFunctionBookshelf;
   private boolean useSeparateIndicatorArea;
   private int messageLineLocation;
   private boolean keepPrinterFileOpen;
   private String passedRecordFormatName;
   private boolean userDisplayManagement;
   private String helpTitle;
   private int notifyOnValidCommandKey;
   private String notifyOnValidCommandKeyText;
   /**
    * Stays null when the keyword is absent but becomes an empty array when it appears without
    * parameters, so callers can tell the two cases apart.
    */
   private String[] changeInputDefaults;
   /**
    * Indexed by the number given in the keyword's first parameter; only indexes 0 to 99 can be
    * stored.
    */
   private String[] descriptiveText;
   private boolean validateNumeric;
   private boolean wordWrap;
   
   /**
    * Private so that instances come only from createDisplayFileObject, which always runs
    * initialize before handing one out.
    */
   private DisplayFileObject()
      {
      altHelpKey = -1;
      altPageDownKey = -1;
      altPageUpKey = -1;
      displayRightToLeft = false;
      displaySize = null;
      useSystemSuppliedErrorSubfile = false;
      useFullScreenHelpPanelGroupText = false;
      helpSearchIndexObject = null;
      infoSeekerFunctionBookshelf = null;
      useSeparateIndicatorArea = false;
      messageLineLocation = -1;
      keepPrinterFileOpen = false;
      passedRecordFormatName = null;
      userDisplayManagement = false;
      helpTitle = null;
      notifyOnValidCommandKey = -1;
      notifyOnValidCommandKeyText = null;
      changeInputDefaults = null;
      // Fixed 100 slots; each entry stays null until a keyword fills it.
      descriptiveText = new String[100];
      validateNumeric = false;
      wordWrap = false;
      }
   
   /**
    * Returns true when the document has no keyword elements, leaving every field at its
    * constructor default; returns false at the first keyword whose parameters fail a check, and
    * later keywords are then not read.
    */
   private boolean initialize(final PropertyElementNode formSetNode)
      {
      PropertyNodeList nodelist = formSetNode.getElementsByTagName("keyword");
      
      if (nodelist != null)
         {
         for (int i = 0, n = nodelist.getLength(); i < n; ++i)
            {
            PropertyElementNode rootnode = (PropertyElementNode) nodelist.item(i);
            String keyword = rootnode.getAttribute("name");
            String conditions = rootnode.getAttribute("conditions");
            
            PropertyNodeList paramnodes = rootnode.getElementsByTagName("param");
            
            int nump = paramnodes.getLength();
            List<String> parameters = new ArrayList<String>();
            
            for (int j = 0; j < nump; ++j)
               {
               PropertyElementNode paramnode = (PropertyElementNode) paramnodes.item(j);
               // Ids are 1-based; a missing id falls back to 0, and a value whose id is not
               // positive is skipped.
               int pid = paramnode.getIntAttribute("id", 0);
               
               // List.add with an index inserts at that position, so ids must arrive in ascending
               // order without gaps: ids 1, 2, 3 fill positions 0, 1, 2, while an id 3 arriving
               // first throws because the list is still empty.
               if (pid > 0)
                  parameters.add(pid - 1, paramnode.getAttribute("value"));
               }      
            
            // The condition text becomes integer tokens here so the parent can handle the keyword
            // together with its conditioning.
            int keywordIndex = DDSStatement.getKeywordIndex(keyword);
            int[] tokens = DDSStatement.getConditioningAsIntTokens(conditions);
            
            // A true result means DisplayObject already consumed the keyword, so it is not handled
            // again here; index values with no case in the switch are ignored without failing.
            if (!super.initialize(keywordIndex, tokens, nump, parameters))
               {
               // keyword indexes as assigned by DDSStatement.getKeywordIndex
               switch (keywordIndex) 
                  {
               // With no parameter the default 1 is used. With one parameter the first two
               // characters are dropped and the rest is parsed, so "xx12" gives 12. A short or
               // non-numeric value rejects the whole file.
               case 2:
                  if (nump == 0)
                     altHelpKey = 1;
                  else if (nump == 1)
                     {
                     try { 
                        altHelpKey = Integer.parseInt(parameters.get(0).substring(2)); 
                        } 
                     catch (Exception e2) 
                        { 
                        return false; 
                        }
                     }
                  else
                     return false;
                  break;
               // Same parsing as the case above, with default 8 when no parameter is given.
               case 4:
                  if (nump == 0)
                     altPageDownKey = 8;
                  else if (nump == 1)
                     {
                     try { 
                        altPageDownKey = Integer.parseInt(parameters.get(0).substring(2)); 
                        } 
                     catch (Exception e2) 
                        { 
                        return false; 
                        }
                     }
                  else
                     return false;
                  break;
               // Same parsing again, with default 7 when no parameter is given.
               case 5:
                  if (nump == 0)
                     altPageUpKey = 7;
                  else if (nump == 1)
                     {
                     try { 
                        altPageUpKey = Integer.parseInt(parameters.get(0).substring(2)); 
                        } 
                     catch (Exception e2) 
                        { 
                        return false; 
                        }
                     }
                  else
                     return false;
                  break;
               // Takes every collected parameter in order; toArray fills the presized array in
               // place.
               case 69:
                  changeInputDefaults = new String[nump];
                     
                  if (changeInputDefaults.length > 0)
                     parameters.toArray(changeInputDefaults);        
                  break;
               // All parameters go to DisplaySize, which decides the primary and secondary sizes
               // from how many tokens there are; no parameters rejects the file.
               case 91:
                  if (nump > 0)
                     {
                     String[] tokens2 = new String[nump];
                     parameters.toArray(tokens2);
                     displaySize = new DisplaySize(tokens2);
                     }
                  else
                     return false;
                  break;
               // This and the other flag keywords below accept no parameters; any parameter
               // rejects the file.
               case 90:
                  if (nump == 0)
                     displayRightToLeft = true;
                  else
                     return false;
                  break;
               case 101:
                  if (nump == 0)
                     useSystemSuppliedErrorSubfile = true;
                  else
                     return false;
                  break;
               case 119:
                  if (nump == 0)
                     useFullScreenHelpPanelGroupText = true;
                  else
                     return false;
                  break;
               // Single-value keywords like this one store the one parameter as text and reject
               // any other count.
               case 124:
                  if (nump == 1)
                     helpSearchIndexObject = parameters.get(0);
                  else
                     return false;
                  break;
               case 127:
                  if (nump == 1)
                     helpTitle = parameters.get(0);
                  else
                     return false;
                  break;
               case 126:
                  if (nump == 1)
                     infoSeekerFunctionBookshelf = parameters.get(0);
                  else
                     return false;
                  break;
               case 130:
                  if (nump == 0)
                     useSeparateIndicatorArea = true;
                  else
                     return false;
                  break;
               // Needs exactly two parameters, an index then a text. If the index is non-numeric
               // or outside 0 to 99, the exception is swallowed: the keyword is still accepted but
               // nothing is stored.
               case 131:
                  if (nump == 2)
                     {
                     int index = -1;
                     
                     try { index = Integer.parseInt(parameters.get(0)); descriptiveText[index] = parameters.get(1); }
                     catch (Exception e2) {}
                     }
                  else
                     return false;
                  break;
               // Needs one numeric parameter; a non-numeric value rejects the file, unlike the
               // index cases that fall back silently.
               case 153:
                  if (nump == 1)
                     {
                     try { messageLineLocation = Integer.parseInt(parameters.get(0)); } catch (Exception e2) { return false; }
                     }
                  else
                     return false;
                  break;
               case 155:
                  if (nump == 0)
                     keepPrinterFileOpen = true;
                  else
                     return false;
                  break;
               case 161:
                  if (nump == 1)
                     passedRecordFormatName = parameters.get(0);
                  else
                     return false;
                  break;
               case 223:
                  if (nump == 0)
                     userDisplayManagement = true;
                  else
                     return false;
                  break;
               case 225:
                  if (nump == 0)
                     validateNumeric = true;
                  else
                     return false;
                  break;
               // The first parameter is the command id; if it does not parse, -1 is stored and the
               // keyword is still accepted. With one parameter the text is cleared, with two the
               // second becomes the text, and any other count rejects the file.
               case 227:
                  if (nump == 1)
                     {
                     int commandId = -1;
                     
                     try { commandId = Integer.parseInt(parameters.get(0)); } catch (Exception e2) {}
                     
                     notifyOnValidCommandKey = commandId;
                     notifyOnValidCommandKeyText = null; 
                     }
                  else if (nump == 2)
                     {
                     int commandId = -1;
                     
                     try { commandId = Integer.parseInt(parameters.get(0)); } catch (Exception e2) {}
                     
                     notifyOnValidCommandKey = commandId;
                     notifyOnValidCommandKeyText = parameters.get(1); 
                     }
                  else
                     return false;
                  break;
               case 231:
                  if (nump == 0)
                     wordWrap = true;
                  else
                     return false;
                  break;
                  }
               }
            }
         }
      
      // Reached after every keyword passed its checks, or when the document had no keyword list.
      return true;
      }
   
   /**
    * -1 when the keyword never appeared; otherwise the default or the parsed number.
    */
   int getAltHelp()
      {
      return altHelpKey;
      }
   
   int getAltPageDown()
      {
      return altPageDownKey;
      }

   int getAltPageUp()
      {
      return altPageUpKey;
      }
   
   boolean getDisplayRightToLeft()
      {
      return displayRightToLeft;
      }
   
   DisplaySize getDisplaySizeAttributes()
      {
      return displaySize;
      }

   boolean getUseSystemSuppliedErrorSubfile()
      {
      return useSystemSuppliedErrorSubfile;
      }
   
   boolean getUseFullScreenHelpPanelGroupText()
      {
      return useFullScreenHelpPanelGroupText;
      }

   String getHelpSearchIndexObject()
      {
      return helpSearchIndexObject;
      }
   
   String getInfoSeekerFunctionBookshelf()
      {
      return infoSeekerFunctionBookshelf;
      }

   boolean getUseSeparateIndicatorArea()
      {
      return useSeparateIndicatorArea;
      }

   /**
    * -1 unless the keyword supplied a numeric line.
    */
   int getMessageLineLocation()
      {
      return messageLineLocation;
      }
   
   boolean getKeepPrinterFileOpen()
      {
      return keepPrinterFileOpen;
      }
   
   String getPassedRecordFormat()
      {
      return passedRecordFormatName;
      }
   
   boolean getUserDisplayManagement()
      {
      return userDisplayManagement;
      }

   /**
    * Each ConditionedProperty getter below only fixes the keyword name; the inherited
    * getConditionedProperties matches it against the indicators and conditions, with this object
    * as owner.
    */
   ConditionedProperty[] getHelpDocument(boolean[] indicators, String conditions)
      {
      String keyword = "HLPDOC";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getHelpRecord(boolean[] indicators, String conditions)
      {
      String keyword = "HLPRCD";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   /**
    * The id is appended without padding, so commandId 3 gives "CA3" and 12 gives "CA12".
    */
   ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] indicators, int commandId, String conditions)
      {
      String keyword = "CA" + commandId;

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   /**
    * Same naming rule as the method above, with the "CF" prefix.
    */
   ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] indicators, int commandId, String conditions)
      {
      String keyword = "CF" + commandId;

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getNotifyOnClearKey(boolean[] indicators, String conditions)
      {
      String keyword = "CLEAR";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] indicators, String conditions)
      {
      String keyword = "CSRINPONLY";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   ConditionedProperty[] getNotifyOnHelpKey(boolean[] indicators, String conditions)
      {
      String keyword = "HELP";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getHelpReturn(boolean[] indicators, String conditions)
      {
      String keyword = "HLPRTN";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   String getHelpTitle()
      {
      return helpTitle;
      }

   ConditionedProperty[] getNotifyOnHomeKey(boolean[] indicators, String conditions)
      {
      String keyword = "HOME";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getInvite(boolean[] indicators, String conditions)
      {
      String keyword = "INVITE";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getSwitchToMenuBarKey(boolean[] indicators, String conditions)
      {
      String keyword = "MNUBARSW";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   ConditionedProperty[] getMenuCancelKey(boolean[] indicators, String conditions)
      {
      String keyword = "MNUCNL";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getEnableMessageAlarm(boolean[] indicators, String conditions)
      {
      String keyword = "MSGALARM";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getNotifyOnPageDownKey(boolean[] indicators, String conditions)
      {
      String keyword = "PAGEDOWN";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   ConditionedProperty[] getNotifyOnPageUpKey(boolean[] indicators, String conditions)
      {
      String keyword = "PAGEUP";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   ConditionedProperty[] getNotifyOnPrintKey(boolean[] indicators, String conditions)
      {
      String keyword = "PRINT";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }
   
   /**
    * -1 both when the keyword is absent and when its id failed to parse.
    */
   int getNotifyOnValidCommandKey()
      {
      return notifyOnValidCommandKey;
      }
   
   String getNotifyOnValidCommandKeyText()
      {
      return notifyOnValidCommandKeyText;
      }

   ConditionedProperty[] getWindowBorderAttributes(boolean[] indicators, String conditions)
      {
      String keyword = "WDWBORDER";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   ConditionedProperty[] getCheckValidation(boolean[] indicators, String conditions)
      {
      String keyword = "CHECK";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   String[] getChangeInputDefaults()
      {
      return changeInputDefaults;
      }

   ConditionedProperty[] getEntryFieldAttributes(boolean[] indicators, String conditions)
      {
      String keyword = "ENTFLDATR";

      return getConditionedProperties(keyword, indicators, conditions, this, null, null);
      }

   /**
    * Indexes that are negative or above 99 return null instead of throwing, the same result as a
    * slot that was never filled.
    */
   String getDescriptiveTextForIndicator(int index)
      {
      try { return descriptiveText[index]; } catch (Exception e) {}
      
      return null;
      }
   
   boolean getValidateNumeric()
      {
      return validateNumeric;
      }
   
   boolean getWordWrap()
      {
      return wordWrap;
      }
   
   /**
    * Returns null when any keyword is rejected, so callers must check the result; no partly filled
    * object is returned.
    */
   static final DisplayFileObject createDisplayFileObject(final FormSetInfo formSetInfo)
      {
      DisplayFileObject displayFile = new DisplayFileObject();
      
      if (!displayFile.initialize(formSetInfo.getDocumentElement()))
         return null;
      
      return displayFile;
      }
   }
