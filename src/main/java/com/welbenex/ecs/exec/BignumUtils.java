package com.welbenex.ecs.exec;

/**
 * Process-wide default of the decimal arithmetic flavor ({@link BignumFlavor}).
 */
public class BignumUtils {
    /**
     * volatile, so a new default is seen by threads whose Bignum context is not yet fixed.
     */
    private static volatile BignumFlavor defaultBignumFlavor = BignumFlavor.EXTEND;

    public static void setDefaultBignumFlavor(BignumFlavor flavor) {
        if (flavor == null) {
            // A null flavor, including an unknown name, keeps the current default and only logs a
            // warning.
            LogSetup.LOGGER.warning("Unknown BignumFlavor, keeping " + defaultBignumFlavor);
            return;
        }
        defaultBignumFlavor = flavor;
    }

    public static BignumFlavor getDefaultBignumFlavor() {
        return defaultBignumFlavor;
    }

    /** Takes the default from the system property "BignumFlavor", if set. */
    public static void init() {
        String name = System.getProperty("BignumFlavor");
        if (name != null) {
            setDefaultBignumFlavor(BignumFlavor.fromString(name));
        }
    }
}
