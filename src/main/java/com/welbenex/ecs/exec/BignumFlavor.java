package com.welbenex.ecs.exec;

import java.math.MathContext;

/**
 * Precision of intermediate decimal arithmetic: IBM ARITH(COMPAT) 18 digits,
 * ARITH(EXTEND) 31 digits, or unlimited.
 */
public enum BignumFlavor {
    COMPAT(18), EXTEND(31), UNLIMITED(0);

    private final MathContext mathContext;

    BignumFlavor(int digits) {
        // Precision 0 means unlimited. Other values round to that many digits, half-up.
        this.mathContext = new MathContext(digits);
    }

    public MathContext getMathContext() {
        return mathContext;
    }

    /** The flavor of that name (case and blanks ignored); null when there is none. */
    public static BignumFlavor fromString(String name) {
        for (BignumFlavor flavor : values()) {
            // name must not be null, since trim() is called on it. Surrounding blanks are ignored.
            if (flavor.name().equalsIgnoreCase(name.trim())) {
                return flavor;
            }
        }
        return null;
    }
}
