/*
 * Builds a PCB mask by hand: ten fields declared over one 56-byte storage, each linked to the
 * group item PCB-NAME and to the field after it, with the group covering the whole storage. Values
 * written through the fields are then read back through a PCB built on the group, so its getters
 * have to see the same bytes.
 */
package com.welbenex.eims.dli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

class PCBMaskTest
{
    /** The PCB mask as DFSRRC00.createPSBGroup declares it, read back by the PCB facade. */
    @Test
    void pcbReadsTheMaskDeclaredOverItsStorage()
    {
        // 36 bytes of fixed fields plus a 20-byte key feedback area.
        Memory memory = new UnbufferedMemory(36 + 20, "PCB");
        Variable dbdName = new Variable();
        Variable segLevel = new Variable();
        Variable statusCode = new Variable();
        Variable procOptions = new Variable();
        Binary reservedDli = new Binary();
        Variable segName = new Variable();
        Binary lengthFbKey = new Binary();
        Binary numbSensSegs = new Binary();
        Variable keyFbArea = new Variable();
        Variable pcbName = new Variable();
        // After the name each call passes the digit count of a binary field, an initial value, the
        // group PCB-NAME, a first member only for the group, the next field, and a flags word that
        // is nonzero only for the binary fields.
        dbdName.declare(memory, 0, 8, "DBD-NAME", null, "DBD1", pcbName, null, segLevel, 0);
        segLevel.declare(memory, 8, 2, "SEG-LEVEL", null, null, pcbName, null, statusCode, 0);
        statusCode.declare(memory, 10, 2, "STATUS-CODE", null, null, pcbName, null, procOptions, 0);
        procOptions.declare(memory, 12, 4, "PROC-OPTIONS", null, null, pcbName, null, reservedDli, 0);
        reservedDli.declare(memory, 16, 4, "RESERVED-DLI", 5, null, pcbName, null, segName, 0x4400000);
        segName.declare(memory, 20, 8, "SEG-NAME", null, null, pcbName, null, lengthFbKey, 0);
        lengthFbKey.declare(memory, 28, 4, "LENGTH-FB-KEY", 5, "20", pcbName, null, numbSensSegs, 0x4400000);
        numbSensSegs.declare(memory, 32, 4, "NUMB-SENS-SEGS", 5, null, pcbName, null, keyFbArea, 0x4400000);
        keyFbArea.declare(memory, 36, 20, "KEY-FB-AREA", null, null, pcbName, null, null, 0);
        // The group is declared last and spans all 56 bytes from offset 0, overlapping every
        // field, with DBD-NAME as its first member.
        pcbName.declare(memory, 0, 56, "PCB-NAME", null, null, null, dbdName, null, 0);

        // DBD-NAME's initial value "DBD1" fills its 8 bytes with trailing spaces.
        assertEquals("DBD1    ", pcbName.toText().substring(0, 8));
        assertEquals(20, lengthFbKey.toInt());
        // getRecordPosition gives the field's offset within the storage.
        assertEquals(28, lengthFbKey.getRecordPosition());

        segLevel.fromInt(2);
        statusCode.fromText("GE");
        procOptions.fromText("GOTP");
        // -1 in a 4-byte binary field comes back unchanged through getReservedDLI.
        reservedDli.fromInt(-1);
        segName.fromText("SEGA");
        numbSensSegs.fromInt(123456); // PIC S9(5) COMP keeps 5 digits
        keyFbArea.fromText("KEY0001");

        PCB pcb = new PCB(pcbName);
        assertEquals("DBD1", pcb.getDbdName());
        assertEquals(1, pcb.getSegLevel()); // level 2 of the mask, counted from 0
        assertEquals("GE", pcb.getStatusCode());
        assertEquals("SEGA", pcb.getSegName());
        assertEquals(20, pcb.getLengthFbKey());
        assertEquals("GOTP", pcb.getProcOpts());
        assertEquals(-1, pcb.getReservedDLI());
        assertEquals(23456, pcb.getNumbSensSegs());
        // The 20-byte key area keeps trailing padding, hence the trim.
        assertEquals("KEY0001", pcb.getKeyFbArea().trim());
    }
}
