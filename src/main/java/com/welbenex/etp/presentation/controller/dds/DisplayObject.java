/*
 * Collects display keywords, each given as an opcode with a parameter list, into named lists of
 * ConditionedProperty entries per object, and answers lookups across field, record and file
 * objects. initialize is the entry point: it picks the keyword set allowed for the object's
 * runtime type, builds a ConditionedProperty from the parameters, appends it under the keyword
 * name through addConditionedProperty, may note response indicators, and returns false when
 * nothing was recorded. getConditionedProperties later merges the entries for one name from a
 * field, its record and its file, keeping only those whose condition holds for the given indicator
 * states and response value. Static helpers turn keyword lists into bit masks and expand an
 * encoded indicator array into plain indicator numbers. The property map and the two indicator
 * lists are the per-object state; the indicator lists are created lazily and kept free of
 * duplicates.
 */
package com.welbenex.etp.presentation.controller.dds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one object's keyword entries and indicator lists; initialize fills them, the instance
 * getters expose them, and the static helpers work without an instance.
 */
abstract class DisplayObject {
	/**
	 * Each list keeps entries in the order initialize added them, and one name can hold several
	 * entries with different conditions; getProperties hands out this map itself.
	 */
	private HashMap<String, List<ConditionedProperty>> conditionedProperties = new HashMap<String, List<ConditionedProperty>>(); //key is property name
	/**
	 * Stays null until addResponseIndicator or addResponseIndicators first runs; both skip values
	 * already present, and initialize only adds parsed values from 1 to 99.
	 */
	private List<Integer> responseIndicators; //Indicators set in response to input.
	/**
	 * Stays null until addOptionIndicator or addOptionIndicators runs; the static
	 * getOptionIndicators(int[]) builds its own list and never writes here.
	 */
	private List<Integer> optionIndicators; //Indicators that can be used to define options from a list.
										
	/**
	 * Appends conProp to the list for propName, creating the list on first use; there is no
	 * duplicate check, so recording the same keyword twice gives two entries that are each tested
	 * on lookup.
	 */
	private void addConditionedProperty(String propName, ConditionedProperty conProp) {
		List<ConditionedProperty> list = null;
		if (conditionedProperties == null) {
			conditionedProperties = new HashMap<String, List<ConditionedProperty>>();
		} else {
			list = conditionedProperties.get(propName);
		}
		// First entry for this name: the new list is put into the map before the add, so the add
		// below lands in the stored list.
		if (list == null) {
			list = new ArrayList<ConditionedProperty>();
			conditionedProperties.put(propName, list);
		}		
		list.add(conProp);
	}
	
	/**
	 * Merges the entries for propName from the field, record and file objects, in that order,
	 * keeping only those whose meetsCondition accepts the indicator states and response value. Any
	 * of the three objects may be null and is then skipped. Because field matches are added first,
	 * element 0 of the result comes from the most specific level that has a match.
	 */
	protected static ConditionedProperty[] getConditionedProperties(String propName, boolean[] indicators, String responseValue, DisplayFileObject fileObject, DisplayRecordObject recordObject, DisplayFieldObject fieldObject) {
		ConditionedProperty[] toRet = null;
		List<ConditionedProperty> list = null;
		ArrayList<ConditionedProperty> arrayList = new ArrayList<ConditionedProperty>();
		if (fieldObject != null) {
			// The raw map value is cast to a typed list; a name with no entries at this level
			// gives null and the level adds nothing.
			list = (List<ConditionedProperty>)fieldObject.getProperties().get(propName);
			if (list != null) {
				// Within the field list no duplicate check is made; every matching entry is added
				// in list order.
				for (int i=0,j=list.size(); i<j; i++) {
					ConditionedProperty conProp = list.get(i);
					if (conProp.meetsCondition(indicators, responseValue)) {
						arrayList.add(conProp);
					}
				}
			}				
		}

		// Record entries come second; contains uses equals, so an entry already collected from the
		// field level is not added again.
		if (recordObject != null) {
			list = (List<ConditionedProperty>)recordObject.getProperties().get(propName);
			if (list != null) {
				for (int i=0,j=list.size(); i<j; i++) {
					ConditionedProperty conProp = list.get(i);
					if (conProp.meetsCondition(indicators, responseValue)) {
						if (!arrayList.contains(conProp)) {
							arrayList.add(conProp);
						}
					}
				}
			}
		}

		// File entries come last and are filtered the same way as record entries.
		if (fileObject != null) {
			list = (List<ConditionedProperty>)fileObject.getProperties().get(propName);
			if (list != null) {
				for (int i=0,j=list.size(); i<j; i++) {
					ConditionedProperty conProp = list.get(i);
					if (conProp.meetsCondition(indicators, responseValue)) {
						if (!arrayList.contains(conProp)) {
							arrayList.add(conProp);
						}
					}
				}
			}
		}
		// No match at any level yields null rather than an empty array, so callers must check for
		// null.
		if (arrayList.size() == 0) {
			return null;
		}
		
		toRet = new ConditionedProperty[arrayList.size()];
		arrayList.toArray(toRet);
		
		return toRet;
	}
	
