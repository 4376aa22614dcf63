/*
 * Serves as a callable entry point that takes a function code, a PCB mask, an optional segment I/O
 * area and zero or more SSAs, and carries each function out as keyed reads, writes, rewrites and
 * deletes on a COBOLFile supplied by DFSRRC00. call checks the parameters and builds a PCB from
 * the mask. It then binds the PSB, DBD and file for the mask's DBD name, keeping them while that
 * name stays the same, and dispatches on the four-character function name. Finally it writes the
 * status, DBD name, segment name and level back into the mask. Each stored record is a fixed-size
 * key prefix (segment number bytes, sequence fields and optional four uniqueness bytes) followed
 * by the segment data, and buildKeys and updateKeys lay out that prefix from the DBD. priorRecord
 * and the static globalPriorRecord hold the last record read or inserted, which GN, GNP, REPL and
 * setSegNameLevel rely on.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.eims.util.DFSRRC00;

import java.io.PrintStream;
import java.util.Date;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

/**
 * Instance fields carry over between calls, so reusing one object for a program's sequence of
 * calls keeps its bound PSB, DBD, file, current PCB and prior record.
 */
public class CBLTDLI implements ICallableProgramGiving  {
    /**
     * Shared by all instances and seeded from the current time, so uniqueness bytes drawn in ISRT
     * differ from run to run.
     */
    private static Random Rand = new Random(new Date().getTime());
    private PSB         		thePSB 				= null;
    private DBD         		theDBD 				= null;
    private PCB         		thePCB				= null;
    private COBOLFile   		cobolFile 			= null;
    /**
     * Set to the record just read by GHU, GHN or GHNP on success; cleared by GU, GN, GNP, RLSE and
     * the AO exits of DLET and REPL.
     */
    private byte[]              locked              = null;
    /**
     * The whole last record (key prefix plus data) returned by a get or written by ISRT; REPL
     * edits this very array in place before rewriting it.
     */
    private byte[]              priorRecord         = null;
    /**
     * Static, so it is shared by every instance; setSegNameLevel falls back to it when this
     * instance has no priorRecord yet.
     */
    private static byte[]       globalPriorRecord   = null;
    /**
     * Written by setSegNameLevel and read by GNP to decide whether the record just read stays
     * under the same parent.
     */
    private boolean             priorRecordIsSameParent = false;
    /**
     * DBD name that thePSB, theDBD and cobolFile were looked up for; a different name in the next
     * mask forces all three to be looked up again.
     */
    private String              boundDbdName        = null;

    public Object callGiving() {
        return new Numeric(1);
    }

    public void call() {

    }

    /**
     * The outcome is reported only through the status bytes of the PCB mask; the returned Numeric
     * is the same whether the call succeeded or failed.
     */
    @Override
    public Object callGiving(parameterList parms) {
        call(parms);

        return new Numeric();
    }

