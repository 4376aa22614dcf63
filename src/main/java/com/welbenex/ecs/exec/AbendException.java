package com.welbenex.ecs.exec;

/**
 * Abnormal end of a COBOL program: the abend code, whether a dump is to be taken,
 * and the exception that caused it (if any).
 */
public class AbendException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String abcode;
    private final boolean dump;
    private final Throwable abendException;

    public AbendException(String abcode) {
        // No dump and no cause.
        this(abcode, false, null);
    }

    public AbendException(String abcode, boolean dump, Throwable abendException) {
        // The message reads "ABEND " plus the code. The cause is also passed up, so getCause()
        // returns the same exception as getAbendException().
        super("ABEND " + abcode, abendException);
        this.abcode = abcode;
        this.dump = dump;
        this.abendException = abendException;
    }

    public String getAbcode() {
        return abcode;
    }

    public boolean hasDump() {
        return dump;
    }

    public Throwable getAbendException() {
        return abendException;
    }
}
