/*
 * Builds by hand the UIB, PCB list and PCB pointer chain that a DL/I call leaves behind. It then
 * resolves the chain the way a program does and shows that both views share one storage. After
 * that it fires the request cleanup listener and checks that the thread's address table, heap and
 * context are gone. The second test checks that SmartHeapManager counts nested get and release
 * calls on one thread.
 */
package com.welbenex.etp.transaction.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.SmartHeap;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.smartheap.SmartHeapManager;

class ThreadLocalCleanupListenerTest
{
    /**
     * The pointer chain CBLTDLI builds for a PCB call (UIB -> PCB list -> PCB) is followed by the
     * program on the same thread; the request cleanup drops the thread's addresses, heap and context.
     */
    @Test
    void pointersResolveUntilTheRequestIsCleanedUp()
    {
        Variable pcb = new Variable();
        // The PCB storage is 40 bytes. Its first four bytes read as DBD1, which the program view
        // must see later.
        pcb.declare(new UnbufferedMemory(40, "PCB"), 0, 40, "PCB", null, "DBD1", null, null, null, 0);

        UnbufferedMemory uibMemory = new UnbufferedMemory(6, "DLIUIB");
        DataPointer uibpcbal = new DataPointer();
        Variable uibrcode = new Variable();
        Variable uib = new Variable();
        // UIBPCBAL (offset 0, length 4) and UIBRCODE (offset 4, length 2) both sit inside the
        // 6-byte DLIUIB storage, and the group is declared over the whole of it.
        uibpcbal.declare(uibMemory, 0, 4, "UIBPCBAL", null, null, uib, null, uibrcode, 0);
        uibrcode.declare(uibMemory, 4, 2, "UIBRCODE", null, null, uib, null, null, 0);
        uib.declare(uibMemory, 0, 6, "DLIUIB", null, null, null, uibpcbal, null, 0);

        UnbufferedMemory listMemory = new UnbufferedMemory(4, "PCBLIST");
        DataPointer pcb1 = new DataPointer();
        Variable pcblist = new Variable();
        pcb1.declare(listMemory, 0, 4, "PCB1", null, null, pcblist, null, null, 0);
        pcblist.declare(listMemory, 0, 4, "PCBLIST", null, null, null, pcb1, null, 0);

        // This links the chain: UIBPCBAL points at the PCB list, and the list's single entry
        // points at the PCB.
        uibpcbal.setPointerToAddress(pcblist);
        pcb1.setPointerToAddress(pcb);
        uibrcode.fromText("  ");

        // the program: SET ADDRESS OF its linkage items TO the pointers
        DataPointer progPcb1 = new DataPointer();
        Variable progList = new Variable();
        progPcb1.declare(new UnbufferedMemory(4, "L"), 0, 4, "PCB1", null, null, progList, null, null, 0);
        progList.declare(new UnbufferedMemory(4, "L"), 0, 4, "PCBLIST", null, null, null, progPcb1, null, 0);
        // The program's list takes its address from UIBPCBAL, so progPcb1 now reads the real
        // list's pointer. progPcb then follows that pointer to the real PCB.
        progList.setAddressToPointer(uibpcbal);
        Variable progPcb = new Variable();
        progPcb.declare(new UnbufferedMemory(40, "L"), 0, 40, "PCB", null, null, null, null, null, 0);
        progPcb.setAddressToPointer(progPcb1);
        assertEquals("DBD1", progPcb.toText().substring(0, 4));
        // The write through the program's view shows up in the original PCB, so the two share
        // storage.
        progPcb.fromText("DBD2");
        assertEquals("DBD2", pcb.toText().substring(0, 4));

        // A heap and a context are put on the thread so that the cleanup has something to drop.
        SmartHeap heap = SmartHeapManager.get();
        Context context = new Context();
        context.setupContext(null, "DLIPGM", null);

        // The listener is called with a null event, as the test has no servlet request.
        new ThreadLocalCleanupListener().requestDestroyed(null);

        // Once the addresses are dropped, the pointer no longer resolves, and following it abends.
        assertThrows(AbendException.class, () -> progPcb.setAddressToPointer(progPcb1));
        assertNotSame(heap, SmartHeap.current());
        assertNull(Context.getCurrent());
    }

    /** Nested links share the thread's heap; the outermost release frees it. */
    @Test
    void smartHeapLivesUntilTheOutermostRelease()
    {
        SmartHeap outer = SmartHeapManager.get();
        // A second get on the same thread returns the same heap and counts one more user.
        assertSame(outer, SmartHeapManager.get());
        SmartHeapManager.release();
        // The first release only brings the count back down, so the heap stays current.
        assertSame(outer, SmartHeap.current());
        SmartHeapManager.release();
        assertNotSame(outer, SmartHeap.current());
        // The fresh heap that current() created stays on the thread, and it is cleared here.
        SmartHeap.cleanup();
    }
}