    public void call(parameterList param) {
        //
        // Parameters:
        // - Function name (always 4 chars in length).
        // - PCB mask (a group of at least 40 bytes).
        // - Optional segment I/O area.
        // - 0 to N SSAs.
        //
        if (param == null  || param.getLength() < 2) {
            // With fewer than two parameters there is no PCB mask to write a status into, so the
            // only trace is this error line.
            System.err.println("CBLTDLI: Minimum number of parameters not passed to function.");
            return;
        }

        // A null listing stream means the DFSRRC00 context is not available; every later
        // diagnostic in this method goes to this stream.
        PrintStream liststream = DFSRRC00.getListing();
        if (liststream == null) {
            System.err.println("CBLTDLI: DFSRRC00 (IMS DB subsystem) context could not be initialized.");
            System.err.println("CBLTDLI: Failure to open IMS DB or supporting files.");
            System.err.println("CBLTDLI: Check ETP Deploy Settings IMS DB configuration");
            System.err.println("CBLTDLI: or ensure your app is invoked through DFSRRC00 EBP utility program");
            return;
        }

        // Get the function name (parm[0]) and the PCB mask (parm[1]).
        Variable fcn = param.getVariable(0);
        String fcnName = fcn.toText();
        Variable pcbMask = param.getVariable(1);
        // A mask that is too short gets only the ZZ status bytes at offsets 10 and 11, and no
        // function is run.
        if (pcbMask.length() < 39) {
            if (liststream != null)
                liststream.println("CBLTDLI: First parameter must be a PCB group of size 40 bytes or more.");
            setStatusCodeInPCBMask(pcbMask, "ZZ");
            return;
        }

        // PCB function: look up the PCB through the PSB of the current DB name.
        if (fcnName.equals("PCB ")) {
            // thePCB is an instance field, so when the DB name is empty or has no PSB it keeps
            // whatever an earlier call left in it; it is null only if nothing was set before.
            if (!DFSRRC00.getDBName().isEmpty() && DFSRRC00.getPSB(DFSRRC00.getDBName()) != null)
                thePCB = DFSRRC00.getPSB(DFSRRC00.getDBName()).getPcb();

            if (thePCB == null) {
                if (liststream != null) {
                    liststream.println("CBLTDLI: Could not gain DFSRRC00 (IMS-DB sybsystem) context.");
                    liststream.println("CBLTDLI: ETP deploy options aren't set or DB could not be opened, or,");
                    liststream.println("CBLTDLI: invocation of CBLTDLI outside of DFSRRC00 utility program in EBP.");
                }
                setStatusCodeInPCBMask(pcbMask, "ZZ");
                return;
            }

            String rc = PCB(pcbMask);
            thePCB.setStatusCode(rc);
            return;
        }

        // Initialize thePCB from the mask; the status stays ZZ until a function completes.
        thePCB = new PCB(pcbMask);
        thePCB.setStatusCode("ZZ");
        setStatusCodeInPCBMask(pcbMask, "ZZ");

        // parm[2] is the segment I/O area; parm[3] onwards are SSAs.
        SegmentIO segio = null;
        // Without a third parameter segio stays null; GU and GN then still read and position but
        // return AB.
        if (param.getLength() > 2) {
            segio  = new SegmentIO(param.getVariable(2));
        }

        SSA  ssa[] = null;
        if (param.getLength() > 3) {
            // Every parameter from the fourth on becomes an SSA, in order; for example five
            // parameters give ssa[0] from parameter 3 and ssa[1] from parameter 4.
            ssa = new SSA[param.getLength() - 3];
            for(int i = 0; i < param.getLength() - 3; i++) {
                ssa[i] = new SSA(param.getVariable(i+3));
            }
        }

        // Hook up with the PSB, DBD and file of the DBD named in the PCB.
        boolean rebind = boundDbdName == null || !boundDbdName.equals(thePCB.getDbdName());
        if (rebind || thePSB == null)
            thePSB = DFSRRC00.getPSB(thePCB.getDbdName());
        if (rebind || theDBD == null)
            theDBD = DFSRRC00.getDBD(thePCB.getDbdName());
        if (rebind || cobolFile == null)
            cobolFile = DFSRRC00.getFile(thePCB.getDbdName());
        boundDbdName = thePCB.getDbdName();
        // setMaskFromPCB is used here instead of setStatusCodeInPCBMask, so the DBD name, segment
        // name and level are written as well as ZZ.
        if (thePSB == null || theDBD == null || cobolFile == null) {
            if (liststream != null) {
                liststream.println("CBLTDLI: Could not gain DFSRRC00 context.");
                liststream.println("CBLTDLI: DBD name supplied in PCB as '" + thePCB.getDbdName() + "' could not be found.");
                liststream.println("CBLTDLI: Can only invoke CBLTDLI from within EBP and ETP.");
            }
            thePCB.setStatusCode("ZZ");
            setMaskFromPCB(pcbMask);
            return;
        }
        String rc = null;
        // Names are compared exactly, including trailing blanks, so a caller must pass "GN  " and
        // not "GN".
        if (fcnName.equals("GU  ")) {
            rc = GU(thePCB, segio, ssa);
        } else if (fcnName.equals("GHU ")) {
            rc = GHU(thePCB, segio, ssa);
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
            // An unknown function still goes through setMaskFromPCB below, so the mask receives AD
            // together with the PCB's current names and level.
            rc = "AD";
        }
        thePCB.setStatusCode(rc);
        setMaskFromPCB(pcbMask);
    }

