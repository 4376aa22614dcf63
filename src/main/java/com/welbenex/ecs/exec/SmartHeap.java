package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamically allocated storage (COBOL ALLOCATE) of the running thread; it is all
 * freed together when the thread's unit of work ends.
 */
public class SmartHeap {
    private static final ThreadLocal<SmartHeap> heap = ThreadLocal.withInitial(SmartHeap::new);

    /**
     * Blocks stay referenced here until cleanup, so allocated storage outlives the program that
     * allocated it.
     */
    private final List<byte[]> blocks = new ArrayList<>();

    public static SmartHeap current() {
        return heap.get();
    }

    public byte[] allocate(int size) {
        byte[] block = new byte[size];
        blocks.add(block);
        return block;
    }

    /** Frees the thread's heap. */
    public static void cleanup() {
        // The next current() on this thread starts an empty heap.
        heap.remove();
    }
}
