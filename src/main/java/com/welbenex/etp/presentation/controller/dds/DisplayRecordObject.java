package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * One record format of a display file, built from a property node tree. It holds the record-level
 * keyword values and its fields, with each field's input and output buffer offsets. Instances are
 * made only through createDisplayRecordObject.
 */
class DisplayRecordObject extends DisplayObject
{
	private DisplayFileObject displayFileObject;

	private String name;

	private boolean initializeRecord;

	private boolean subfileRecord;

	private boolean assumeRecordIsOnDisplay;

	private boolean keepDisplayAfterClose;

	private boolean userDefinedRecord;

	/**
	 * -1 here and in the other int fields means not specified or not parsable.
	 */
	private int clearLines = -1;

	private String clearLinesAttribute;

	private int helpSequencingNumber = -1;

	private String helpSequencingGroupName;

	private int subfileLine = -1;

	private int startingLineNumber = -1;

	private String textDescription;

	private boolean allowRoll;

	private String alternateRecordName;

	private String[] window;

	private String[] unlockAfterInput;

	/**
	 * Running total of input buffer length. After the last field is added, it is the record's
	 * whole input length.
	 */
	private int inputOffset = 0;

	/**
	 * Running total of output buffer length, built the same way as inputOffset.
	 */
	private int outputOffset = 0;

	private String subfileReturnCursorRelativeRecordNumber;

	private String subfileControlRecord;

	private int subfileMessageRecord = -1;

	/**
	 * Indexed directly by indicator number, so valid indexes are 0..99.
	 */
	private boolean[] setOffIndicator = new boolean[100];

	private String[] setOffIndicatorText = new String[100];

	private String[] returnCursorLocation;

	private boolean returnData;

	private int subfileSize = -1;

	private String subfileSizeField;

	private int subfilePage = -1;

	private boolean subfileRecordsNotActive; // FALSE

	private boolean subfileReturnSelectedChoices; // FALSE

	private String subfileGetMode;

	private boolean retainCommandKeys;

	private boolean retainFunctionKeys;

	private boolean getRetain; // FALSE

	private int subfileUseEnterAsPageUp = -1;

	private String[] subfileSingleChoiceSelectionList;

	private String[] subfileMultipleChoiceSelectionList;

	private boolean logInput; // FALSE

	private String[] changeInputDefaults;

	/**
	 * Set flags like this one tell "given on this record" apart from a false or null value. While
	 * a flag is false, the getter returns the display file's value.
	 */
	private boolean changeInputDefaultsSet; // FALSE

	private boolean menuBarHasSeparator; // FALSE

	private boolean menuBar; // FALSE

	private String pullDownMenuForMenuBar;

	private List<DisplayFieldObject> displayFieldObjects = new ArrayList<DisplayFieldObject>();

	private boolean notifyOnValidCommandKeySet; // FALSE

	private int notifyOnValidCommandKey = -1;

	private String notifyOnValidCommandKeyText;

	private boolean setWordWrap; // FALSE

	private boolean wordWrap;

	private boolean setValidateNumeric; // FALSE

	private boolean validateNumeric;

	private boolean setHelpTitle; // FALSE

	private String helpTitle;

	private boolean returnControlOnCommandKeyOnHelpRecord; // FALSE

	/**
	 * Indexed directly by indicator number 0..99. A false entry means the file-level text applies.
	 */
	private boolean[] descriptiveTextSet = new boolean[100];

	private String[] descriptiveText = new String[100];

	private int change = -1;

	private String changeText;

	/**
	 * Constructs an DisplayRecordObject object.
	 *
	 * @param displayFileObject
	 *            the DisplayFileObject of this DisplayRecordObject
	 */
	private DisplayRecordObject(DisplayFileObject displayFileObject)
	{
		this.displayFileObject = displayFileObject;
	}