    /**
     * Mask layout written here: bytes 0-7 DBD name, 8-9 segment level, 10-11 status, 21-28 segment
     * name; bytes 12-20 and those past 28 are left untouched.
     */
    private void setMaskFromPCB(Variable pcbMask) {
        // The segment level is written as two bytes holding its binary tens and units digits.
        String sc = null;
        // A status shorter than two characters is padded with blanks, and only the first two
        // characters are written, e.g. "G" becomes "G" followed by a blank.
        if (thePCB.getStatusCode() == null)
            sc = "  ";
        else sc = thePCB.getStatusCode();
        if (sc == null)
            sc = "  ";
        else if (sc.length() < 2)
            sc += "  ";
        int offset = pcbMask.getAddress();
        Memory base = pcbMask.getMemory();
        base.setChar(offset + 10, sc.charAt(0));
        base.setChar(offset + 11, sc.charAt(1));
        // Appending eight blanks makes charAt(i) valid for every i below 8; names longer than
        // eight characters are cut to their first eight.
        String dbName = thePCB.getDbdName() + "        ";
        for (int i = 0; i < 8; i++)
            base.setChar(offset + i, dbName.charAt(i));
        String segName = thePCB.getSegName() + "        ";
        for (int i = 0; i < 8; i++)
            base.setChar(offset + 21 + i, segName.charAt(i));
        Integer segLevel = thePCB.getSegLevel();
        byte[] ba = new byte[] { 0, 0 };
        try {
            if (segLevel == null)
                ;
            else {
                // Only the tens and units digits survive, e.g. level 12 gives bytes 1 and 2, level
                // 3 gives 0 and 3, and level 123 gives 2 and 3; a null level leaves both bytes 0.
                ba[0] = (byte)(segLevel / 10 % 10);
                ba[1] = (byte)(segLevel % 10);
            }
        } catch(NumberFormatException nfe) {
            ;
        }
        for (int i = 0; i < 2; i++)
            base.setByte(offset + 8 + i, ba[i]);
    }

    /**
     * Writes only the two status bytes at offsets 10 and 11; a null mask is ignored and a null
     * status becomes two blanks.
     */
    public void setStatusCodeInPCBMask(Variable pcbMask, String sc) {
        if (pcbMask == null)
            return;
        if (sc == null)
            sc = "  ";
        else if (sc.length() < 2)
            sc += "  ";
        Memory base = pcbMask.getMemory();
        int offset = pcbMask.getAddress();

        base.setChar(offset + 10, sc.charAt(0));
        base.setChar(offset + 11, sc.charAt(1));
    }

    public void cancel() {

    }

    public String redirectCall(){
        return null;
    }

