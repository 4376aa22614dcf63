package com.welbenex.ecs.exec;

import java.math.MathContext;

/**
 * Decimal arithmetic context of the running thread: fixed at its first use from the
 * default flavor, so one unit of work computes with one precision throughout.
 */
public class Bignum {
    /**
     * Read lazily on each thread's first get. Changing the default later does not affect threads
     * that already hold a context.
     */
    private static final ThreadLocal<MathContext> mathContext =
        ThreadLocal.withInitial(() -> BignumUtils.getDefaultBignumFlavor().getMathContext());

    public static MathContext getMathContext() {
        return mathContext.get();
    }

    /**
     * The thread's next use picks up the current default again.
     */
    public static void release() {
        mathContext.remove();
    }
}