	/**
	 * Reads the record name, then its keywords, then its fields, in that order. Returns false as
	 * soon as a keyword has a parameter count outside its allowed range. Parameter values that
	 * fail to parse never cause a false return; they leave the field's default marker.
	 */
	private boolean initialize(PropertyElementNode recordNode)
	{
		boolean valid = true;

		this.name = recordNode.getAttribute("name");

		PropertyNodeList keywordNodes = recordNode.getElementsByTagName("keyword");

		if (keywordNodes != null)
		{
			for (int k = 0; k < keywordNodes.getLength(); k++)
			{
				PropertyElementNode keywordNode = (PropertyElementNode)keywordNodes.item(k);

				String keywordName = keywordNode.getAttribute("name");
				String conditioning = keywordNode.getAttribute("conditions");

				PropertyNodeList paramNodes = keywordNode.getElementsByTagName("param");
				int paramCount = paramNodes.getLength();
				List<String> params = new ArrayList<>();

				for (int p = 0; p < paramCount; p++)
				{
					PropertyElementNode paramNode = (PropertyElementNode)paramNodes.item(p);
					int id = paramNode.getIntAttribute("id", 0);

					if (id > 0)
					{
						// Each param goes to position id - 1, so ids are expected as 1, 2, 3... in
						// order. An id that skips ahead of the list's current size makes List.add
						// throw IndexOutOfBoundsException. Params with id 0, or no id, are not
						// added, but paramCount still counts them.
						params.add(id - 1, paramNode.getAttribute("value"));
					}
				}

				int keyword = DDSStatement.getKeywordIndex(keywordName);

				// The superclass handles the keywords shared with other display objects first.
				// Only the keywords it does not claim reach this switch. A keyword with no case
				// below leaves valid true and is accepted without effect.
				if (!super.initialize(keyword, DDSStatement.getConditioningAsIntTokens(conditioning), paramCount, params))
				{
					// keyword indices as returned by DDSStatement.getKeywordIndex
					switch (keyword)
					{
					case 3:
						valid = paramCount == 1;

						if (valid)
							alternateRecordName = params.get(0);

						break;

					case 7:
						valid = paramCount == 0;

						if (valid)
							allowRoll = true;

						break;

					case 8:
						valid = paramCount == 0;

						if (valid)
							assumeRecordIsOnDisplay = true;

						break;

					case 62:
						valid = paramCount >= 1 && paramCount <= 2;

						if (valid)
						{
							int indicator = -1;

							try
							{
								indicator = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							// Only indicators 1..99 are registered as response indicators. change
							// still stores whatever was parsed, including -1.
							if (indicator > 0 && indicator < 100)
								addResponseIndicator(indicator);

							this.change = indicator;

							// Text is kept only when a second parameter is given. Otherwise any
							// earlier text is cleared.
							this.changeText = (paramCount == 2) ? params.get(1) : null;
						}

						break;

					case 69:
						{
							// This keyword has no count check, so any number of parameters is
							// accepted. Setting the flag makes the record's value win over the
							// file's, even when that value is an empty array.
							String[] params2 = new String[paramCount];

							if (paramCount > 0)
								params.toArray(params2);

							this.changeInputDefaultsSet = true;
							this.changeInputDefaults = params2;
						}

						break;

					case 74:
						valid = paramCount == 1;

						if (valid)
						{
							String value = params.get(0);

							// A value starting with '*' is kept as an attribute string and
							// clearLines is reset to -1. Any other value is parsed as a line count
							// and the attribute is cleared, so exactly one of the two is in use.
							if (value != null && value.length() > 0 && value.charAt(0) == '*')
							{
								this.clearLines = -1;
								this.clearLinesAttribute = value;
							}
							else
							{
								int number = -1;

								try
								{
									number = Integer.parseInt(params.get(0));
								}
								catch (Exception e)
								{
									; // nothing
								}

								this.clearLines = number;
								this.clearLinesAttribute = null;
							}
						}

						break;

					case 106:
						valid = paramCount == 0;

						if (valid)
							getRetain = true;

						break;

					case 116:
						valid = paramCount == 0;

						if (valid)
							returnControlOnCommandKeyOnHelpRecord = true;

						break;

					case 125:
						valid = paramCount == 2;

						if (valid)
						{
							int number = -1;

							try
							{
								// The second parameter is the number, and the first is stored as
								// the group name. An unparsable number leaves -1.
								number = Integer.parseInt(params.get(1));
							}
							catch (Exception e)
							{
								; // nothing
							}

							this.helpSequencingGroupName = params.get(0);
							this.helpSequencingNumber = number;
						}

						break;

					case 127:
						valid = paramCount == 1;

						if (valid)
						{
							this.setHelpTitle = true;
							this.helpTitle = params.get(0);
						}

						break;

					case 131:
						valid = paramCount == 2;

						if (valid)
						{
							int indicator = -1;

							try
							{
								indicator = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							if (indicator > 0 && indicator < 100)
								addResponseIndicator(indicator);

							try
							{
								// If the indicator is outside 0..99, including the -1 left by a
								// failed parse, the array index throws. The catch then drops the
								// keyword's text without failing the record.
								this.descriptiveTextSet[indicator] = true;
								this.descriptiveText[indicator] = params.get(1);
							}
							catch (Exception e)
							{
								; // nothing
							}
						}

						break;

					case 134:
						valid = paramCount == 0;

						if (valid)
							initializeRecord = true;

						break;

					case 135:
						valid = paramCount == 0;

						if (valid)
							keepDisplayAfterClose = true;

						break;

					case 137:
						valid = paramCount == 0;

						if (valid)
							logInput = true;

						break;

					case 143:
						valid = paramCount >= 0 && paramCount <= 1;

						if (valid)
						{
							boolean hasSeparator = true;

							try
							{
								// With no parameter, params.get(0) throws, so hasSeparator stays
								// true. A separator is therefore assumed unless the one parameter
								// does not start with "*S".
								hasSeparator = params.get(0).startsWith("*S");
							}
							catch (Exception e)
							{
								; // nothing
							}

							this.menuBarHasSeparator = hasSeparator;
							this.menuBar = true;
						}

						break;

					case 166:
						valid = paramCount == 0 || paramCount == 1;

						if (valid)
						{
							if (paramCount == 0)
							{
								this.pullDownMenuForMenuBar = "*SLTIND";
								this.pullDownMenuForMenuBar = "*NORSTCSR";
							}
							else
							{
								this.pullDownMenuForMenuBar = params.get(0);
							}
						}

						break;

					case 172:
						valid = paramCount == 0;

						if (valid)
							retainCommandKeys = true;

						break;

					case 173:
						valid = paramCount == 0;

						if (valid)
							retainFunctionKeys = true;

						break;

					case 178:
						// Accepts 2 to 5 parameters, copied in id order.
						valid = paramCount > 1 && paramCount < 6;

						if (valid)
						{
							String[] params2 = new String[paramCount];
							params.toArray(params2);

							this.returnCursorLocation = params2;
						}

						break;

					case 179:
						valid = paramCount == 0;

						if (valid)
							returnData = true;

						break;

					case 180:
					case 181:
						valid = paramCount == 1 || paramCount == 2;

						if (valid)
						{
							int indicator = -1;

							try
							{
								indicator = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							if (indicator > 0 && indicator < 100)
								addResponseIndicator(indicator);

							this.setOffIndicator[indicator] = true;
							this.setOffIndicatorText[indicator] = (paramCount == 2) ? params.get(1) : null;
						}

						break;

					case 182:
						valid = paramCount == 0;

						if (valid)
							subfileRecord = true;

						break;

					case 186:
						valid = paramCount == 1;

						if (valid)
							this.subfileReturnCursorRelativeRecordNumber = params.get(0);

						break;

					case 187:
						valid = paramCount == 1;

						if (valid)
							this.subfileControlRecord = params.get(0);

						break;

					case 193:
						valid = paramCount == 1;

						if (valid)
						{
							int number = -1;

							try
							{
								// The first two characters are dropped before parsing, so "XY12"
								// gives 12. A value of two characters or fewer, or a non-numeric
								// remainder, leaves -1.
								number = Integer.parseInt(params.get(0).substring(2));
							}
							catch (Exception e)
							{
								; // nothing
							}

							this.subfileUseEnterAsPageUp = number;
						}

						break;

					case 196:
						valid = paramCount == 1;

						if (valid)
						{
							// An unparsable value leaves 1 here, not the -1 used by the other
							// numeric keywords.
							int number = 1;

							try
							{
								number = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							this.subfileLine = number;
						}

						break;

					case 197:
						// Accepts 0 to 3 parameters. With none, the list is stored as null.
						valid = paramCount >= 0 && paramCount < 4;

						if (valid)
						{
							String[] params2 = null;

							if (paramCount > 0)
							{
								params2 = new String[paramCount];
								params.toArray(params2);
							}

							this.subfileMultipleChoiceSelectionList = params2;
						}

						break;

					case 198:
						valid = paramCount == 1;

						if (valid)
							this.subfileGetMode = params.get(0);

						break;

					case 202:
						valid = paramCount == 1;

						if (valid)
						{
							int number = -1;

							try
							{
								number = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							this.subfileMessageRecord = number;
						}

						break;

					case 204:
						valid = paramCount == 1;

						if (valid)
						{
							int number = -1;

							try
							{
								number = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							this.subfilePage = number;
						}

						break;

					case 207:
						valid = paramCount == 0;

						if (valid)
							subfileRecordsNotActive = true;

						break;

					case 209:
						valid = paramCount == 0;

						if (valid)
							subfileReturnSelectedChoices = true;

						break;

					case 211:
						valid = paramCount == 1;

						if (valid)
						{
							String value = params.get(0);
							// A value starting with '&' names a field that holds the size. The
							// number and the field name exclude each other: whichever is not in
							// use is -1 or null.
							boolean field = value != null && value.length() > 0 && value.charAt(0) == '&';

							if (field)
							{
								this.subfileSize = -1;
								this.subfileSizeField = value;
							}
							else
							{
								int number = -1;

								try
								{
									number = Integer.parseInt(params.get(0));
								}
								catch (Exception e)
								{
									; // nothing
								}

								this.subfileSize = number;
								this.subfileSizeField = null;
							}
						}

						break;

					case 212:
						// Accepts 0 to 3 parameters. With none, the list is stored as null.
						valid = paramCount >= 0 && paramCount < 4;

						if (valid)
						{
							String[] params2 = null;

							if (paramCount > 0)
							{
								params2 = new String[paramCount];
								params.toArray(params2);
							}

							this.subfileSingleChoiceSelectionList = params2;
						}

						break;

					case 213:
						valid = paramCount == 1;

						if (valid)
						{
							String value = params.get(0);

							if (value != null && value.length() > 0 && value.charAt(0) == '*')
							{
								// -2 marks a value beginning with '*'. This keeps it apart from
								// -1, which means not specified or not a number.
								this.startingLineNumber = -2;
							}
							else
							{
								int number = -1;

								try
								{
									number = Integer.parseInt(params.get(0));
								}
								catch (Exception e)
								{
									; // nothing
								}

								this.startingLineNumber = number;
							}
						}

						break;

					case 216:
						valid = paramCount == 1;

						if (valid)
						{
							this.textDescription = params.get(0);
						}

						break;

					case 220:
						valid = paramCount >= 0 && paramCount < 3;

						if (valid)
						{
							String[] params2 = null;

							if (paramCount > 0)
							{
								params2 = new String[paramCount];
								params.toArray(params2);
							}

							// With no parameters, the list defaults to the single value "*ERASE"
							// instead of null.
							if (paramCount == 0)
							{
								params2 = new String[1];
								params2[0] = "*ERASE";
							}

							this.unlockAfterInput = params2;
						}

						break;

					case 222:
						valid = paramCount == 0;

						if (valid)
							userDefinedRecord = true;

						break;

					case 225:
						valid = paramCount == 0;

						if (valid)
						{
							this.setValidateNumeric = true;
							this.validateNumeric = true;
						}

						break;

					case 227:
						valid = paramCount == 1 || paramCount == 2;

						if (valid)
						{
							int indicator = -1;

							try
							{
								indicator = Integer.parseInt(params.get(0));
							}
							catch (Exception e)
							{
								; // nothing
							}

							if (indicator > 0 && indicator < 100)
								addResponseIndicator(indicator);

							this.notifyOnValidCommandKeySet = true;
							this.notifyOnValidCommandKey = indicator;
							// The text is kept only with two parameters. The Set flag makes this
							// record's values win over the file's, even when the indicator failed
							// to parse.
							this.notifyOnValidCommandKeyText = (paramCount == 2) ? params.get(1) : null;
						}

						break;

					case 230:
						// Accepts 0 to 5 parameters. With none, window stays null.
						valid = paramCount >= 0 && paramCount < 6;

						if (valid)
						{
							String[] params2 = null;

							if (paramCount > 0)
							{
								params2 = new String[paramCount];
								params.toArray(params2);
							}

							this.window = params2;
						}

						break;

					case 231:
						valid = paramCount == 0;

						if (valid)
						{
							this.setWordWrap = true;
							this.wordWrap = true;
						}

						break;
					}

					// The first keyword with a wrong parameter count ends parsing. No fields are
					// read, and createDisplayRecordObject returns null.
					if (!valid)
						return false;
				}
			}
		}

		// Fields are read only after every keyword has been processed, because addField depends on
		// the subfile flag set by keyword 182. Changing this order would give output fields in a
		// subfile record no input offset.
		PropertyNodeList fieldNodes = recordNode.getElementByTagName("fields").getChildNodes();
		int fieldCount = fieldNodes.getLength();

		for (int f = 0; f < fieldCount; f++)
		{
			PropertyElementNode fieldNode = (PropertyElementNode)fieldNodes.item(f);

			DisplayFieldObject displayFieldObject = DisplayFieldObject.createDisplayFieldObject(displayFileObject, this, fieldNode);

			addField(displayFieldObject);
		}

		return valid;
	}

	/**
	 * Lays out each field in the record's input and output buffers and appends it. Offsets are
	 * running totals, so fields must be added in their document order, and the totals end up as
	 * the record's buffer lengths. Example for a record that is not a subfile record: A (usage
	 * 'B', length 10), B (usage 'O', length 5), C (usage 'I', length 3). In the input buffer, A is
	 * at 0 and C is at 10, giving 13. In the output buffer, A is at 0 and B is at 10, giving 15.
	 */
	private void addField(DisplayFieldObject displayFieldObject)
	{
		String name = displayFieldObject.getName();
		char usage = displayFieldObject.getUsage();
		boolean input = (usage == 'I' || usage == 'B' || usage == 'H');
		boolean inputOnly = (usage == 'I');
		// A constant has blank usage and a null or blank name. It gets no offset in either buffer.
		boolean constant = (usage == ' ') && (name == null || name.trim().length() == 0);
		// Fields with usage 'O', 'P' or blank only take input buffer space in a subfile record, so
		// subfileRecord has to be set before any field is added. Constants never take input space.
		boolean output = getSubfileRecord() && !constant && (usage == 'O' || usage == 'P' || usage == ' ');
		boolean messageKey = displayFieldObject.getMessageID(null, null) != null;

		if (input || output)
		{
			displayFieldObject.setInputBufferOffset(this.inputOffset);
			this.inputOffset += displayFieldObject.getLength();
		}

		// Input-only fields, constants and fields whose getMessageID result is not null are left
		// out of the output buffer and get no output offset.
		if (!inputOnly && !constant && !messageKey)
		{
			displayFieldObject.setOutputBufferOffset(this.outputOffset);
			this.outputOffset += displayFieldObject.getLength();
		}

		displayFieldObjects.add(displayFieldObject);
	}

	/**
	 * Returns the name of this DisplayRecordObject object.
	 *
	 * @return the name of this DisplayRecordObject
	 */
	String getName()
	{
		return name;
	}

	/**
	 * Returns the condition for the enable alarm keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the enable alarm keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getEnableAlarm(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("ALARM", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the alternate record name of this DisplayRecordObject object.
	 *
	 * @return the alternate record name of this DisplayRecordObject object
	 */
	String getAlternateRecordName()
	{
		return alternateRecordName;
	}

	/**
	 * Returns <code>true</code> to allow roll for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to allow roll for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getAllowRoll()
	{
		return allowRoll;
	}

	/**
	 * Returns <code>true</code> to assume the record is on the display of this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to assume the record is on the display of this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getAssumeRecordIsOnDisplay()
	{
		return assumeRecordIsOnDisplay;
	}

	/**
	 * Returns the condition for the cursor blink keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the cursor blink keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getCursorBlink(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("BLINK", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the number of lines to clear of this DisplayRecordObject object.
	 *
	 * @return the number of lines to clear of this DisplayRecordObject object
	 */
	int getClearLinesNumber()
	{
		// -1 when an attribute value was given instead (see getClearLinesAttribute) or the value
		// could not be parsed.
		return clearLines;
	}

	/**
	 * Returns the clear line attribute of this DisplayRecordObject object.
	 *
	 * @return the clear line attribute of this DisplayRecordObject object
	 */
	String getClearLinesAttribute()
	{
		return clearLinesAttribute;
	}

	/**
	 * Returns the condition for the cursor location using fields keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the cursor location using fields keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getCursorLocationUsingFields(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("CSRLOC", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the display mode keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the display mode keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getDisplayMode(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("DSPMOD", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the erase records from display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the erase records from display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getEraseRecordsFromDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("ERASE", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the erase input fields from display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the erase input fields from display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getEraseInputFieldsFromDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("ERASEINP", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the force flush after write keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the force flush after write keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getForceFlushAfterWrite(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("FRCDTA", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns <code>true</code> to get retain for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to get retain for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getGetRetain()
	{
		return getRetain;
	}

	/**
	 * Returns the condition for the clear active help specifications list keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the clear active help specifications list keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getClearActiveHelpSpecificationsList(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("HLPCLR", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns <code>true</code> to return control on command key on help record for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to return control on command key on help record for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getReturnControlOnCommandKeyOnHelpRecord()
	{
		return returnControlOnCommandKeyOnHelpRecord;
	}

	/**
	 * Returns the help sequencing group name keyword for this DisplayRecordObject object.
	 *
	 * @return the help sequencing group name keyword for this DisplayRecordObject object
	 */
	String getHelpSequencingGroupName()
	{
		return helpSequencingGroupName;
	}

	/**
	 * Returns the help sequencing number for this DisplayRecordObject object.
	 *
	 * @return the help sequencing number for this DisplayRecordObject object
	 */
	int getHelpSequencingNumber()
	{
		return helpSequencingNumber;
	}

	/**
	 * Returns the condition of the initialize input keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition of the initialize input keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getInitializeInput(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("INZINP", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns <code>true</code> for initialize record for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> for initialize record for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getInitializeRecord()
	{
		return initializeRecord;
	}

	/**
	 * Returns <code>true</code> if the keep display after close keyword is specified, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the keep display after close keyword is specified, <code>false</code> otherwise
	 */
	boolean getKeepDisplayAfterClose()
	{
		return keepDisplayAfterClose;
	}

	/**
	 * Returns the condition for the keep keyboard locked after output keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the keep keyboard locked after output keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getKeepKeyboardLockedAfterOutput(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("LOCK", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns <code>true</code> to log input for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to log input for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getLogInput()
	{
		return logInput;
	}

	/**
	 * Returns the condition of the log output keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition of the log output keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getLogOutput(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("LOGOUT", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the modified data tags off for input fields on display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the modified data tags off for input fields on display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getModifiedDataTagsOffForInputFieldsOnDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("MDTOFF", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns <code>true</code> if the menu bar has a separator for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the menu bar has a separator for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getMenuBarHasSeparator()
	{
		return menuBarHasSeparator;
	}

	/**
	 * Returns <code>true</code> to use a menu bar for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to use a menu bar for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getMenuBar()
	{
		return menuBar;
	}

	/**
	 * Returns the condition for the menu bar display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the menu bar display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getMenuBarDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("MNUBARDSP", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the overlay keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the overlay keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getOverlay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("OVERLAY", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the protect display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the protect display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getProtect(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("PROTECT", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the pull down menu commands value for the menu bar of this DisplayRecordObject object.
	 *
	 * @return the pull down menu commands value for the menu bar of this DisplayRecordObject object
	 */
	String getPullDownMenuForMenuBar()
	{
		return pullDownMenuForMenuBar;
	}

	/**
	 * Returns the condition for the put with explicit override keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the put with explicit override keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getPutWithExplicitOverride(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("PUTOVR", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns <code>true</code> to retain command keys for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to retain command keys for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getRetainCommandKeys()
	{
		return retainCommandKeys;
	}

	/**
	 * Returns <code>true</code> to retain function keys for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to retain function keys for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getRetainFunctionKeys()
	{
		return retainFunctionKeys;
	}

	/**
	 * Returns the condition for the retain lock status keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the retain lock status keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getRetainLockStatus(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("RETLCKSTS", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the remove existing windows before display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the remove existing windows before display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getRemoveExistingWindowsBeforeDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("RMVWDW", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the return cursor location keyword for this DisplayRecordObject object.
	 *
	 * @return the return cursor location keyword for this DisplayRecordObject object with between 2 and 5 elements
	 */
	String[] getReturnCursorLocation()
	{
		// null when the keyword is absent.
		return returnCursorLocation;
	}

	/**
	 * Returns <code>true</code> to return data for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to return data for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getReturnData()
	{
		return returnData;
	}

	/**
	 * Returns <code>true</code> if the specified set off indicator is to be set off, <code>false</code> otherwise.
	 *
	 * @param indicator
	 *            the set off indicator to check
	 *
	 * @return <code>true</code> if the specified set off indicator is to be set off, <code>false</code> otherwise
	 *
	 * @exception ArrayIndexOutOfBoundsException
	 *                if indicator is negative or is greater than or equal to the indicator array length
	 */
	boolean getSetOffIndicator(int indicator)
	{
		// indicator must be 0..99, since this is a direct array lookup.
		return setOffIndicator[indicator];
	}

	/**
	 * Returns the <code>String</code> referenced by the text field of the specified set off indicator, if any, <code>null</code> otherwise.
	 *
	 * @param indicator
	 *            the set off indicator to check
	 *
	 * @return the <code>String</code> referenced by the text field of the specified set off indicator, if any, <code>null</code> otherwise
	 *
	 * @exception ArrayIndexOutOfBoundsException
	 *                if indicator is negative or is greater than or equal to the indicator array length
	 */
	String getSetOffIndicatorText(int indicator)
	{
		// indicator must be 0..99. The value is null when no text was given or the indicator was
		// never set.
		return setOffIndicatorText[indicator];
	}

	/**
	 * Returns <code>true</code> if this DisplayRecordObject object is a subfile record, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if this DisplayRecordObject object is a subfile record, <code>false</code> otherwise
	 */
	boolean getSubfileRecord()
	{
		return subfileRecord;
	}

	/**
	 * Returns the condition for the Subfile Clear keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the Subfile Clear keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileClear(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLCLR", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the subfile return cursor relative record number keyword for this DisplayRecordObject object.
	 *
	 * @return the subfile return cursor relative record number keyword for this DisplayRecordObject object
	 */
	String getSubfileReturnCursorRelativeRecordNumber()
	{
		return subfileReturnCursorRelativeRecordNumber;
	}

	/**
	 * Returns the subfile control record keyword for this DisplayRecordObject object.
	 *
	 * @return the subfile control record keyword for this DisplayRecordObject object
	 */
	String getSubfileControlRecord()
	{
		return subfileControlRecord;
	}

	/**
	 * Returns the condition for the subfile delete keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile delete keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileDelete(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLDLT", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the subfile drop keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile drop keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileDrop(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLDROP", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the subfile display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLDSP", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the subfile display control keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile display control keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileDisplayControl(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLDSPCTL", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the subfile end keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile end keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileEnd(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLEND", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the subfile use enter as page up keyword for this DisplayRecordObject object.
	 *
	 * @return the subfile use enter as page up keyword for this DisplayRecordObject object
	 */
	int getSubfileUseEnterAsPageUp()
	{
		return subfileUseEnterAsPageUp;
	}

	/**
	 * Returns the condition for the subfile fold keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile fold keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileFoldKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLFOLD", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the subfile initialize keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile initialize keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileInitialize(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLINZ", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the subfile line value for this DisplayRecordObject object.
	 *
	 * @return the subfile line value for this DisplayRecordObject object
	 */
	int getSubfileLine()
	{
		return subfileLine;
	}

	/**
	 * Returns the subfile multiple choice selection list keyword strings for this DisplayRecordObject object.
	 *
	 * @return the subfile multiple choice selection list keyword strings for this DisplayRecordObject object
	 */
	String[] getSubfileMultipleChoiceSelectionList()
	{
		// null when the keyword is absent or had no parameters.
		return subfileMultipleChoiceSelectionList;
	}

	/**
	 * Returns the subfile get mode keyword for this DisplayRecordObject object.
	 *
	 * @return the subfile get mode keyword for this DisplayRecordObject object
	 */
	String getSubfileGetMode()
	{
		return subfileGetMode;
	}

	/**
	 * Returns the condition for the subfile message keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile message keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileMessage(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLMSG", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the subfile message ID keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile message ID keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileMessageID(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLMSGID", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the subfile message record keyword for this DisplayRecordObject object.
	 *
	 * @return the subfile message record keyword for this DisplayRecordObject object
	 */
	int getSubfileMessageRecord()
	{
		return subfileMessageRecord;
	}

	/**
	 * Returns the condition for the subfile record next changed keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the subfile record next changed keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSubfileNextChanged(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("SFLNXTCHG", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the subfile page size for this DisplayRecordObject object.
	 *
	 * @return the subfile page size for this DisplayRecordObject object
	 */
	int getSubfilePage()
	{
		return subfilePage;
	}

	/**
	 * Returns <code>true</code> for subfile records not active for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> for subfile records not active for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getSubfileRecordsNotActive()
	{
		return subfileRecordsNotActive;
	}

	/**
	 * Returns <code>true</code> to return selected choices for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to return selected choices for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getSubfileReturnSelectedChoices()
	{
		return subfileReturnSelectedChoices;
	}

	/**
	 * Returns the subfile size for this DisplayRecordObject object.
	 *
	 * @return the subfile size for this DisplayRecordObject object
	 */
	int getSubfileSize()
	{
		// -1 when the size is given by a field name (see getSubfileSizeField) or could not be
		// parsed.
		return subfileSize;
	}

	/**
	 * Returns the subfile size field name for this DisplayRecordObject object.
	 *
	 * @return the subfile size field name for this DisplayRecordObject object
	 */
	String getSubfileSizeField()
	{
		return subfileSizeField;
	}

	/**
	 * Returns the subfile single choice selection list keyword strings for this DisplayRecordObject object.
	 *
	 * @return subfile single choice selection list keyword strings for this DisplayRecordObject object
	 */
	String[] getSubfileSingleChoiceSelectionList()
	{
		// null when the keyword is absent or had no parameters.
		return subfileSingleChoiceSelectionList;
	}

	/**
	 * Returns the starting line number for this DisplayRecordObject object.
	 *
	 * @return the starting line number for this DisplayRecordObject object
	 */
	int getStartingLineNumber()
	{
		// -2 means the value began with '*', and -1 means not given or not a number.
		return startingLineNumber;
	}

	/**
	 * Returns the unlock after input keyword strings for this DisplayRecordObject object.
	 *
	 * @return the unlock after input keyword strings for this DisplayRecordObject object
	 */
	String[] getUnlockAfterInput()
	{
		return unlockAfterInput;
	}

	/**
	 * Returns <code>true</code> if the record is user defined for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the record is user defined for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getUserDefinedRecord()
	{
		return userDefinedRecord;
	}

	/**
	 * Returns the condition for the user restore display keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the user restore display keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getUserRestoreDisplay(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("USRRSTDSP", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the window title keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the window title keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getWindowTitle(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("WDWTITLE", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the window keyword parameters for this DisplayRecordObject object.
	 *
	 * @return the window keyword parameters for this DisplayRecordObject object or <code>null</code> if none were specified
	 */
	String[] getWindow()
	{
		return window;
	}

	/**
	 * Returns the change keyword indicator for this DisplayRecordObject object.
	 *
	 * @return the change keyword indicator for this DisplayRecordObject object
	 */
	int getChange()
	{
		return change;
	}

	/**
	 * Returns the change keyword text for this DisplayRecordObject object.
	 *
	 * @return the change keyword text for this DisplayRecordObject object
	 */
	String getChangeText()
	{
		return changeText;
	}

	/**
	 * Returns the condition for the override attribute keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the override attribute keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getOverrideAttribute(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("OVRATR", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the override data keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the override data keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getOverrideData(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("OVRDTA", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the condition for the put retain keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the put retain keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getPutRetain(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("PUTRETAIN", responseIndicators, conditioning, null, this, null);
	}

	/**
	 * Returns the keyword text description for this DisplayRecordObject object.
	 *
	 * @return the keyword text description for this DisplayRecordObject object
	 */
	String getTextDescription()
	{
		return textDescription;
	}

	/**
	 * Returns the condition for the notify on command attention key identified by the specified key number for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param keyNumber
	 *            the key number of the command attention key
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on command attention key identified by the specified key number for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] responseIndicators, int keyNumber, String conditioning)
	{
		// keyNumber is appended without padding, so 5 gives "CA5". Unlike the record-only lookups,
		// which pass null, the key lookups also pass the owning file object.
		return getConditionedProperties("CA" + keyNumber, responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the notify on command function key identified by the specified key number for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param keyNumber
	 *            the key number of the command function key
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on command function key identified by the specified key number for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] responseIndicators, int keyNumber, String conditioning)
	{
		// keyNumber is appended without padding, so 12 gives "CF12".
		return getConditionedProperties("CF" + keyNumber, responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the notify on clear key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on clear key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnClearKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("CLEAR", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the cursor movement to input fields only keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the cursor movement to input fields only keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("CSRINPONLY", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the notify on help key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of responseIndicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on help key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnHelpKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("HELP", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the help return keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of responseIndicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the help return keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getHelpReturn(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("HLPRTN", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the help title keyword for this DisplayRecordObject object.
	 *
	 * @return the help title keyword for this DisplayRecordObject object
	 */
	String getHelpTitle()
	{
		// Record-level title if one was given, otherwise the display file's.
		return setHelpTitle ? helpTitle : displayFileObject.getHelpTitle();
	}

	/**
	 * Returns the condition for the notify on home key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of responseIndicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on home key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnHomeKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("HOME", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the invite keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the invite keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getInvite(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("INVITE", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the switch to menu bar key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of responseIndicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the switch to menu bar key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getSwitchToMenuBarKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("MNUBARSW", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the menu cancel key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of responseIndicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the menu cancel key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getMenuCancelKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("MNUCNL", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the enable message alarm keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the enable message alarm keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getEnableMessageAlarm(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("MSGALARM", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the notify on page down key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on page down key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnPageDownKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("PAGEDOWN", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the notify on page up key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on page up key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnPageUpKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("PAGEUP", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the notify on print key for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the notify on print key for this DisplayRecordObject object
	 */
	ConditionedProperty[] getNotifyOnPrintKey(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("PRINT", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the notify on valid command key indicator for this DisplayRecordObject object.
	 *
	 * @return the notify on valid command key indicator for this DisplayRecordObject object
	 */
	int getNotifyOnValidCommandKey()
	{
		// The record's value is used only when the keyword appeared on this record, otherwise the
		// file's value is used.
		return notifyOnValidCommandKeySet ? notifyOnValidCommandKey : displayFileObject.getNotifyOnValidCommandKey();
	}

	/**
	 * Returns the notify on valid command key text for this DisplayRecordObject object.
	 *
	 * @return the notify on valid command key text for this DisplayRecordObject object
	 */
	String getNotifyOnValidCommandKeyText()
	{
		return notifyOnValidCommandKeySet ? notifyOnValidCommandKeyText : displayFileObject.getNotifyOnValidCommandKeyText();
	}

	/**
	 * Returns the condition for the window border attributes keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the window border attributes keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getWindowBorderAttributes(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("WDWBORDER", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the condition for the check validation keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the check validation keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getCheckValidation(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("CHECK", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the change input defaults keyword string values for this DisplayRecordObject object.
	 *
	 * @return the change input defaults keyword for this DisplayRecordObject object
	 */
	String[] getChangeInputDefaults()
	{
		// The record's array is used when the keyword appeared on this record, even if empty,
		// otherwise the file's array.
		return changeInputDefaultsSet ? changeInputDefaults : displayFileObject.getChangeInputDefaults();
	}

	/**
	 * Returns the condition for the entry field attributes keyword for this DisplayRecordObject object.
	 *
	 * @param responseIndicators
	 *            the set of response indicators for this invocation (cannot be <code>null</code>)
	 * @param conditioning
	 *            the conditioning indicators for this invocation (cannot be <code>null</code>)
	 *
	 * @return the condition for the entry field attributes keyword for this DisplayRecordObject object
	 */
	ConditionedProperty[] getEntryFieldAttributes(boolean[] responseIndicators, String conditioning)
	{
		return getConditionedProperties("ENTFLDATR", responseIndicators, conditioning, this.displayFileObject, this, null);
	}

	/**
	 * Returns the indicator description for the specified indicator number for this DisplayRecordObject object.
	 *
	 * @param indicator
	 *            the indicator number
	 *
	 * @return the indicator description for the specified indicator number
	 */
	String getDescriptiveTextForIndicator(int indicator)
	{
		try
		{
			// An index outside 0..99 throws and gives null. An in-range indicator without record
			// text falls back to the display file.
			return descriptiveTextSet[indicator] ? descriptiveText[indicator] : displayFileObject.getDescriptiveTextForIndicator(indicator);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns <code>true</code> for validating numeric for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> for validating numeric for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getValidateNumeric()
	{
		// The record's value is used only when the keyword appeared on this record, otherwise the
		// file's value is used.
		return setValidateNumeric ? validateNumeric : displayFileObject.getValidateNumeric();
	}

	/**
	 * Returns <code>true</code> to word wrap for this DisplayRecordObject object, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> to word wrap for this DisplayRecordObject object, <code>false</code> otherwise
	 */
	boolean getWordWrap()
	{
		// The record's value is used only when the keyword appeared on this record, otherwise the
		// file's value is used.
		return setWordWrap ? wordWrap : displayFileObject.getWordWrap();
	}

	/**
	 * Returns the DisplayFieldObject objects of this DisplayRecordObject object.
	 *
	 * @return the DisplayFieldObject objects of this DisplayRecordObject object
	 */
	DisplayFieldObject[] getFields()
	{
		// Returns a new array on each call, in the order fields were added. Callers cannot change
		// the record's list through it.
		DisplayFieldObject[] fields = new DisplayFieldObject[this.displayFieldObjects.size()];

		this.displayFieldObjects.toArray(fields);

		return fields;
	}

	/**
	 * Creates the DisplayRecordObject corresponding to the FormInfo object.
	 *
	 * @param displayFileObject
	 *            the DisplayFileObject of the DisplayRecordObject
	 * @param formInfo
	 *            the FormInfo object specifying the display record
	 *
	 * @return the newly created DisplayRecordObject object or <code>null</code> if error
	 */
	final static DisplayRecordObject createDisplayRecordObject(DisplayFileObject displayFileObject, FormInfo formInfo)
	{
		DisplayRecordObject displayRecordObject = new DisplayRecordObject(displayFileObject);

		// Returns null when any keyword had a wrong parameter count. The partly built object is
		// then discarded.
		return displayRecordObject.initialize(formInfo.getDocumentElement()) ? displayRecordObject : null;
	}
}
