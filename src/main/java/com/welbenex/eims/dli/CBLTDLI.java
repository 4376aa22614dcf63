package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.util.HexUtils;
import com.welbenex.eims.util.DFSRRC00;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CBLTDLI implements ICallableProgramGiving {
  private static Random Rand = new Random((new Date()).getTime());

	private PSB thePSB = null;
	private DBD theDBD = null;
	private PCB thePCB = null;
	private COBOLFile cobolFile = null;
	private byte[] locked = null;
	private static byte[] priorRecord = null;
	private static byte[] globalPriorRecord = null;
	private boolean  priorRecordIsSameParent  = false;
	private static boolean gnHasStarted = false;
  private static byte[] gnKeyfields = null;
	private static Pattern fieldPattern = Pattern.compile("([A-Z]+\\s*)(<=|<|>=|>|=)([^&]*)(&|\\|)*");

	private Boolean EXTENDEDSSA = null;
	private List<Integer> globalUniqueOffsetList;
	private static int segname_offset = 0;


	public Object callGiving() {
		return new Numeric(1);
	}

	public void call() {
	}

	public Object callGiving(parameterList param) {
		call(param);
		return new Numeric();
	}

	public void call(parameterList param) {
    if (param != null && param.getLength() > 0) {
      Variable fcn = param.getVariable(0);
      String fcnName = fcn.toText();
      if (fcnName.equals("TERM")) {
        String rc = "  ";
        if (thePCB != null)
          thePCB.setStatusCode(rc);
        return;
      }
    }

		if (segname_offset == 0) {
			segname_offset = 20;
			String sno = System.getProperty("segmentnameoffset");
			if (sno != null)
				segname_offset = Integer.parseInt(sno);
		}

    if (param == null || param.getLength() < 2) {
      System.err.println("CBLTDLI: Minimum number of parameters not passed to function.");
      return;
    }

    // is the DFSRRC00 (Elastic IMS DB subsystem) active
    PrintStream liststream = DFSRRC00.getListing();
    if (liststream == null) {
      System.err.println("CBLTDLI: DFSRRC00 (Elastic IMS DB subsystem) context could not be initialized.");
      System.err.println("CBLTDLI: Failure to open Elastic IMS DB or supporting files.");
      System.err.println("CBLTDLI: Check ETP Deploy Settings Elastic IMS DB configuration or ensure your");
      System.err.println("CBLTDLI: app is invoked through DFSRRC00 utility program from an EBP JCL job");

      return;
    }
    if (DFSRRC00.getInstanceMap().isEmpty()) {
      DFSRRC00.initITG();
    }

    // special variables for PCB list, UIB (if applicable)
    Memory dliuib_OF_dliuib = null;
    DataPointer uibpcbal_OF_dliuib = null;
    Variable uibrcode_OF_dliuib = null;
    Variable dliuib = null;

    Variable fcn = param.getVariable(0);
    String fcnName = fcn.toText();
    String rc = "  ";
    if (fcnName.equals("PCB ")) {
      Variable psbName = param.getVariable(1);
      String psbNameStr = psbName.toText().trim();
      Variable pcbMask = param.getVariable(2);
      if (pcbMask.length() < 36) {
        boolean okay = false;

        // extended signature - 3 args
        if (pcbMask.length() == 6 || pcbMask instanceof DataPointer)
          okay = true;

        if (!okay) {
          if (liststream != null)
            liststream.println("CBLTDLI: Third parameter must be a PCB group of size 40 bytes or more.");

          setStatusCodeInPCBMask(pcbMask, "ZZ");

          return;
        }

        // miniature uib block -- analogous to Enterprise COBOL executable
        dliuib_OF_dliuib = new UnbufferedMemory(6, "DLIUIB");

        uibpcbal_OF_dliuib = new DataPointer();
        uibrcode_OF_dliuib = new Variable();
        dliuib = new Variable();
        uibpcbal_OF_dliuib.declare(dliuib_OF_dliuib, 0, 4, "UIBPCBAL", null, null, dliuib, null, uibrcode_OF_dliuib, 0);
        uibrcode_OF_dliuib.declare(dliuib_OF_dliuib, 4, 2, "UIBRCODE", null, null, dliuib, null, null, 0);
        dliuib.declare(dliuib_OF_dliuib, 0, 6, "DLIUIB", null, null, null, uibpcbal_OF_dliuib, null, 0);

        if (pcbMask instanceof DataPointer) {
          dliuib.setAddressToPointer((DataPointer) pcbMask);
        }
        else {
          dliuib.setAddressToAddress(pcbMask);
        }
      }

      if (!DFSRRC00.isInitted(psbNameStr)) {
        if (uibrcode_OF_dliuib == null) {
          setStatusCodeInPCBMask(pcbMask, "ZZ");
        }
        else {
          uibrcode_OF_dliuib.fromText("ZZ");
        }

        return;
      }
      PSB psb = (PSB) DFSRRC00.getInstanceMap().get(psbNameStr + "_" + "PSB");

      PSB psbClone = new PSB(psb);
      thePCB = (PCB) psbClone.getListOfPcb().get(0);

      if (thePCB == null) {
        if (liststream != null) {
          liststream.println("CBLTDLI: Could not gain DFSRRC00 (IMS-DB sybsystem) context.");
          liststream.println("CBLTDLI: ETP deploy options aren't set or DB could not be opened, or,");
          liststream.println("CBLTDLI: invocation of CBLTDLI outside of DFSRRC00 utility program in EBP.");
        }

        if (uibrcode_OF_dliuib == null) {
          setStatusCodeInPCBMask(pcbMask, "ZZ");
        }
        else {
          uibrcode_OF_dliuib.fromText("ZZ");
        }
        return;
      }
      if (dliuib != null) {
        // miniature PCB list -- analogous to Enterprise COBOL executable
        // only one PCB is listed
				int numOfPCB = 1;
				int memSize = numOfPCB * 4;
				Memory pcblist_OF_pcblist = new UnbufferedMemory(memSize, "PCBLIST");

        DataPointer pcb1_OF_pcblist = new DataPointer();
        Variable pcblist = new Variable();
        pcb1_OF_pcblist.declare(pcblist_OF_pcblist, 0, 4, "PCB1", null, null, pcblist, null, null, 0);
        pcblist.declare(pcblist_OF_pcblist, 0, memSize, "PCBLIST", null, null, null, pcb1_OF_pcblist, null, 0);

        Variable psbGroup = (Variable) DFSRRC00.getInstanceMap().get(psbNameStr + "_" + "PSBGroup");
        uibpcbal_OF_dliuib.setPointerToAddress(pcblist);
        pcb1_OF_pcblist.setPointerToAddress(psbGroup);
        uibrcode_OF_dliuib.fromText(rc = PCB(psbGroup));
      }
      else {
        rc = PCB(pcbMask);
      }
      thePCB.setStatusCode(rc);
      return;
    } // end PCB

    Variable pcbMask = param.getVariable(1);
    if (pcbMask.length() < 39) {
      if (liststream != null)
        liststream.println("CBLTDLI: First parameter must be a PCB group of size 40 bytes or more.");
      setStatusCodeInPCBMask(pcbMask, "ZZ");
      return;
    }


		// instantiate PCB facade
		thePCB = new PCB(pcbMask);
		thePCB.setStatusCode("ZZ"); // set invalid until function demands a valid code

    setStatusCodeInPCBMask(pcbMask, "ZZ");

		// instantiate Segment facade
		SegmentIO segio = null;
		if (param.getLength() > 2)
			segio = new SegmentIO(param.getVariable(2));

		// instantiate SSA facade array
		SSA[] ssa = null;
		if (param.getLength() > 3) {
			ssa = new SSA[param.getLength() - 3];
			for (int i = 0; i < param.getLength() - 3; i++) {
				ssa[i] = new SSA(param.getVariable(i + 3));
			}
		}

		thePSB = DFSRRC00.getPSB(thePCB.getDbdName());
		if (thePSB == null)
			thePSB = DFSRRC00.getPSB(DFSRRC00.getPsbName()); // try the default PSB name

		theDBD = DFSRRC00.getDBD(thePCB.getDbdName());

		cobolFile = DFSRRC00.getFile(thePCB.getDbdName());
		if (thePSB == null || theDBD == null || cobolFile == null) {
			if (liststream != null) {
				liststream.println("CBLTDLI: Could not gain DFSRRC00 context.");
				if (thePSB == null)
					liststream.println("CBLTDLI: The PSB for the DBD name supplied in PCB as '"+thePCB.getDbdName()+"' could not be found.");
				if (theDBD == null)
					liststream.println("CBLTDLI: The DBD for the DBD name supplied in PCB as '"+thePCB.getDbdName()+"' could not be found.");
				if (cobolFile == null) {
					liststream.println("CBLTDLI: The COBOL File for the DBD name supplied in PCB as '"+thePCB.getDbdName()+"' could not be found.");
				} else if (!cobolFile.isOpen()) {
					liststream.println("CBLTDLI: The COBOL File for the DBD name supplied in PCB as '"+thePCB.getDbdName()+"' could not be opened.");
				}
				liststream.println("CBLTDLI: Can only invoke CBLTDLI from within EBP and ETP");
				liststream.println("CBLTDLI: while supplying an IMS DBD, PSB, PCB and Elastic IMS DBD File");
			}

			thePCB.setStatusCode("ZZ");
			setMaskFromPCB(pcbMask);
			return;
		}

		// Extended SSA support (enabled by the 'ims.extendedssa' property):
		// SSAs joined with '&' or '|' are turned into per-thread query clauses
		// and value lists, published in the instance map for the file layer.
		HashMap<String,Object> objTbl = DFSRRC00.getInstanceMap();
    String tid = String.valueOf(Thread.currentThread().getId());

		List<String> fieldQueryList = new ArrayList<String>();
		List<List<byte[]>> listOfFieldValueLists = new ArrayList<List<byte[]>>();

		List<Byte> ssaBytes = new ArrayList<Byte>();
		byte[] ssaBa = null;
		boolean extendedSSAFound = false;

		if (isEXTENDEDSSA() && ssa != null) {
			if (ssa.length > 0) {
				for (int i = 0; i < ssa.length; i++) {
					if (ssa[i] != null) {
						ssaBa = ssa[i].getVariable().getBytes();
						for (byte b : ssaBa) {
							ssaBytes.add(b);
						}
					}
				}
			}

			SSA testSSA = null;
			String testSsaSegName = null;
			String testRootSegName = null;

			String segmentName = null;

			if (ssaBytes.size() > 0) {
				if (ssaBytes.contains((byte)38) || ssaBytes.contains((byte)124)) { // contains "&" or "|"

					extendedSSAFound = true;
					for (int i=0; i < ssa.length; i++) {
						List<byte[]> fieldValueList = new ArrayList<byte[]>();
						segmentName = ssa[i].getSegName();
						String ssaStr = ssa[i].toString();
						int ssaKeySize = theDBD.getSSAKeySize();

						SEGM seg = null;
						FIELD fld = null;

						String stat = null;
						String name = null;
						String op = null;
						String andor = null;

						seg = theDBD.find(segmentName);
						if (seg != null) {
							Matcher fieldMatcher = fieldPattern.matcher(ssaStr);
							int start = 0;

							ArrayList<String> fieldList = new ArrayList<String>();

							StringBuilder sb = new StringBuilder();
							sb.append(" and");

							while (fieldMatcher.find()) {
								if ((stat = fieldMatcher.group(1)) != null) {
									name = stat;
									if ((fld = seg.find(name)) != null) {
										start = fld.getStart();
										start = start + ssaKeySize;
										sb.append(" substring(data,").append(start).append(",");
										sb.append(fld.getBytes()).append(") ");
										if ((stat = fieldMatcher.group(2)) != null) {
											op = stat;
											sb.append(op).append(" ? ");
											if ((stat = fieldMatcher.group(4)) != null) {
												andor = stat;
												if (andor.equals("&")) {
													andor = " and ";
												} else if (andor.equals("|")) {
													andor = " or ";
												}
												sb.append(andor).append(" ");
											}
										}
									}
								}
								fieldList.add(name);
							}

							Variable ssaVar = ssa[i].getVariable();
							Variable temp = ssaVar.getChild();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							if (temp != null) {
								Iterator<String> it = fieldList.iterator();
								String s = null;
								String varStr = null;
								while (it.hasNext()) {
									s = it.next();
									while ((temp = temp.getSibling()) != null) {
										if (s.equals(temp.toString())) {
											// skip the operator, then collect the value up to the next connector
											temp = temp.getSibling();
											if (temp != null) {
												temp = temp.getSibling();
												try {
													baos.write(temp.getBytes());
												} catch (IOException e) {
													e.printStackTrace();
													break;
												}
												while ((temp = temp.getSibling()) != null) {
													varStr = temp.toString();
													if ("&".equals(varStr) || "|".equals(varStr) || ")".equals(varStr) || "(".equals(varStr)) {
														break;
													}
													try {
														baos.write(temp.getBytes());
													} catch (IOException e) {
														e.printStackTrace();
														break;
													}
												}
												fieldValueList.add(baos.toByteArray());
                    	  baos.reset();
												break;
											}
										}
									}
								}
								listOfFieldValueLists.add(fieldValueList);

								// populate query
								for (byte[] ba : fieldValueList) {
									int markerPos = sb.indexOf("?");
									sb.insert(markerPos+1, "decode('" + HexUtils.printHexBinary(ba) + "','hex')");
									sb.deleteCharAt(markerPos);
								}
								sb.insert(sb.indexOf("and") + 4, "where ").delete(sb.indexOf("and"), sb.indexOf("and") + 3);
								fieldQueryList.add(sb.toString());
							}
						}
					}
					objTbl.put("LST_" + tid, fieldQueryList);
					objTbl.put("VAL_" + tid, listOfFieldValueLists);
					objTbl.put("DBD_" + tid, theDBD);
					objTbl.put("SSA_" + tid, ssa);
				} else { // no connectors, only the first SSA is inspected
					testSSA = ssa[0];
					testSsaSegName = (testSSA).getSegName();
					testRootSegName = (theDBD).getRootSeg().getName();
					Integer rootKeyLength = (theDBD).getRootSeg().getKeyBytes();
					if (testSsaSegName != null && testRootSegName != null) {
						if (!testSsaSegName.equalsIgnoreCase(testRootSegName)) {

							objTbl.put("BAK_" + tid, rootKeyLength.toString());

							// set fullchild marker "FULLCHILD_" for the gcbkform qualification
							objTbl.put("FULLCHILD_" + tid, testSSA.getFieldValue("GCBKFORM"));
						}
					}
				}
			}
		}

		globalUniqueOffsetList = new ArrayList<Integer>();

		// clear stored GN key when not continuing a GN sequence
		if (!fcnName.equals("GN  ") && !fcnName.equals("GHN ") && !fcnName.equals("GNP ") && !fcnName.equals("GHNP")
				&& !fcnName.equals("REPL") && !fcnName.equals("DLET")) {
			gnHasStarted = false;
		}

		if (fcnName.equals("GU  ")) { // note trailing blanks are important in matching string name
			rc = GU(thePCB, segio, ssa, extendedSSAFound);
		} else if (fcnName.equals("GHU ")) {
			rc = GHU(thePCB, segio, ssa, extendedSSAFound);
		} else if (fcnName.equals("GN  ")) {
			rc = GN(thePCB, segio, ssa);
		} else if (fcnName.equals("GNP ")) {
			rc = GNP(thePCB, segio, ssa);
		} else if (fcnName.equals("GHN ")) {
			rc = GHN(thePCB, segio, ssa);
		} else if (fcnName.equals("GHNP")) {
			rc = GHNP(thePCB, segio, ssa);
		} else if (fcnName.equals("ISRT")) {
			rc = ISRT(thePCB, segio, ssa);
		} else if (fcnName.equals("DLET")) {
			rc = DLET(thePCB, segio, ssa);
		} else if (fcnName.equals("REPL")) {
			rc = REPL(thePCB, segio, ssa);
		} else if (fcnName.equals("RLSE")) {
			rc = RLSE(thePCB);
		} else if (fcnName.equals("CHKP")) {
			rc = CHKP(thePCB);
		} else if (fcnName.equals("XRST")) {
			rc = XRST(thePCB);
		} else {
			if (liststream != null)
				liststream.println("CBLTDLI: Invalid function '" + fcnName + "'.");
			rc = "AD";
		}

		//clear the extendedssa worker list
		if (extendedSSAFound && objTbl != null) {
			objTbl.remove("LST_" + tid);
			objTbl.remove("VAL_" + tid);
			objTbl.remove("DBD_" + tid);
			objTbl.remove("SSA_" + tid);
		}

		thePCB.setStatusCode(rc);
		setMaskFromPCB(pcbMask);
	}

	private void setMaskFromPCB(Variable pcbMask) {
		String sc;
		if (thePCB.getStatusCode() == null)
			sc = "  ";
		else sc = thePCB.getStatusCode();

		if (sc == null) {
			sc = "  ";
		} else if (sc.length() < 2) {
			sc = sc + "  ";
		}

		int offset = pcbMask.getAddress();
		Memory base = pcbMask.getMemory();
		base.setChar(offset+10, sc.charAt(0));
		base.setChar(offset+11, sc.charAt(1));

		//name
		String dbName = thePCB.getDbdName() + "        ";
		for (int i=0; i<8; ++i)
			base.setChar(offset+i, dbName.charAt(i));

		//segment name field
		String segName = thePCB.getSegName() + "        ";
		for (int i=0; i<8; ++i) {
			base.setChar(offset+segname_offset+i, segName.charAt(i));
		}


		//segment level field
		//pcbMask uses 1-based, not 0-base, segment level
		Integer segLevel = thePCB.getSegLevel();
		String strSegLevel = "00";
		byte[] ba = new byte[] {0 , 0};
		try {
			if (segLevel != null) {
				ba[0] = (byte)((segLevel.intValue() / 10) % 10);
				ba[1] = (byte)(segLevel.intValue() % 10);
				strSegLevel = String.format("%02d", segLevel.intValue() + 1);
			}
		} catch (NumberFormatException e) {
		}

		for (int i=0; i<2; ++i)
			base.setChar(offset+8+i, strSegLevel.charAt(i));

	}

	// sc 2 char status code of "AI", "FW", "GB" etc
	public void setStatusCodeInPCBMask(Variable pcbMask, String sc) {
		if (pcbMask == null) { return; }

		if (sc == null) {
			sc = "  ";
		} else if (sc.length() < 2) {
			sc = sc + "  ";
		}

		Memory base = pcbMask.getMemory();
		int offset = pcbMask.getAddress();

		base.setChar(offset+10, sc.charAt(0));
		base.setChar(offset+11, sc.charAt(1));
	}

	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}

	private boolean setSegNameLevel(PCB pcb, byte[] rec) {

		int totKeySize = theDBD.getSSAKeySize() - (theDBD.getUniqueSSA() ? 0 : 4);
		int lookAtSegNo = -1, lookAtKeyByte, segmentLevel = -1;
		SEGM lookAtSegment = null;
		boolean rc = true;
		// detect if the segment-number is ascii or numeric (from translator)
		boolean segmentNumbersAreAscii = theDBD.getChildSegs().size() < 10 && rec[0] >= '0' && rec[0] <= '9';

		// foreach segment-number in the key identify a segment
		int previouslyLookedAt = -2;

		for (  lookAtKeyByte = 0;
			   previouslyLookedAt < lookAtSegNo &&
			   lookAtKeyByte < totKeySize;
			   lookAtKeyByte += lookAtSegment.getKeyBytes() ) {

			++segmentLevel; // root is level 0
			previouslyLookedAt = lookAtSegNo;

			// convert printable segment number to its value
			if (segmentNumbersAreAscii) {
				if (rec[lookAtKeyByte] == ' ' || rec[lookAtKeyByte] == '\u0000') {
					--segmentLevel;
					break;
				}
				lookAtSegNo = rec[lookAtKeyByte] - '0';
			}
			else {
				lookAtSegNo = rec[lookAtKeyByte];
			}

			if (lookAtSegNo == 0) {
				lookAtSegment = theDBD.getRootSeg();
			}
			else if (lookAtSegNo > theDBD.getChildSegs().size()) {
				// segment number not known to the DBD
				lookAtSegment = theDBD.getRootSeg();
				rc = false;
				break;
			}
			else {
				lookAtSegment = theDBD.getChildSegs().get(lookAtSegNo - 1);
			}
		} // end foreach segment-number

		if (priorRecord == null)
			priorRecord = globalPriorRecord;
		if (priorRecord != null) {
			int parentKeyLen = lookAtSegment.getKeyOffset();
			priorRecordIsSameParent = parentKeyLen > 0; // a root is under no parent
			for (int i=0; i<parentKeyLen; ++i) {
				if (priorRecord[i] != rec[i]) {
					priorRecordIsSameParent = false;
					break;
				}
			}
		} else {
			priorRecordIsSameParent = false;
		}

		pcb.setSegName(lookAtSegment.getName());
		pcb.setSegLevel(segmentLevel);

		return rc;
	}


	private byte[] buildUniqueness(SSA[] ssa, byte[] priorRecord) {
		byte[] uq = new byte[4];

		if (priorRecord == null || priorRecord.length == 0)
			return uq;

		if (ssa != null) {

			// FIRST and LAST insert rules override HERE
			SEGM.InsertRule overridingRule = SEGM.InsertRule.HERE;
			SEGM currentSEGM = theDBD.getRootSeg();
			Iterator<SEGM> iter = theDBD.getChildSegs().iterator();
			int ruleSegLevel = 0;
			for (SSA anSSA : ssa) {
				ruleSegLevel = currentSEGM.getSegLvl();
				switch (currentSEGM.getRules()) {
					case FIRST: {
							overridingRule = SEGM.InsertRule.FIRST;
						break;
					}
					case LAST: {
							overridingRule = SEGM.InsertRule.LAST;
						break;
					}
				}
				if (iter.hasNext())
					currentSEGM = iter.next();
				else {
					break;
				}
			}

			int nextRandom =0;
			switch (overridingRule) {
				case HERE: {
					nextRandom = Rand.nextInt();
					break;
				}
				case FIRST: {
					nextRandom = Rand.nextInt();
					break;
				}
				case LAST: {
					nextRandom = Rand.nextInt();
					break;
				}
			}
			uq[0] = (byte)((nextRandom >> 24) & 0xFF);
			uq[1] = (byte)((nextRandom >> 16) & 0xFF);
			uq[2] = (byte)((nextRandom >> 8) & 0xFF);
			uq[3] = (byte) (nextRandom & 0xFF);
		}
		return uq;
	}


	private byte[] buildKeys(SSA[] ssa, byte[] segio, String insertSegName) {
		return buildKeys(ssa, segio, insertSegName, 99);
	}

	private byte[] buildKeys(SSA[] ssa, byte[] segio, String insertSegName, int accessMode) {
		// build key -- segment number followed by the sequence fields of each segment
		byte[] key = new byte[theDBD.getSSAKeySize()];
		int keyOffset = 0;
		boolean isPrintable = theDBD.getChildSegs().size() < 62;

		for (SSA anSSA : ssa) {
			SEGM currentSEGM = theDBD.find(anSSA.getSegName());
			if (currentSEGM != null) {
				keyOffset = currentSEGM.getKeyOffset();

				key[keyOffset++] = currentSEGM.getSegmentNumber(isPrintable);

				// getFieldValue(sequencefieldname)
				for (FIELD field : currentSEGM.getFields()) {
					if (!field.isSequence()) // skip non-sequence fields
						continue;

					int len = field.getBytes();
					if (keyOffset + len > key.length) {
						len = key.length - keyOffset;
					}

					byte[] ba = anSSA.getFieldValue(field.getName());
					if (ba == null)
						continue;
					if (len > ba.length)
						len = ba.length;

					System.arraycopy(ba, 0, key, keyOffset, len);
					keyOffset += field.getBytes();

					if (keyOffset > key.length)
						break;
				}

				// uniqueness bytes appended after the sequence fields
				if (currentSEGM.hasUniquenessIndicator()) {
					globalUniqueOffsetList.add(keyOffset);
					if (priorRecord != null && accessMode != 1) {
						System.arraycopy(priorRecord, keyOffset, key, keyOffset, 4);
						keyOffset += 4;
					} else {
						for (int i = 0; i < 4; i++) {
							key[keyOffset++] = (byte)(isPrintable ? '0' : 0);
						}
					}
				}
			}
		}

		if (segio != null && insertSegName != null) {
			SEGM recordSEGM = theDBD.find(insertSegName);
			if (recordSEGM != null) {
				keyOffset = recordSEGM.getKeyOffset();
				key[keyOffset++] = recordSEGM.getSegmentNumber(isPrintable);

				for (FIELD field : recordSEGM.getFields()) {
					if (!field.isSequence()) // skip non-sequence fields
						continue;

					int len = field.getBytes();
					if (keyOffset + len > key.length) {
						len = key.length - keyOffset;
					}

					System.arraycopy(segio, field.getStart() - 1, key, keyOffset, len);
					keyOffset += field.getBytes();

					if (keyOffset > key.length)
						break;
				}
				if (recordSEGM.hasUniquenessIndicator()) {
					globalUniqueOffsetList.add(keyOffset);
					if (priorRecord != null && accessMode != 1) {
						System.arraycopy(priorRecord, keyOffset, key, keyOffset, 4);
						keyOffset += 4;
					} else {
						for (int i = 0; i < 4; i++) {
							key[keyOffset++] = (byte)(isPrintable ? '0' : 0);
						}
					}
				}
			}
		}

		return key;
	}

	private void updateKeys(SSA[] ssa, byte[] segio, String insertSegName, byte[] record) {
		int keyOffset = 0;
		boolean isPrintable = theDBD.getChildSegs().size() < 62;

		if (ssa != null) {
			for (SSA anSSA : ssa) {
				SEGM currentSEGM = theDBD.find(anSSA.getSegName());
				if (currentSEGM != null) {
					record[keyOffset++] = currentSEGM.getSegmentNumber(isPrintable);

					for (FIELD field : currentSEGM.getFields()) {
						if (!field.isSequence()) // skip non-sequence fields
							continue;

						int len = field.getBytes();
						if (keyOffset + len > record.length) {
							len = record.length - keyOffset;
						}

						byte[] ba = anSSA.getFieldValue(field.getName());
						if (ba == null)
							continue;
						if (len > ba.length)
							len = ba.length;

						System.arraycopy(ba, 0, record, keyOffset, len);
						keyOffset += field.getBytes();

						if (keyOffset > record.length)
							break;
					}

					// uniqueness bytes appended after the sequence fields
					if (currentSEGM.hasUniquenessIndicator()) {
						if (priorRecord == null) {
							for (int i = 0; i < 4; i++) {
								record[keyOffset++] = (byte)(isPrintable ? ' ' : 0);
							}
						} else {
							System.arraycopy(priorRecord, keyOffset, record, keyOffset, 4);
							keyOffset += 4;
						}
					}
				}
			}
		}

		if (segio != null && insertSegName != null) {
			SEGM recordSEGM = theDBD.find(insertSegName);

			keyOffset = recordSEGM.getKeyOffset();
			if (recordSEGM != null) {
				record[keyOffset++] = recordSEGM.getSegmentNumber(isPrintable);

				for (FIELD field : recordSEGM.getFields()) {
					if (!field.isSequence()) // skip non-sequence fields
						continue;

					int len = field.getBytes();
					if (keyOffset + len > record.length) {
						len = record.length - keyOffset;
					}

					System.arraycopy(segio, field.getStart() - 1, record, keyOffset, len);
					keyOffset += field.getBytes();

					if (keyOffset > record.length)
						break;
				}

				if (recordSEGM.hasUniquenessIndicator()) {

					if (priorRecord == null) {
						for (int i = 0; i < 4; i++) {
							record[keyOffset++] = (byte)(isPrintable ? ' ' : 0);
						}
					} else {
						System.arraycopy(priorRecord, keyOffset, record, keyOffset, 4);
						keyOffset += 4;
					}
				}
			}
		}

		return;
	}




	private String GU(PCB pcb, SegmentIO segio, SSA[] ssa) {
		return GU(pcb, segio, ssa, false);
	}

	private String GU(PCB pcb, SegmentIO segio, SSA[] ssa, boolean extendedSSAFound) {
		locked = null;	       // release any prior record held
		byte[] record = null;
		boolean hasCmdOp_D = false;

		if (ssa == null) {
			// read first record
			byte[] key = new byte[theDBD.getSSAKeySize()];
			if (cobolFile.start(1, key))
				record = cobolFile.read();
		} else if (extendedSSAFound) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] lastKeyFields = null;
			byte[] currentRecord = null;
			for (SSA curSSA : ssa) {
				if (curSSA.hasCommand(SSA.CmdOp.D)) {
					hasCmdOp_D = true;
				}
				SSA[] ssa_Array = new SSA[1];
				ssa_Array[0] = curSSA;
				byte[] keyFields = buildKeys(ssa_Array, null, null, 1);
				// carry over key bytes of the previous level
				if (lastKeyFields != null && lastKeyFields.length > 0) {
					for (int i=0; i < lastKeyFields.length; i++) {
						if (lastKeyFields[i] != 0) {
							if (keyFields[i] == 0) {
								keyFields[i] = lastKeyFields[i];
							}
						}
					}
				}
				if (cobolFile.start(1, keyFields))
					currentRecord = cobolFile.read();
				boolean allEquals = true;
				if (curSSA.getQualifications().getRelOp() != SSA.RelOp.EQ) {
					allEquals = false;
				}
				if (allEquals) {
					if (currentRecord != null && currentRecord.length >= keyFields.length) {
						for (int i = 0; i < keyFields.length; i++) {
							if (globalUniqueOffsetList.contains((int)i)) {
								i += 3;
								continue;
							}
							if (keyFields[i] != currentRecord[i] && keyFields[i] != 0) {
								if (currentRecord[i] != '2') {
									if (hasCmdOp_D) {
										record = baos.toByteArray();
										if (segio != null) {
											segio.getVariable().move(record);
										}
									}
									return "GE";
								}
							}
						}
						lastKeyFields = keyFields;
						if (curSSA.hasCommand(SSA.CmdOp.D)) {
							try {
								if (!setSegNameLevel(pcb, currentRecord)) {
									return "XX";
								}
								int sizeToWrite = currentRecord.length - theDBD.getSSAKeySize();
								SEGM seg = theDBD.find(curSSA.getSegName());
								int totalSize = seg.getBytes();
								int extraToWrite = totalSize - sizeToWrite;
								baos.write(currentRecord, theDBD.getSSAKeySize() , sizeToWrite);
								if (extraToWrite > 0) {
									baos.write(new byte[extraToWrite]);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			if (hasCmdOp_D) {
				record = baos.toByteArray();
			} else {
				record = currentRecord;
			}
		} else {
			byte []keyFields = buildKeys(ssa, null, null, 1);
			if (cobolFile.start(1, keyFields))
				record = cobolFile.read();
			if (record != null && record.length >= keyFields.length) {
				for (int i = 0; i < keyFields.length; i++) {
					if (globalUniqueOffsetList.contains((int)i)) {
						i += 3;
						continue;
					}
					if (keyFields[i] != record[i] && keyFields[i] != 0) {
						if (record[i] != '2') {
							return "GE";
						}
					}
				}
			}
		}

		if (record == null || record.length == 0) {
			return "GE";
		}

		if (!hasCmdOp_D) {
			if (!setSegNameLevel(pcb, record)) {
				return "XX";
			}

			if (segio == null) {
				return "AB";
			}
			// skip the key prefix
			segio.getVariable().move(record, theDBD.getSSAKeySize(), record.length-theDBD.getSSAKeySize());

			priorRecord = record;
			globalPriorRecord = record;
		} else {
			if (segio == null) {
				return "AB";
			} else {
				segio.getVariable().move(record);
				priorRecord = record;
				globalPriorRecord = record;
			}
		}

		return "  ";
	}

	private String GHU(PCB pcb, SegmentIO segio, SSA[] ssa, boolean extendedSSA) {
		String rc = GU(pcb, segio, ssa, extendedSSA);
		if (rc.equals("  ")) {
			locked = priorRecord; // obtain exclusive lock
		}
		return rc;
	}

	private String GN(PCB pcb, SegmentIO segio, SSA[] ssa) {
		return GN(pcb, segio, ssa, null);
	}

	private String GN(PCB pcb, SegmentIO segio, SSA[] ssa, byte[] parentKey) {
		locked = null; // release any prior record held
		byte[] record = null;

		if (ssa == null) { // no SSA, read the next record
			record = cobolFile.read();
		}
		else {
			byte[] keyFields = buildKeys(ssa, null, null);
			// fill the leading empty key bytes from the parent key
			if (parentKey != null) {
				for (int i = 0; i < parentKey.length && keyFields[i] == 0; ++i) {
					keyFields[i] = parentKey[i];
				}
			}
			// continue reading when the same key was already started
			if (gnHasStarted && Arrays.equals(keyFields, gnKeyfields)) {
				record = cobolFile.read();
			} else
				if (cobolFile.start(1, keyFields)) {
				record = cobolFile.read();
				gnHasStarted = true;
				gnKeyfields = keyFields;
			}

			if (record != null && record.length >= keyFields.length) {
				for (int i = 0; i < keyFields.length; i++) {
					if (keyFields[i] != record[i] && keyFields[i] != 0 && keyFields[i] != ' ') { // 32 == ' '
						return "GE";
					}
				}
			}
		}

		// detect IO EOF
		if ("10".equals(cobolFile.getStatus())) {
			return "GB";
		}
		if (record == null || record.length == 0) {
			return "GE";
		}

		setSegNameLevel(pcb, record);

		if (segio != null) {
			segio.getVariable().move(record, theDBD.getSSAKeySize(), record.length-theDBD.getSSAKeySize());
			priorRecord = record;
			globalPriorRecord = record;
		}
		else
			return "AB";

		return "  ";
	}

	private String GHN(PCB pcb, SegmentIO segio, SSA[] ssa) {
		String rc = GN(pcb, segio, ssa);
		if (rc.equals("  ")) {
			locked = priorRecord; // obtain exclusive lock
		}
		return rc;
	}

	private String GNP(PCB pcb, SegmentIO segio, SSA[] ssa) {
		locked = null; // release any prior record held

		byte[] save = null;
		byte[] curVarBytes = null;
		if (segio != null) {
			curVarBytes = segio.getVariable().getBytes();
			save = new byte[curVarBytes.length];
			System.arraycopy(curVarBytes, 0, save, 0, curVarBytes.length);
		}

		PCB tmpPCB = new PCB(pcb);
		byte[] savedPrior = priorRecord;
		byte[] savedGlobalPrior = globalPriorRecord;
		String rc = GN(tmpPCB, segio, ssa, priorRecord);
		if (rc.equals("  ")) {
			if (priorRecordIsSameParent)
				pcb.copy(tmpPCB);
			else {
				// not under the same parent: restore the segment I/O area
				if (segio != null)
					segio.getVariable().fromByteArray(save);
				priorRecord = savedPrior;
				globalPriorRecord = savedGlobalPrior;
				rc = "GE";
			}
		}
		else if (rc.equals("GB"))
			rc = "GE"; // the end of the database ends the parent's segments too
		return rc;
	}

	private String GHNP(PCB pcb, SegmentIO segio, SSA[] ssa) {
		String rc = GNP(pcb, segio, ssa);
		if (rc.equals("  ")) {
			locked = priorRecord; // obtain exclusive lock
		}
		return rc;
	}

	private String ISRT(PCB pcb, SegmentIO segio, SSA[] ssa) {
		byte[] data = segio.getVariable().getBytes();

		pcb.setSegName(ssa[ssa.length - 1].getSegName()); // the last SSA names the segment inserted
		pcb.setSegLevel(ssa.length - 1); // one SSA a level down to it, root is level 0
		byte[] keyFields = buildKeys(ssa, data, pcb.getSegName());
		byte[] record = new byte[keyFields.length + data.length];

		System.arraycopy(keyFields, 0, record, 0, keyFields.length);
		System.arraycopy(data, 0, record, keyFields.length, data.length);
		if (cobolFile.write(record)) {
			priorRecord = record;
			globalPriorRecord = record;
			return "  ";
		}
		if (cobolFile.getStatus().equals("22")) {
			// duplicate key
			if (theDBD.getUniqueSSA()) {
				return "II";
			} else {
				// retry with new uniqueness bytes at the end of the key
				byte[] uniqueness = null;
				final int MAX_DEFAULT_UNIQUENESS = 16777216;
				int infinite = MAX_DEFAULT_UNIQUENESS;
				do {
					uniqueness = buildUniqueness(ssa, record);
					System.arraycopy(uniqueness, 0, record, keyFields.length - uniqueness.length, uniqueness.length);
				} while (!cobolFile.write(record) && cobolFile.getStatus().equals("22") && infinite-- > 0);
				if (cobolFile.getStatus().equals("00")) {
					priorRecord = record;
					globalPriorRecord = record;
					return "  ";
				} else if (infinite < 0) {
					return "TM";
				} else {
					return "AO";
				}
			}
		}
		return "AO";
	}

	private String DLET(PCB pcb, SegmentIO segio, SSA[] ssa) {
		if (locked != null && ssa != null && locked.equals(ssa)) {
		}

		if (ssa == null) {
			if (cobolFile.delete())
				return "  ";

			String status = cobolFile.getStatus();
			if (status.equals("21"))
				return "GE";
		}
		else {
			byte[] keyFields = buildKeys(ssa, null, null);

			if (cobolFile.start(1, keyFields)) {
				byte[] record = cobolFile.read();
				if (record == null)
					return "GE";

				if (cobolFile.delete()) {
					return "  ";
				}

      		}
      		else
      			return "GE";
		}

		locked = null;

		return "AO";
	}

	private String REPL(PCB pcb, SegmentIO segio, SSA[] ssa) {
		if (locked != null && ssa != null && locked.equals(ssa)) {
		}

		if (priorRecord == null || priorRecord.length == 0)
			return "AC";

		if (segio != null) {
			byte[] record = priorRecord;

			byte[] data = segio.getVariable().getBytes();
			int keylen = theDBD.getSSAKeySize();

			int datalen = (record.length - keylen) < data.length ? (record.length - keylen) : data.length;

			System.arraycopy(data, 0, record, keylen, datalen);

			updateKeys(null, data, pcb.getSegName(), record);

			if (ssa == null) {
				int recLength = theDBD.getMaxRecSize();
				if (cobolFile.rewrite(Arrays.copyOf(record, recLength)))
					return "  ";

				String status = cobolFile.getStatus();
				if (status.equals("21"))
					return "GE";
				else if (status.equals("23"))
					return "DA";
			}
			else {
				byte[] keyFields = buildKeys(ssa, null, null);

				if (cobolFile.start(0, keyFields)) {
					byte[] rec = cobolFile.read();
					if (rec == null)
						return "GE";
					if (cobolFile.rewrite(record))
						return "  ";

					String status = cobolFile.getStatus();
					if (status.equals("23"))
						return "DA";
				}
				else
					return "GE";
			}
		}
		else
			return "AB";

		locked = null;

		return "AO";
	}

	private String RLSE(PCB pcb) {
		locked = null;
		return "  ";
	}

	private String CHKP(PCB pcb) {
		return "NI";
	}

	private String XRST(PCB pcb) {
		return "NI";
	}

	private String PCB(Variable pcbMask) {
		setMaskFromPCB(pcbMask);
		return "  ";
	}

	private boolean isEXTENDEDSSA() {
		if (EXTENDEDSSA == null)
			setEXTENDEDSSA(Boolean.valueOf(System.getProperty("ims.extendedssa")));
		return EXTENDEDSSA;
	}

	private void setEXTENDEDSSA(Boolean eXTENDEDSSA) {
		EXTENDEDSSA = eXTENDEDSSA;
	}
}