    //
    // Segment numbers are sequential within the DBD:
    // segment 0 is the root, segment 1 is the 1st child, etc.
    //
    private void setSegNameLevel(PCB pcb, byte[] rec) {
        // Segment has 1 or more keys, each with segment number and 1 or more sequence fields.
        int totKeySize = theDBD.getSSAKeySize() - (theDBD.getUniqueSSA() ? 0 : 4);
        // Discover the lowest level key record. This will be the lowest level segment touched.
        int lookAtSegNo = -1;
        // The key prefix is walked one segment at a time: the segment number byte at lookAtKeyByte
        // picks the SEGM (0 is the root, n is child n-1), and the walk then skips that segment's
        // getKeyBytes(). With the uniqueness bytes left out of totKeySize, root key bytes 5, child
        // key bytes 4, totKeySize 9 and a record starting with '0' then '1' at byte 5, the result
        // is level 1 and the first child.
        int segmentLevel = -1;
        int lookAtKeyByte = 0;
        SEGM lookAtSegment = null;
        // Segment numbers are ASCII digits when there are fewer than 10 child segments
        // and the first key byte is a digit.
        boolean segmentNumbersAreAscii = theDBD.getChildSegs().size() < 10 && rec[0] >= 0x30 && rec[0] <= 0x39;
        // Starting at -2 lets the first test against -1 pass; afterwards the loop stops as soon as
        // a segment number is not larger than the previous one.
        int previouslyLookedAt = -2;
        while(previouslyLookedAt < lookAtSegNo && lookAtKeyByte < totKeySize) {
            segmentLevel++;
            previouslyLookedAt = lookAtSegNo;
            if (segmentNumbersAreAscii) {
                // A blank where the next segment number would be means the key path ends at the
                // previous segment, so the level increment just made is undone.
                if (rec[lookAtKeyByte] == 0x20) {
                    segmentLevel--;
                    break; // No digit past this one.
                }
                lookAtSegNo = rec[lookAtKeyByte] - 0x30;
            }
            else
                lookAtSegNo = rec[lookAtKeyByte];
            if (lookAtSegNo == 0) {
                lookAtSegment = theDBD.getRootSeg();
            } else {
                lookAtSegment = theDBD.getChildSegs().get(lookAtSegNo - 1);
            }
            lookAtKeyByte += ((SEGM)lookAtSegment).getKeyBytes();
        }
        // A fresh instance with no record of its own compares against the last record any instance
        // read or inserted.
        if (priorRecord == null) {
            priorRecord = globalPriorRecord;
        }
        if (priorRecord != null) {
            // Only the key bytes before this segment's own key (its key offset) are compared, so
            // e.g. an offset of 5 compares just the root key and tells GNP whether both records
            // share that parent.
            int parentKeyLen = ((SEGM)lookAtSegment).getKeyOffset();
            priorRecordIsSameParent = true;
            for(int i = 0; i < parentKeyLen; i++) {
                if(priorRecord[i] != rec[i]) {
                    priorRecordIsSameParent = false;
                    break;
                }
            }
        } else {
            priorRecordIsSameParent = false;
        }
        pcb.setSegName(lookAtSegment.getName());
        pcb.setSegLevel(segmentLevel);
    }

