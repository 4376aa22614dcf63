package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.SmartHeap;

/**
 * Keeps the thread's {@link SmartHeap} alive across nested get/release pairs
 * (a LINK inside a LINK): it is freed by the outermost release.
 */
public class SmartHeapManager {
    /**
     * An int[1] holder lets the count change without setting the ThreadLocal again.
     */
    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public static SmartHeap get() {
        depth.get()[0]++;
        return SmartHeap.current();
    }

    public static void release() {
        // Extra releases also end at or below 0 and free the heap.
        if (--depth.get()[0] <= 0) {
            cleanup();
        }
    }

    public static void cleanup() {
        // Resets the nesting count, so the heap is freed whatever the depth.
        depth.remove();
        SmartHeap.cleanup();
    }
}
