package com.welbenex.ecs.exec;

/**
 * Scratch area of the running thread for evaluating table subscripts.
 */
public class Subscript {
    /**
     * One array per thread, reused, so each evaluation overwrites the values of the previous one.
     */
    private static final ThreadLocal<int[]> subscripts = ThreadLocal.withInitial(() -> new int[7]);

    /** The thread's subscript values (COBOL allows up to 7 dimensions). */
    public static int[] get() {
        return subscripts.get();
    }

    public static void release() {
        subscripts.remove();
    }
}