    /**
     * Returns four zero bytes when there is no prior record or no SSA array; otherwise it returns
     * one Rand.nextInt() in big-endian order, e.g. 0x01020304 gives bytes 1, 2, 3, 4. The
     * priorRecord parameter hides the field of the same name.
     */
    private byte[] buildUniqueness(SSA[] ssa, byte[] priorRecord) {
        byte[] uq = new byte[4];
        if (priorRecord == null || priorRecord.length == 0)
            return uq; // Nothing special in this case. Return what we have (empty).
        if (ssa == null)
            return uq; // Nothing special in this case. Return what we have (empty).

        // Walk the segments along the SSA path to find the governing insert rule.
        SEGM.InsertRule overridingRule = SEGM.InsertRule.HERE;
        SEGM currentSEGM = theDBD.getRootSeg();
        Iterator<SEGM> iter = theDBD.getChildSegs().iterator();
        int ruleSegLevel = 0;
        // Only the number of SSAs matters here: one DBD segment (root, then children in list
        // order) is examined per SSA, and the walk ends early when the children run out.
        for(SSA anSSA : ssa) {
            ruleSegLevel = currentSEGM.getSegLvl();
            switch(currentSEGM.getRules()) {
                case LAST: overridingRule = SEGM.InsertRule.LAST; break;
                case FIRST: overridingRule = SEGM.InsertRule.FIRST; break;
                default: break;
            }
            if (!iter.hasNext())
                break;
            currentSEGM = iter.next();
        }
        int nextRandom = 0;
        switch(overridingRule) {
            case HERE: nextRandom = Rand.nextInt(); break;
            case FIRST: nextRandom = Rand.nextInt(); break;
            case LAST: nextRandom = Rand.nextInt(); break;
            default: break;
        }
        uq[0] = (byte)((nextRandom >> 24) & 0xff);
        uq[1] = (byte)((nextRandom >> 16) & 0xff);
        uq[2] = (byte)((nextRandom >>  8) & 0xff);
        uq[3] = (byte)((nextRandom      ) & 0xff);
        return uq;
    }
    /**
     * Builds a zero-filled key of getSSAKeySize() bytes. For each SSA whose segment is found, it
     * writes the segment number byte at that segment's key offset, then the SSA values of its
     * sequence fields, then any uniqueness bytes. When segio and insertSegName are given, that
     * segment's key is taken from the I/O area. isPrintable, true below 62 child segments, selects
     * the form of the segment number byte.
     */
    private byte[] buildKeys(SSA[] ssa, byte[] segio, String insertSegName) {
        byte[] key = new byte[theDBD.getSSAKeySize()];
        int keyOffset = 0;
        final boolean isPrintable = (theDBD.getChildSegs().size() < 62);
        if (ssa != null) {
            for(SSA anSSA : ssa) {
                SEGM currentSEGM = theDBD.find(anSSA.getSegName());
                if (currentSEGM != null) {
                    keyOffset = currentSEGM.getKeyOffset();
                    key[keyOffset++] = currentSEGM.getSegmentNumber(isPrintable);
                    for (FIELD field : currentSEGM.getFields()) {
                        if (!field.isSequence())
                            continue;
                        int len = field.getBytes();
                        // A field is clipped to the room left in the key, e.g. key length 20,
                        // offset 17 and a 6-byte field copy 3 bytes; the offset still advances by
                        // 6, to 23, which ends the field loop.
                        if (keyOffset + len > key.length)
                            len = key.length - keyOffset;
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
                    if (currentSEGM.hasUniquenessIndicator()) {
                        if (priorRecord == null) {
                            for(int i = 0; i < 4; i++)
                                key[keyOffset++] = (byte)(isPrintable ? '0' : 0);
                        } else {
                            // Copying the four bytes from the same offset of the prior record
                            // makes the built key match that record's stored uniqueness value
                            // instead of the printable or zero default.
                            System.arraycopy(priorRecord, keyOffset, key, keyOffset, 4);
                            keyOffset += 4;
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
                    if (!field.isSequence())
                        continue;
                    int len = field.getBytes();
                    if (keyOffset + len > key.length)
                        len = key.length - keyOffset;
                    // Field start positions are 1-based, so a field starting at 1 is copied from
                    // segio[0].
                    System.arraycopy(segio, field.getStart() - 1, key, keyOffset, len);
                    keyOffset += field.getBytes();
                    if (keyOffset > key.length)
                        break;
                }
                if (recordSEGM.hasUniquenessIndicator()) {
                    if (priorRecord == null) {
                        for(int i = 0; i < 4; i++)
                            key[keyOffset++] = (byte)(isPrintable ? '0' : 0);
                    } else {
                        System.arraycopy(priorRecord, keyOffset, key, keyOffset, 4);
                        keyOffset += 4;
                    }
                }
            }
        }
        return key;
    }

    /**
     * Writes the same key layout into an existing record in place, with two differences from
     * buildKeys. The SSA part starts at offset 0 and runs on contiguously instead of using each
     * segment's key offset. Default uniqueness bytes are blanks rather than '0'. REPL passes no
     * SSAs, so only the part taken from the I/O area runs there.
     */
    private void updateKeys(SSA[] ssa, byte[] segio, String insertSegName, byte[] record) {
        int keyOffset = 0;

        final boolean isPrintable = (theDBD.getChildSegs().size() < 62);
        if (ssa != null) {
            for(SSA anSSA : ssa) {
                SEGM currentSEGM = theDBD.find(anSSA.getSegName());
                if (currentSEGM != null) {
                    record[keyOffset++] = currentSEGM.getSegmentNumber(isPrintable);
                    for (FIELD field : currentSEGM.getFields()) {
                        if (!field.isSequence())
                            continue;
                        int len = field.getBytes();
                        if (keyOffset + len > record.length)
                            len = record.length - keyOffset;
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
                    if (currentSEGM.hasUniquenessIndicator()) {
                        if (priorRecord == null) {
                            for (int i = 0; i < 4; i++)
                                record[keyOffset++] = (byte) (isPrintable ? ' ' : 0);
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
            if (recordSEGM != null) {
                keyOffset = recordSEGM.getKeyOffset();
                record[keyOffset++] = recordSEGM.getSegmentNumber(isPrintable);
                for (FIELD field : recordSEGM.getFields()) {
                    if (!field.isSequence())
                        continue;
                    int len = field.getBytes();
                    if (keyOffset + len > record.length)
                        len = record.length - keyOffset;
                    System.arraycopy(segio, field.getStart() - 1, record, keyOffset, len);
                    keyOffset += field.getBytes();
                    if (keyOffset > record.length)
                        break;
                }
                if (recordSEGM.hasUniquenessIndicator()) {
                    if (priorRecord == null) {
                        for (int i = 0; i < 4; i++)
                            record[keyOffset++] = (byte) (isPrintable ? ' ' : 0);
                    } else {
                        System.arraycopy(priorRecord, keyOffset, record, keyOffset, 4);
                        keyOffset += 4;
                    }
                }
            }
        }
    }

    /**
     * Positions with start mode 1 on a key built from the SSAs (or an empty key without SSAs) and
     * reads one record. A missing or empty record gives GE. Otherwise the PCB's segment name and
     * level are set, even when there is no I/O area and AB is returned without updating
     * priorRecord.
     */
    private String GU(PCB pcb, SegmentIO segio, SSA[] ssa) {
        locked = null;
        byte[] record = null;
        if (ssa == null) {
            // No SSA: position at the start of the file with an empty key and read the first record.
            byte[] key = new byte[theDBD.getSSAKeySize()];
            if (cobolFile.start(1, key))
                record = cobolFile.read();
        } else {
            byte[] keyFields = buildKeys(ssa, null, null);
            if (cobolFile.start(1, keyFields))
                record = cobolFile.read();
        }
        if (record == null || record.length == 0)
            return "GE";
        setSegNameLevel(pcb, record);
        if (segio != null) {
            // Only the data after the key prefix goes to the caller, e.g. a key size of 12 and a
            // 50-byte record move 38 bytes.
            segio.getVariable().move(record, theDBD.getSSAKeySize(), record.length - theDBD.getSSAKeySize());
            priorRecord = record;
            globalPriorRecord = record;
            return "  ";
        } else {
            return "AB";
        }
    }

    /**
     * Same read as GU; on success the record just read is remembered in locked.
     */
    private String GHU(PCB pcb, SegmentIO segio, SSA[] ssa) {
        String rc = GU(pcb, segio, ssa);

        if (rc.equals("  "))
            locked = priorRecord;

        return rc;
    }

    /**
     * Without SSAs the next record is read from wherever the last start or read left the file.
     * With SSAs the search key is raised to the prior record's key when it would not move past it,
     * and that record is skipped if it is read again. For example, with prior key 0A and built key
     * 00, GN starts at 0A, reads 0A, then returns the record after it.
     */
    private String GN(PCB pcb, SegmentIO segio, SSA[] ssa) {
        locked = null;
        byte[] record = null;
        if (ssa == null) {
            // No SSA: read the next record from the current file position.
            record = cobolFile.read();
        } else {
            byte[] keyFields = buildKeys(ssa, null, null);
            int keyLen = theDBD.getSSAKeySize();
            boolean pastPrior = priorRecord != null && compareKeys(priorRecord, keyFields, keyLen) >= 0;
            if (pastPrior)
                keyFields = Arrays.copyOf(priorRecord, keyLen);
            if (cobolFile.start(1, keyFields)) {
                record = cobolFile.read();
                if (pastPrior && record != null && compareKeys(record, priorRecord, keyLen) == 0)
                    record = cobolFile.read();
            }
        }
        if (record == null || record.length == 0)
            return "GE";
        setSegNameLevel(pcb, record);
        if (segio != null) {
            segio.getVariable().move(record, theDBD.getSSAKeySize(), record.length - theDBD.getSSAKeySize());
            priorRecord = record;
            globalPriorRecord = record;
            return "  ";
        } else {
            return "AB";
        }
    }

    /**
     * Compares bytes as unsigned values over the shortest of the three lengths, so 0x80 against
     * 0x7F gives +1 where a signed compare would be negative; equal prefixes give 0.
     */
    private static int compareKeys(byte[] a, byte[] b, int len) {
        int n = Math.min(len, Math.min(a.length, b.length));
        for (int i = 0; i < n; i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * Same read as GN; on success the record just read is remembered in locked.
     */
    private String GHN(PCB pcb, SegmentIO segio, SSA[] ssa) {
        String rc = GN(pcb, segio, ssa);

        if (rc.equals("  "))
            locked = priorRecord;

        return rc;
    }

    /**
     * Snapshots the I/O area bytes and both prior-record references, then runs GN against a copy
     * of the PCB. A record under the same parent is kept; any other record is undone by restoring
     * the saved bytes and references and reporting GE. The file position reached by GN is not
     * reset.
     */
    private String GNP(PCB pcb, SegmentIO segio, SSA[] ssa) {
        locked = null;
        byte[] save = null;
        byte[] curVarBytes = null;
        if (segio != null) {
            curVarBytes = segio.getVariable().getBytes();
            save = new byte[curVarBytes.length];
            System.arraycopy(curVarBytes, 0, save, 0, curVarBytes.length);
        }
        // GN's setSegNameLevel writes into this copy, so the caller's PCB takes the new segment
        // name and level only through pcb.copy when the record qualifies.
        PCB tmpPCB = new PCB(pcb);
        byte[] savedPrior = priorRecord;
        byte[] savedGlobalPrior = globalPriorRecord;
        String rc = GN(tmpPCB, segio, ssa);
        if (rc.equals("  ")) {
            if (priorRecordIsSameParent) {
                pcb.copy(tmpPCB);
            } else {
                // Not under the same parent: restore the I/O area and report not found.
                if (segio != null) {
                    System.arraycopy(save, 0 , curVarBytes, 0, save.length);
                }
                priorRecord = savedPrior;
                globalPriorRecord = savedGlobalPrior;
                rc = "GE";
            }
        }
        return rc;
    }

    /**
     * Same read as GNP; on success the record just read is remembered in locked.
     */
    private String GHNP(PCB pcb, SegmentIO segio, SSA[] ssa) {
        String rc = GNP(pcb, segio, ssa);

        if (rc.equals("  "))
            locked = priorRecord;

        return rc;
    }

    /**
     * The new record is the key prefix followed by the whole I/O area. The segment to insert is
     * named by the last SSA, or by the PCB's current segment when there are none.
     */
    private String ISRT(PCB pcb, SegmentIO segio, SSA[] ssa) {
        byte[] data = segio.getVariable().getBytes();
        String insertSegName = (ssa != null && ssa.length > 0) ? ssa[ssa.length - 1].getSegName() : pcb.getSegName();
        byte[] keyFields = buildKeys(ssa, data, insertSegName);
        byte[] record = new byte[keyFields.length + data.length];
        System.arraycopy(keyFields, 0, record, 0, keyFields.length);
        System.arraycopy(data, 0, record, keyFields.length, data.length);

        if (cobolFile.write(record)) {
            priorRecord = record;
            globalPriorRecord = record;
            return "  ";
        }
        else if (cobolFile.getStatus().equals("22")) {
            // If we have a non-unique index, then keep adding a uniqueness
            // value until either we get it into the file or our 'infinite' limit is reached
            // (in which case we give up and return TM).
            if (theDBD.getUniqueSSA())
                return "II";
            byte[] uniqueness = null;
            // 0x100*0x100*0x100 is 16,777,216 extra attempts; the post-decrement leaves infinite
            // at -1 only after the count is used up, which is what selects TM below.
            int infinite = 0x100*0x100*0x100; // about 16 million
            do {
                // Each try puts four random bytes into the last four bytes of the key prefix and
                // writes again; the loop stops on success, on any status other than "22", or when
                // the count runs out.
                uniqueness = buildUniqueness(ssa == null ? new SSA[0] : ssa, record);
                System.arraycopy(uniqueness, 0, record, keyFields.length - uniqueness.length, uniqueness.length);
            } while(!cobolFile.write(record) && cobolFile.getStatus().equals("22") && (infinite-- > 0));
            if (cobolFile.getStatus().equals("00")) {
                priorRecord = record;
                globalPriorRecord = record;
                return "  ";
            } else if (infinite < 0) {
                return "TM";
            }
            else {
                return "AO";
            }
        } else {
            return "AO";
        }
    }

    /**
     * Without SSAs this deletes at the current file position and maps status "21" to GE. With SSAs
     * it positions with start mode 1 and reads before deleting. Every other failure ends in AO and
     * clears locked.
     */
    private String DLET(PCB pcb, SegmentIO segio, SSA[] ssa) {
        // Without an SSA the record at the current file position is deleted;
        // with SSAs the record is located by key first.
        if (locked != null && ssa != null && locked.equals(ssa))
            ;

        if (ssa == null) {
            if (cobolFile.delete())
                return "  ";
            else {
                String status = cobolFile.getStatus();
                if (status.equals("21"))
                    return "GE"; // Cannot delete current (or if not on current, then not found at all)
            }
        } else {
            byte[] keyFields = buildKeys(ssa, null, null);
            if (!cobolFile.start(1, keyFields))
                return "GE";
            if (cobolFile.read() == null)
                return "GE";
            if (cobolFile.delete())
                return "  ";
        }
        locked = null;
        return "AO";
    }

    /**
     * Needs a prior record (else AC) and an I/O area (else AB). The data part of priorRecord is
     * overwritten in place, so locked and globalPriorRecord see the change when they refer to the
     * same array. Then updateKeys rebuilds the current segment's key from the new data, so a
     * changed sequence field changes the key being rewritten.
     */
    private String REPL(PCB pcb, SegmentIO segio, SSA[] ssa) {
        if (locked != null && ssa != null && locked.equals(ssa))
            ;
        if (priorRecord == null || priorRecord.length == 0) {
            return "AC";
        } else if (segio == null) {
            return "AB";
        }

        byte[] record = priorRecord;
        byte[] data = segio.getVariable().getBytes();
        int keylen = theDBD.getSSAKeySize();
        // Copies no more than the record's data part holds, e.g. a 50-byte record with a 12-byte
        // key accepts 38 bytes even from a 40-byte I/O area.
        int datalen = (record.length - keylen < data.length ? record.length - keylen : data.length);
        System.arraycopy(data, 0, record, keylen, datalen);

        updateKeys(null, data, pcb.getSegName(),record);

        if (ssa == null) {
            if (cobolFile.rewrite(record)) {
                return "  ";
            } else {
                String status = cobolFile.getStatus();
                if (status.equals("21"))
                    return "GE"; // Cannot rewrite on current (or if not on current, then not found at all)
                if (status.equals("23"))
                    return "DA"; // key cannot change
            }
        } else {
            // Find the record again by the SSA keys before rewriting it.
            byte[] keyFields = buildKeys(ssa, null, null);
            // Unlike the gets and DLET, this repositioning uses start mode 0.
            if (!cobolFile.start(0, keyFields))
                return "GE"; // Could not find it, so it has (probably) been deleted.
            if (cobolFile.read() == null)
                return "GE";
            if (cobolFile.rewrite(record)) {
                return "  ";
            }
            String status = cobolFile.getStatus();
            if (status.equals("23")) {
                return "DA"; // The key was changed; the rewrite is rejected.
            }
        }
        locked = null;
        return "AO";
    }

    /**
     * Only clears locked; the file position and prior record stay as they are.
     */
    private String RLSE(PCB pcb) {
        locked = null;
        return "  ";
    }

    private String CHKP(PCB pcb) {
        return "NI"; // Not implemented.
    }

    private String XRST(PCB pcb) {
        return "NI"; // Not implemented.
    }

    /**
     * Reached only through the "PCB " function; the status copied into the mask is the one thePCB
     * held before call sets the new status.
     */
    private String PCB(Variable pcbMask) {
        // Copy the cached PCB out to the caller's PCB mask.
        setMaskFromPCB(pcbMask);
        return "  ";
    }
}