	/**
	 * Walks an encoded indicator array and returns the plain numbers 0 to 99 it contains, in
	 * order, with 100 to 103 acting as markers. Outside a group, 100 and 101 are stepped over
	 * singly; any other value starts a group of up to three entries. Example: {100, 5, 103, 7, 12,
	 * 40} skips 100, takes 5, steps over 103 to take 7, takes 12 to fill the group, then starts a
	 * new group with 40, giving [5, 7, 12, 40]. A null array gives null.
	 */
	protected static List<Integer> getOptionIndicators(int[] indicators) {
		if (indicators == null) {
			return null;
		}
		ArrayList<Integer> optionIndicators = new ArrayList<Integer>();
	
		int i = 0;
		while (i < indicators.length) {
			int number = indicators[i];
			if ((number != 100) && (number != 101)) {
				//Collect up to 3 indicators:
				for (int n=0; n<3; n++) {
					// Inside a group 103 takes no slot of its own: the index moves past it and the
					// following entry is evaluated in its place. A 103 at the very end leaves i at
					// the length, which also ends the outer loop.
					if (number == 103) {
						//103 is skipped, the next entry is used
						i++;
						if (i >= indicators.length) {
							//We do not want to exceed the length of our array:
							break;
						}
						number = indicators[i];
					}
					// 102 ends the group and jumps nine positions, past itself and the eight
					// entries after it; the jump can land beyond the end, which simply ends the
					// outer while loop.
					if (number == 102) {
						//102 skips the following 8 entries
						i+=9;
						break;
					}
					// Only 0 to 99 are collected; 100, 101 or any other value met inside a group
					// is stepped over and closes the group, so the next outer pass starts on the
					// entry after it.
					if ((number >= 0) && (number < 100)) {
						optionIndicators.add(number - 0);
					} else {
						i++;
						break;
					}
					//We increase the index here to evaluate next indicator:
					i++;
					if (i >= indicators.length) {
						//We do not want to exceed the length of our array:
						break;
					}
					// Preloads the next entry for the following pass of the for loop; when three
					// numbers have already been taken this value is not used and the outer loop
					// reads the same entry again.
					number = indicators[i];
				}
				
			} else {
				i++;
			}
		}
	
		// The result is only returned; it is not stored in the optionIndicators field.
		return optionIndicators;
	}

	/**
	 * Same as the two-argument form, reading from index 0.
	 */
	static int convertCheckParams(String[] value) {
		return convertCheckParams(value, 0);
	}
	
	/**
	 * ORs one bit per recognised keyword found from startOffset on, ignoring case; unknown strings
	 * add nothing and repeats change nothing. Example: {"ME", "RB"} gives 0x2 | 0x1000 = 0x1002. A
	 * null array, or a startOffset at or past the end, gives 0.
	 */
	static int convertCheckParams(String[] value, int startOffset) {
		int toRet = 0;
		if (value == null) return toRet;
		for (int i=startOffset; i<value.length; i++) {
			if ("AB".equalsIgnoreCase(value[i])) {
				toRet |= 1;
			} else if ("ME".equalsIgnoreCase(value[i])) {
				toRet |= 2;
			} else if ("MF".equalsIgnoreCase(value[i])) {
				toRet |= 4;
			} else if ("M10".equalsIgnoreCase(value[i])) {
				toRet |= 8;
			} else if ("M10F".equalsIgnoreCase(value[i])) {
				toRet |= 0x10;
			} else if ("M11".equalsIgnoreCase(value[i])) {
				toRet |= 0x20;
			} else if ("M11F".equalsIgnoreCase(value[i])) {
				toRet |= 0x40;
			} else if ("VN".equalsIgnoreCase(value[i])) {
				toRet |= 0x80;
			} else if ("VNE".equalsIgnoreCase(value[i])) {
				toRet |= 0x100;
			} else if ("ER".equalsIgnoreCase(value[i])) {
				toRet |= 0x200;
			} else if ("FE".equalsIgnoreCase(value[i])) {
				toRet |= 0x400;
			} else if ("LC".equalsIgnoreCase(value[i])) {
				toRet |= 0x800;
			} else if ("RB".equalsIgnoreCase(value[i])) {
				toRet |= 0x1000;
			} else if ("RZ".equalsIgnoreCase(value[i])) {
				toRet |= 0x2000;
			} else if ("RL".equalsIgnoreCase(value[i])) {
				toRet |= 0x4000;
			} else if ("RLTB".equalsIgnoreCase(value[i])) {
				toRet |= 0x8000;
			}
		}
		return toRet;
	}
	
	/**
	 * Same as the two-argument form, reading from index 0.
	 */
	static int convertDisplayAttributes(String[] value) {
		return convertDisplayAttributes(value, 0);
	}
	
	/**
	 * Builds an attribute bit mask the same way convertCheckParams does: each recognised keyword
	 * ORs its bits in, case is ignored, and unknown strings or a null array add nothing. Example:
	 * {"HI", "UL"} gives 2 | 4 = 6.
	 */
	static int convertDisplayAttributes(String[] value, int startOffset) {
		int toRet = 0;
		if (value == null) return toRet;
		for (int i=startOffset; i<value.length; i++) {
			if ("BL".equalsIgnoreCase(value[i])) {
				toRet |= 8;
			} else if ("CS".equalsIgnoreCase(value[i])) {
				toRet |= 0x10;
			} else if ("HI".equalsIgnoreCase(value[i])) {
				toRet |= 2;
			} else if ("ND".equalsIgnoreCase(value[i])) {
				// ND sets three low bits at once, so it covers RI, HI and UL: {"ND", "HI"} gives
				// 7, the same as {"ND"} alone.
				toRet |= 7;
			} else if ("PC".equalsIgnoreCase(value[i])) {
				toRet |= 0x800;
			} else if ("RI".equalsIgnoreCase(value[i])) {
				toRet |= 1;
			} else if ("UL".equalsIgnoreCase(value[i])) {
				toRet |= 4;
			} else if ("MDT".equalsIgnoreCase(value[i])) {
				toRet |= 0x100;
			} else if ("OID".equalsIgnoreCase(value[i])) {
				toRet |= 0x200;
			} else if ("PR".equalsIgnoreCase(value[i])) {
				toRet |= 0x80;
			} else if ("SP".equalsIgnoreCase(value[i])) {
				toRet |= 0x400;
			}
		}
		return toRet;
	}
	
	/**
	 * Same as the two-argument form, reading from index 0.
	 */
	static int convertColorParams(String[] value) {
		return convertColorParams(value, 0);
	}
	
