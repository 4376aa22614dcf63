package com.welbenex.ecs.exec;

/**
 * The arguments of a CALL: BY REFERENCE items are passed as they are,
 * BY CONTENT items as a copy the called program cannot change the caller through.
 */
public class parameterList {
    private final Object[] args;
    private final boolean[] byRef;

    public parameterList(Object[] args, boolean[] byRef) {
        this.args = args;
        this.byRef = byRef;
    }

    public int getLength() {
        return args.length;
    }

    public Variable getVariable(int index) {
        Object arg = args[index];
        if (arg == null) {
            return null;
        }
        if (arg instanceof Variable v) {
            // A null byRef passes everything by reference. getBytes is a copy, so a BY CONTENT
            // argument cannot reach the caller's storage.
            return byRef == null || byRef[index] ? v : new Variable(v.getBytes());
        }
        // Anything other than an item becomes a new item over its text, so changes made to it are
        // not kept.
        return new Variable(String.valueOf(arg).getBytes(Variable.CHARSET));
    }
}