	/**
	 * Maps colour keywords to codes and ORs them together; initialize passes a single keyword, so
	 * the result is that one code, e.g. {"YLW"} gives 0x12. Unknown keywords, a null array and GRN
	 * all yield 0.
	 */
	static int convertColorParams(String[] value, int startOffset) {
		int toRet = 0;
		if (value == null) return toRet;
		for (int i=startOffset; i<value.length; i++) {
			if ("BLU".equalsIgnoreCase(value[i])) {
				toRet |= 0x1a; //blue
			} else if ("GRN".equalsIgnoreCase(value[i])) {
				toRet |= 0; //green
			} else if ("PNK".equalsIgnoreCase(value[i])) {
				toRet |= 0x18; //magenta
			} else if ("RED".equalsIgnoreCase(value[i])) {
				toRet |= 8; //red
			} else if ("TRQ".equalsIgnoreCase(value[i])) {
				toRet |= 0x10; //turquoise
			} else if ("YLW".equalsIgnoreCase(value[i])) {
				toRet |= 0x12; //yellow
			} else if ("WHT".equalsIgnoreCase(value[i])) {
				toRet |= 2; //white
			}
		}
		return toRet;
	}

	/**
	 * Records one keyword, given by opCode with its parameter strings, under its name as a
	 * ConditionedProperty carrying conditions, and returns true; returns false when the opcode or
	 * parameter count is not handled for this object's kind. value must hold paramCount entries,
	 * since value.get reads by index and the toArray copies fill arrays sized to paramCount.
	 * Stages run in order, record and field keywords, then help or record keywords, then key or
	 * field keywords, then keywords for every level, and the first one that records something
	 * returns.
	 */
	protected boolean initialize(int opCode, int[] conditions, int paramCount, List<String> value) {
		// Objects other than DisplayFileObject accept these flag keywords; a mismatched parameter
		// count breaks out and lets the later stages try the same opcode.
		if (!(this instanceof DisplayFileObject)) {
			//Properties of records and fields:
			switch (opCode) {
				case 157:
					//OVRATR
					if (paramCount == 0) {
						addConditionedProperty("OVRATR", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
					break;
				case 158:
					//OVRDTA
					if (paramCount == 0) {
						addConditionedProperty("OVRDTA", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
					break;
				case 168:
					//PUTRETAIN
					if (paramCount == 0) {
						addConditionedProperty("PUTRETAIN", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
					break;
				default:
					break;
			}
		}
		// Objects other than DisplayRecordObject try the help keywords below; a
		// DisplayRecordObject goes to the record switch in the else branch instead.
		if (!(this instanceof DisplayRecordObject)) {
			//Properties of files and fields. A case falls through when its parameter count does not match.
			switch (opCode) {
				case 117:
					//HLPDOC
					if (paramCount == 3) {
						addConditionedProperty("HLPDOC", new ConditionedProperty(conditions, value.get(0), value.get(1), value.get(2)));
						return true;
					}
				// Opcodes 121 and 122 both record under the single name HLPRCD; with one parameter
				// the second value is null.
				case 121:
				case 122:
					//HLPRCD
					if (paramCount == 1) {
						addConditionedProperty("HLPRCD", new ConditionedProperty(conditions, value.get(0), null));
						return true;
					}
					if (paramCount == 2) {
						addConditionedProperty("HLPRCD", new ConditionedProperty(conditions, value.get(0), value.get(1)));
						return true;
					}
					break;
				default:
					break;
			}
			
		} else {
			//Record properties. A case falls through when its parameter count does not match.
			switch (opCode) {
				// A record keyword is recorded once its expected parameter count matches; a count
				// that no case accepts ends at the break after PUTRETAIN, and the later stages are
				// then tried.
				case 0:
					//ALARM
					if (paramCount == 0) {
						addConditionedProperty("ALARM", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 11:
					//BLINK
					if (paramCount == 0) {
						addConditionedProperty("BLINK", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 80:
					//CSRLOC
					if (paramCount == 2) {
						// CSRLOC keeps its two parameters as raw strings, row first and column
						// second; they are not parsed into numbers here.
						String row = value.get(0);
						String column = value.get(1);
						addConditionedProperty("CSRLOC", new ConditionedProperty(conditions, row, column));
						return true;
					}
				case 89:
					//DSPMOD
					if (paramCount == 1) {
						addConditionedProperty("DSPMOD", new ConditionedProperty(conditions, value.get(0)));
						return true;
					}
				case 97:
					//ERASE
					if (paramCount > 0) {
						// ERASE keeps every parameter, in order, as one string array.
						String[] values = new String[paramCount];
						value.toArray(values);
						addConditionedProperty("ERASE", new ConditionedProperty(conditions, values));
						return true;
					}
				case 98:
					//ERASEINP
					if (paramCount == 0) {
						addConditionedProperty("ERASEINP", new ConditionedProperty(conditions, null));
						return true;
					}
					if (paramCount == 1) {
						addConditionedProperty("ERASEINP", new ConditionedProperty(conditions, value.get(0)));
						return true;
					}				
				case 105:
					//FRCDTA
					if (paramCount == 0) {
						addConditionedProperty("FRCDTA", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 115:
					//HLPCLR
					if (paramCount == 0) {
						addConditionedProperty("HLPCLR", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 133:
					//INZINP
					if (paramCount == 0) {
						addConditionedProperty("INZINP", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 136:
					//LOCK
					if (paramCount == 0) {
						addConditionedProperty("LOCK", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 138:
					//LOGOUT
					if (paramCount == 0) {
						addConditionedProperty("LOGOUT", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 141:
					//MDTOFF
					if (paramCount == 0) {
						// MDTOFF without parameters records the default "*UNPR", so lookups see
						// the same value as an explicit MDTOFF(*UNPR).
						addConditionedProperty("MDTOFF", new ConditionedProperty(conditions, "*UNPR"));
						return true;
					}
					if (paramCount == 1) {
						addConditionedProperty("MDTOFF", new ConditionedProperty(conditions, value.get(0)));
						return true;
					}
				case 145:
					// MNUBARDSP
					if (paramCount == 0) {
						// Without parameters all three slots are null; with two, the third slot is
						// null.
						addConditionedProperty("MNUBARDSP", new ConditionedProperty(conditions, null, null, null));
						return true;
					} else if (paramCount == 1) {
						// A single parameter is taken as the third one.
						addConditionedProperty("MNUBARDSP", new ConditionedProperty(conditions, null, null, value.get(0)));
						return true;
					} else if (paramCount == 2) {
						addConditionedProperty("MNUBARDSP", new ConditionedProperty(conditions, value.get(0), value.get(1), null));
						return true;
					} else if (paramCount == 3) {
						addConditionedProperty("MNUBARDSP", new ConditionedProperty(conditions, value.get(0), value.get(1), value.get(2)));
						return true;
					}
				case 156:
					//OVERLAY
					if (paramCount == 0) {
						addConditionedProperty("OVERLAY", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 163:
					//PROTECT
					if (paramCount == 0) {
						addConditionedProperty("PROTECT", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 167:
					//PUTOVR
					if (paramCount == 0) {
						addConditionedProperty("PUTOVR", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 174:
					//RETLCKSTS
					if (paramCount == 0) {
						addConditionedProperty("RETLCKSTS", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 175:
					//RMVWDW
					if (paramCount == 0) {
						addConditionedProperty("RMVWDW", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 184:
					//SFLCLR
					if (paramCount == 0) {
						addConditionedProperty("SFLCLR", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 188:
					//SFLDLT
					if (paramCount == 0) {
						addConditionedProperty("SFLDLT", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 189:
					//SFLDROP
					if (paramCount == 1) {
						// -1 stays when the parameter does not parse, including one of two
						// characters or fewer; the entry is recorded either way. Example: "CF03"
						// becomes 3.
						int lines = -1;
						try {
							lines = Integer.parseInt(value.get(0).substring(2)); //Drop the two letter key prefix
						} catch (Exception e) {}
						addConditionedProperty("SFLDROP", new ConditionedProperty(conditions, Integer.valueOf(lines)));
						return true;
					}
				case 190:
					//SFLDSP
					if (paramCount == 0) {
						addConditionedProperty("SFLDSP", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 191:
					//SFLDSPCTL
					if (paramCount == 0) {
						addConditionedProperty("SFLDSPCTL", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 192:
					//SFLEND
					if (paramCount == 0) {
						// SFLEND without parameters stores "*PLUS" as the first value, as if it
						// had been written out; the second value stays null.
						addConditionedProperty("SFLEND", new ConditionedProperty(conditions, "*PLUS", null));
						return true;						
					}
					if (paramCount == 1) {
						addConditionedProperty("SFLEND", new ConditionedProperty(conditions, value.get(0), null));
						return true;
					}				
					if (paramCount == 2) {
						addConditionedProperty("SFLEND", new ConditionedProperty(conditions, value.get(0), value.get(1)));
						return true;
					}					
				case 194:
					//SFLFOLD
					if (paramCount == 1) {
						int lines = -1;
						try {
							lines = Integer.parseInt(value.get(0).substring(2)); //Drop the two letter key prefix
						} catch (Exception e) {}
						addConditionedProperty("SFLFOLD", new ConditionedProperty(conditions, Integer.valueOf(lines)));
						return true;
					}
				case 195:
					//SFLINZ
					if (paramCount == 0) {
						addConditionedProperty("SFLINZ", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 199:
					//SFLMSG
					if (paramCount == 1) {
						// One parameter is the message text; -1 in the indicator slot means no
						// indicator was given.
						addConditionedProperty("SFLMSG", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0)));
						return true;
					} else if (paramCount == 2) {
						// The second parameter is the indicator; 1 to 99 is also noted as a
						// response indicator, while a value that does not parse stays -1 and is
						// stored as such.
						int indicator = -1;
						try {
							indicator = Integer.parseInt(value.get(1));
						} catch (Exception e) {}
						if ((indicator > 0) && (indicator < 100)) {
							addResponseIndicator(indicator);
						}
						addConditionedProperty("SFLMSG", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(0)));
						return true;
					}					
				case 200:
					//SFLMSGID
					if (paramCount == 2) {
						addConditionedProperty("SFLMSGID", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0), value.get(1), null));
						return true;
					} else if (paramCount == 3) {
						// With three parameters the third is either an indicator number or, when
						// it begins with '&', a reference kept as a string with the indicator left
						// at -1.
						String id = value.get(2);
						boolean isNumber = true;
						if ((id != null) && (id.length() > 0)) {
							if (id.charAt(0) == '&') {
								//Likely &1 so another variable will hold the value and this is not a literal value (1-99)
								isNumber = false;
							}
						}
						if (!isNumber) {
							addConditionedProperty("SFLMSGID", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0), value.get(1), id));
						} else {
							int indicator = -1;
							try {
								indicator = Integer.parseInt(id);
							} catch (Exception e) {}
							if ((indicator > 0) && (indicator < 100)) {
								addResponseIndicator(indicator);
							}
							addConditionedProperty("SFLMSGID", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(0), value.get(1), null));
						}
						return true;
					} else if (paramCount == 4) {
						// With four parameters the third is always parsed as the indicator and the
						// fourth is kept as the extra string.
						int indicator = -1;
						try {
							indicator = Integer.parseInt(value.get(2));
						} catch (Exception e) {}
						if ((indicator > 0) && (indicator < 100)) {
							addResponseIndicator(indicator);
						}
						addConditionedProperty("SFLMSGID", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(0), value.get(1), value.get(3)));
						return true;
					}					
				case 203:
					//SFLNXTCHG
					if (paramCount == 0) {
						addConditionedProperty("SFLNXTCHG", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 224:
					//USRRSTDSP
					if (paramCount == 0) {
						addConditionedProperty("USRRSTDSP", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 229:
					//WDWTITLE
					if ((paramCount >= 0) && (paramCount < 6)) {
						String[] values = null;
						if (paramCount > 0) {
							values = new String[paramCount];
							value.toArray(values);
						}
						addConditionedProperty("WDWTITLE", new ConditionedProperty(conditions, values));
						return true;
					}
				case 157:
					//OVRATR
					if (paramCount == 0) {
						addConditionedProperty("OVRATR", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 158:
					//OVRDTA
					if (paramCount == 0) {
						addConditionedProperty("OVRDTA", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
				case 168:
					//PUTRETAIN
					if (paramCount == 0) {
						addConditionedProperty("PUTRETAIN", new ConditionedProperty(conditions, Boolean.TRUE));
						return true;
					}
					break;
				default:
					break;
			}
		}

		// Objects other than DisplayFieldObject take the key, help and window keywords; a
		// DisplayFieldObject goes to the field switch instead.
		if (!(this instanceof DisplayFieldObject)) {
			//Properties of files and records. A case falls through when its parameter count does not match.
			switch (opCode) {
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				//CA01 - CA24
				if (paramCount == 0) {
					// The name is built from the offset into the 13 to 36 range without zero
					// padding: opcode 13 gives "CA1", opcode 36 gives "CA24". Without parameters
					// the indicator is -1.
					addConditionedProperty("CA" + (opCode - 13 + 1), new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					// One parameter is the indicator; a value that does not parse is stored as -1,
					// and no response indicator is noted for these keys.
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("CA" + (opCode - 13 + 1), new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					// With two parameters the second is kept as the text value beside the
					// indicator.
					addConditionedProperty("CA" + (opCode - 13 + 1), new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
				//CF01 - CF24
				if (paramCount == 0) {
					// Same scheme as CA: opcode 49 gives 49 - 38 + 1, so "CF12".
					addConditionedProperty("CF" + (opCode - 38 + 1), new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("CF" + (opCode - 38 + 1), new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("CF" + (opCode - 38 + 1), new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}
			case 73:
				//CLEAR
				if (paramCount == 0) {
					addConditionedProperty("CLEAR", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("CLEAR", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("CLEAR", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				} 
			case 79:
				//CSRINPONLY
				if (paramCount == 0) {
					addConditionedProperty("CSRINPONLY", new ConditionedProperty(conditions, Boolean.TRUE));
					return true;
				}
			case 112:
				//HELP
				if (paramCount == 0) {
					addConditionedProperty("HELP", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("HELP", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("HELP", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}
			case 123:
				//HLPRTN
				if (paramCount == 0) {
					addConditionedProperty("HLPRTN", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("HLPRTN", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("HLPRTN", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}
			case 128:
				//HOME
				if (paramCount == 0) {
					addConditionedProperty("HOME", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("HOME", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("HOME", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}
			case 132:
				//INVITE
				if (paramCount == 0) {
					addConditionedProperty("INVITE", new ConditionedProperty(conditions, Boolean.TRUE));
					return true;
				}
			case 147:
				//MNUBARSW
				if (paramCount == 0) {
					// MNUBARSW without parameters uses 10; with one parameter the two leading
					// characters are dropped before parsing, and a failed parse keeps 10 rather
					// than -1. Example: "CA05" gives 5.
					addConditionedProperty("MNUBARSW", new ConditionedProperty(conditions, Integer.valueOf(10)));
					return true;
				} else if (paramCount == 1) {
					int indicatorToRet = 10;
					try {
						indicatorToRet = Integer.parseInt(value.get(0).substring(2)); //Drop the two letter key prefix
					} catch (Exception e) {}
					addConditionedProperty("MNUBARSW", new ConditionedProperty(conditions, Integer.valueOf(indicatorToRet)));
					return true;
				}
			case 148:
				//MNUCNL
				if (paramCount == 0) {
					// MNUCNL stores two numbers: the key number, 12 unless a parameter such as
					// "CF03" gives 3, and an indicator that is -1 unless a second parameter
					// parses.
					addConditionedProperty("MNUCNL", new ConditionedProperty(conditions, Integer.valueOf(12), Integer.valueOf(-1)));
					return true;
				} else if (paramCount == 1) {
					int indicatorOn = 12;
					try {
						indicatorOn = Integer.parseInt(value.get(0).substring(2)); //Drop the two letter key prefix
					} catch (Exception e) {}
					addConditionedProperty("MNUCNL", new ConditionedProperty(conditions, Integer.valueOf(indicatorOn), Integer.valueOf(-1)));
					return true;
				} else if (paramCount == 2) {
					int indicatorOn = 12;
					try {
						indicatorOn = Integer.parseInt(value.get(0).substring(2)); //Drop the two letter key prefix
					} catch (Exception e) {}
					int indicatorOff = -1;
					try {
						// Unlike the first parameter, the second is parsed whole, with no prefix
						// removed.
						indicatorOff = Integer.parseInt(value.get(1)); 
					} catch (Exception e) {}
					addConditionedProperty("MNUCNL", new ConditionedProperty(conditions, Integer.valueOf(indicatorOn), Integer.valueOf(indicatorOff)));
					return true;
				}
			case 150:
				//MSGALARM
				if (paramCount == 0) {
					addConditionedProperty("MSGALARM", new ConditionedProperty(conditions, Boolean.TRUE));
					return true;
				}
			case 159:
				//PAGEDOWN
				if (paramCount == 0) {
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}				
			case 160:
				//PAGEUP
				if (paramCount == 0) {
					addConditionedProperty("PAGEUP", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}				
			case 162:
				//PRINT
				if (paramCount == 0) {
					// PRINT keeps an indicator plus two optional strings; without parameters both
					// strings are null.
					addConditionedProperty("PRINT", new ConditionedProperty(conditions, Integer.valueOf(-1), null, null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					// A single parameter counts as an indicator only if it parses to a positive
					// number; otherwise the raw text goes into the first string slot. Example:
					// "35" stores indicator 35, while a name stores indicator -1 and the name.
					if (indicator <= 0) {
						addConditionedProperty("PRINT", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0), null));
					} else {
						addConditionedProperty("PRINT", new ConditionedProperty(conditions, Integer.valueOf(indicator), null, null));
					}
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					// With two parameters the first is the indicator and the second goes into the
					// second string slot, leaving the first null.
					addConditionedProperty("PRINT", new ConditionedProperty(conditions, Integer.valueOf(indicator), null, value.get(1)));
					return true;
				}
			// Opcode 176 records under the name PAGEUP and 177 under PAGEDOWN, the same names used
			// by 160 and 159, so their entries share those lists.
			case 176:
				//PAGEUP
				if (paramCount == 0) {
					addConditionedProperty("PAGEUP", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}				
			case 177:
				//PAGEDOWN
				if (paramCount == 0) {
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}				
			case 228:
				//WDWBORDER
				if ((paramCount > 0) && (paramCount < 4)) {
					String[] values = new String[paramCount];
					value.toArray(values);
					addConditionedProperty("WDWBORDER", new ConditionedProperty(conditions, values));
					return true;
				}
				break;
			default:
				break;
			}
		} else {
			//Field properties. A case falls through when its parameter count does not match.
			switch (opCode) {
			case 64:
				//CHCAVAIL
				if ((paramCount > 0) && (paramCount < 3)) {
					String[] values = new String[paramCount];
					value.toArray(values);
					addConditionedProperty("CHCAVAIL", new ConditionedProperty(conditions, values));
					return true;
				}
			case 66:
				//CHCSLT
				if ((paramCount > 0) && (paramCount < 3)) {
					String[] values = new String[paramCount];
					value.toArray(values);
					addConditionedProperty("CHCSLT", new ConditionedProperty(conditions, values));
					return true;
				}
			case 67:
				//CHCUNAVAIL
				if ((paramCount > 0) && (paramCount < 3)) {
					String[] values = new String[paramCount];
					value.toArray(values);
					addConditionedProperty("CHCUNAVAIL", new ConditionedProperty(conditions, values));
					return true;
				}
			case 71:
				//CHOICE
				if (paramCount == 2) {
					// CHOICE parses the first parameter as the choice number, -1 when it does not
					// parse; with two parameters the flag is FALSE.
					int id = -1;
					try {
						id = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("CHOICE", new ConditionedProperty(conditions, Integer.valueOf(id), value.get(1), Boolean.FALSE));
					return true;
				} else if (paramCount == 3) {
					int id = -1;
					try {
						id = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					String spaceOption = value.get(2);
					boolean space = false;
					// Only the text *SPACEB, in any case, sets the flag; the third value itself is
					// not stored.
					if ("*SPACEB".equalsIgnoreCase(spaceOption)) {
						space = true;
					}
					addConditionedProperty("CHOICE", new ConditionedProperty(conditions, Integer.valueOf(id), value.get(1), Boolean.valueOf(space)));
					return true;
				}
			case 77:
				//Color
				if (paramCount == 1) {
					// The colour keyword is wrapped in a one-element array; an unrecognised colour
					// stores 0.
					int intToWrite = convertColorParams(new String[] {value.get(0)});
					addConditionedProperty("COLOR", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
					return true;
				}
			case 85:
				//DFTVAL
				if (paramCount == 1) {
					addConditionedProperty("DFTVAL", new ConditionedProperty(conditions, value.get(0)));
					return true;
				}
			case 88:
				//DSPATR
				if (paramCount > 0) {
					String[] values = new String[paramCount];
					value.toArray(values);
					//Check for indicator:
					if ((values != null) && (values.length > 0)) {
						String val = values[0];
						if ((val.length() > 0) && (val.charAt(0) == '&')) {
							addConditionedProperty("DSPATR", new ConditionedProperty(conditions, val));
						} else {
							int attr = convertDisplayAttributes(values);
							addConditionedProperty("DSPATR", new ConditionedProperty(conditions, Integer.valueOf(attr)));
						}
					} else {
						int attr = convertDisplayAttributes(values);
						addConditionedProperty("DSPATR", new ConditionedProperty(conditions, Integer.valueOf(attr)));
					}					
					return true;
				}
			case 92:
				//DUP
				if (paramCount == 0) {
					addConditionedProperty("DUP", new ConditionedProperty(conditions, Integer.valueOf(-1), null));
					return true;
				} else if (paramCount == 1) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					// A DUP indicator from 1 to 99 is also noted as a response indicator; the
					// entry is stored even when parsing fails and the indicator is -1.
					if ((indicator > 0) && (indicator < 100)) {
						addResponseIndicator(indicator);
					}
					addConditionedProperty("DUP", new ConditionedProperty(conditions, Integer.valueOf(indicator), null));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					if ((indicator > 0) && (indicator < 100)) {
						addResponseIndicator(indicator);
					}
					addConditionedProperty("DUP", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(1)));
					return true;
				}
			case 99:
				//ERRMSG
				if (paramCount == 1) {
					addConditionedProperty("ERRMSG", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0)));
					return true;
				} else if (paramCount == 2) {
					int indicator = -1;
					try {
						// For ERRMSG the indicator is the second parameter and the message text
						// the first.
						indicator = Integer.parseInt(value.get(1));
					} catch (Exception e) {}
					if ((indicator > 0) && (indicator < 100)) {
						addResponseIndicator(indicator);
					}
					addConditionedProperty("ERRMSG", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(0)));
					return true;
				} 
			case 100:
				//ERRMSGID
				if (paramCount == 2) {
					addConditionedProperty("ERRMSGID", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0), value.get(1), null));
					return true;
				} else if (paramCount == 3) {
					// Same handling as SFLMSGID with three parameters: a leading '&' keeps the
					// third value as a string, anything else is parsed as an indicator.
					String id = value.get(2);
					boolean isNumber = true;
					if ((id != null) && (id.length() > 0)) {
						if (id.charAt(0) == '&') {
							//Likely &1 so another variable will hold the value and this is not a literal value (1-99)
							isNumber = false;
						}
					}
					if (!isNumber) {
						addConditionedProperty("ERRMSGID", new ConditionedProperty(conditions, Integer.valueOf(-1), value.get(0), value.get(1), id));
					} else {
						int indicator = -1;
						try {
							indicator = Integer.parseInt(id);
						} catch (Exception e) {}
						if ((indicator > 0) && (indicator < 100)) {
							addResponseIndicator(indicator);
						}
						addConditionedProperty("ERRMSGID", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(0), value.get(1), null));
					}
					return true;
				} else if (paramCount == 4) {
					int indicator = -1;
					try {
						indicator = Integer.parseInt(value.get(2));
					} catch (Exception e) {}
					if ((indicator > 0) && (indicator < 100)) {
						addResponseIndicator(indicator);
					}
					addConditionedProperty("ERRMSGID", new ConditionedProperty(conditions, Integer.valueOf(indicator), value.get(0), value.get(1), value.get(3)));
					return true;
				}
			case 144:
				//MNUBARCHC
				if (paramCount == 3) {
					// MNUBARCHC parses the first parameter as the selection number, -1 on failure,
					// and keeps the next two as strings; a fourth, if present, fills the last
					// slot.
					int selectionId = -1;
					try {
						selectionId = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("MNUBARCHC", new ConditionedProperty(conditions, Integer.valueOf(selectionId), value.get(1), value.get(2), null));
					return true;
				} else if (paramCount == 4) {
					int selectionId = -1;
					try {
						selectionId = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("MNUBARCHC", new ConditionedProperty(conditions, Integer.valueOf(selectionId), value.get(1), value.get(2), value.get(3)));
					return true;
				}
			case 146:
				//MNUBARSEP
				if (paramCount > 0) {
					String[] values = new String[paramCount];
					value.toArray(values);
					addConditionedProperty("MNUBARSEP", new ConditionedProperty(conditions, values));
					return true;
				}
			case 151:
				//MSGCON
				if (paramCount == 3) {
					int selectionId = -1;
					try {
						selectionId = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					addConditionedProperty("MSGCON", new ConditionedProperty(conditions, Integer.valueOf(selectionId), value.get(1), value.get(2)));
					return true;
				}
			case 152:
				//MSGID
				if (paramCount == 1) {
					addConditionedProperty("MSGID", new ConditionedProperty(conditions, null, null, null));
					return true;				
				} else if (paramCount == 2) {
					// With two parameters the first slot is null and the two values fill the
					// second and third slots.
					addConditionedProperty("MSGID", new ConditionedProperty(conditions, null, value.get(0), value.get(1)));
					return true;
				} else if (paramCount == 3) {
					addConditionedProperty("MSGID", new ConditionedProperty(conditions, value.get(0), value.get(1), value.get(2)));
					return true;
				}
			case 164:
				//PSHBTNCHC
				//Examples:
				//A                                      PSHBTNCHC(1 'Preferences         ')
				//A                                      PSHBTNCHC(2 'History             ')
				//A                                      PSHBTNCHC(3 'Options')
				//A                                      PSHBTNCHC(4 '  1=Accounts         ' &POP4)
				//A                                      PSHBTNCHC(1 &POP1 (*SPACEB))
				if (paramCount == 2) {
					int id = -1;
					try {
						id = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					// PSHBTNCHC stores choice number, text, an optional third string and a space
					// flag; with two parameters the third string is null and the flag FALSE.
					addConditionedProperty("PSHBTNCHC", new ConditionedProperty(conditions, Integer.valueOf(id), value.get(1), null, Boolean.FALSE));
					return true;
				} else if (paramCount == 3) {
					int id = -1;
					try {
						id = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					String spaceOption = value.get(2);
					// A third value of *SPACEB, in any case, becomes the flag; any other third
					// value, such as an &-reference, is kept as the third string with the flag
					// FALSE.
					if ("*SPACEB".equalsIgnoreCase(spaceOption)) {
						addConditionedProperty("PSHBTNCHC", new ConditionedProperty(conditions, Integer.valueOf(id), value.get(1), null, Boolean.TRUE));
					} else {
						addConditionedProperty("PSHBTNCHC", new ConditionedProperty(conditions, Integer.valueOf(id), value.get(1), spaceOption, Boolean.FALSE));
					}
					return true;
				} else if (paramCount == 4) {
					int id = -1;
					try {
						id = Integer.parseInt(value.get(0));
					} catch (Exception e) {}
					// With four parameters the third value is kept and the flag is TRUE; the
					// fourth value is not inspected.
					addConditionedProperty("PSHBTNCHC", new ConditionedProperty(conditions, Integer.valueOf(id), value.get(1), value.get(2), Boolean.TRUE));
					return true;
				}
			case 114:
				//HLPBDY
				if (paramCount == 0) {
					addConditionedProperty("HLPBDY", new ConditionedProperty(conditions, Boolean.TRUE));
					return true;
				}
			case 118:
				//HLPEXCLD
				if (paramCount == 0) {
					addConditionedProperty("HLPEXCLD", new ConditionedProperty(conditions, Boolean.TRUE));
					return true;
				}
				break;
			default:
				break;
			}
		}

		//Properties of all levels. A case falls through when it does not apply.
		switch (opCode) {
		// CHECK takes RA, RAB or RAZ, each stored as a converted check mask; a single value that
		// is none of these, or a second value other than RAB or RAZ, continues into case 68 below
		// and is converted there.
		case 9:
			//CHECK
			if (paramCount == 1) {
				String checkMode = value.get(0);
				if ("RA".equalsIgnoreCase(checkMode)) {
					// RA alone maps to the ER bit, 0x200; RAB and RAZ map to RB (0x1000) and RZ
					// (0x2000).
					int intToWrite = convertCheckParams(new String[] {"ER"});
					addConditionedProperty("CHECK", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
					return true;
				} else if ("RAB".equalsIgnoreCase(checkMode)) {
					int intToWrite = convertCheckParams(new String[] {"RB"});
					addConditionedProperty("CHECK", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
					return true;
				} else if ("RAZ".equalsIgnoreCase(checkMode)) {
					int intToWrite = convertCheckParams(new String[] {"RZ"});
					addConditionedProperty("CHECK", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
					return true;
				}
			} else if (paramCount == 2) {
				//Always requires RA first, and only allows RAB or RAZ as secondary option
				if (!"RA".equalsIgnoreCase(value.get(0))) {
					// Returning here skips every later case, so nothing is recorded for this call.
					return false; 
				}
				String checkMode = value.get(1);
				if ("RAB".equalsIgnoreCase(checkMode)) {
					// RA followed by RAB sets both bits, 0x200 | 0x1000 = 0x1200; RA with RAZ
					// gives 0x2200.
					int intToWrite = convertCheckParams(new String[] {"ER","RB"});
					addConditionedProperty("CHECK", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
					return true;
				} else if ("RAZ".equalsIgnoreCase(checkMode)) {
					int intToWrite = convertCheckParams(new String[] {"ER","RZ"});
					addConditionedProperty("CHECK", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
					return true;
				}
			}
		// All parameters go through convertCheckParams and are stored under the same CHECK name as
		// opcode 9, so lookups of CHECK see both kinds of entry.
		case 68: 
			//Parameters are converted as CHECK parameters
			if (paramCount > 0) {
				String[] values = new String[paramCount];
				value.toArray(values);
				int intToWrite = convertCheckParams(values);
				addConditionedProperty("CHECK", new ConditionedProperty(conditions, Integer.valueOf(intToWrite)));
				return true;
			}
		case 96:
			//ENTFLDATR
			Object o = null;
			// ENTFLDATR takes zero to three parameters; with zero an empty array is stored, not
			// null.
			if ((paramCount >= 0) && (paramCount < 4)) {
				String[] values = new String[paramCount];
				if (paramCount > 0) {
					value.toArray(values);
				}
				addConditionedProperty("ENTFLDATR", new ConditionedProperty(conditions, values));
				return true;
			}
		case 139:
			//Stored as CHECK(LC), without conditions
			if (paramCount == 0) {
				int intToWrite = convertCheckParams(new String[] {"LC"});
				// The stored mask is 0x800, the LC bit from convertCheckParams, under the same
				// CHECK name as opcodes 9 and 68.
				addConditionedProperty("CHECK", new ConditionedProperty(null, Integer.valueOf(intToWrite)));
				return true;
			}
			// A 139 with parameters leaves the switch and reaches the false return below.
			break;
		default:
			return false;
		}
		
		//Other values cannot be handled at this time:
		return false;
		
	}
		
	/**
	 * Returns the map itself, not a copy: changes made through it change this object's state, and
	 * getConditionedProperties reads other objects through this method.
	 */
	protected HashMap<String, List<ConditionedProperty>> getProperties() {
		return conditionedProperties;
	}
	
	/**
	 * Null until a response indicator has been added.
	 */
	protected List<Integer> getResponseIndicators() {
		return responseIndicators;
	}
	
	/**
	 * Returns the stored list, null until addOptionIndicator or addOptionIndicators runs; distinct
	 * from the static overload that decodes an array.
	 */
	protected List<Integer> getOptionIndicators() {
		return optionIndicators;
	}
	
	/**
	 * Adds indicatorId once, creating the list on first use; contains compares Integer values, so
	 * a repeated number is ignored.
	 */
	protected void addResponseIndicator(int indicatorId) {
		if (responseIndicators == null) {
			responseIndicators = new ArrayList<Integer>();
		}
		Integer i = indicatorId;
		if (responseIndicators.contains(i)) {
			return;
		}
		responseIndicators.add(i);
	}
	
	/**
	 * Copies each entry not already present, keeping the incoming order; a null list does nothing.
	 * If an exception occurs partway, the entries copied so far stay and the rest are dropped
	 * without notice.
	 */
	protected void addResponseIndicators(List<Integer> indicators) {
		if (indicators == null) {
			return;
		}
		try {
			if (responseIndicators == null) {
				responseIndicators = new ArrayList<Integer>();
			}
			for (int i=0; i<indicators.size(); i++) {
				Integer iToAdd = indicators.get(i);
				if (!responseIndicators.contains(iToAdd)) {
					responseIndicators.add(iToAdd);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same pattern as addResponseIndicator, applied to the option list.
	 */
	protected void addOptionIndicator(int indicatorId) {
		if (optionIndicators == null) {
			optionIndicators = new ArrayList<Integer>();
		}
		Integer i = indicatorId;
		if (optionIndicators.contains(i)) {
			return;
		}
		optionIndicators.add(i);
	}

	/**
	 * Same pattern as addResponseIndicators, applied to the option list.
	 */
	protected void addOptionIndicators(List<Integer> indicators) {
		if (indicators == null) {
			return;
		}
		try {
			if (optionIndicators == null) {
				optionIndicators = new ArrayList<Integer>();
			}
			for (int i=0; i<indicators.size(); i++) {
				Integer iToAdd = indicators.get(i);
				if (!optionIndicators.contains(iToAdd)) {
					optionIndicators.add(iToAdd);
				}
			}
		} catch (Exception e) {
		}
	}
}
