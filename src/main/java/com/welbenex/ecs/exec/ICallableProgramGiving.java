package com.welbenex.ecs.exec;

/**
 * A callable program that returns a value (CALL ... GIVING / RETURNING).
 */
public interface ICallableProgramGiving extends ICallableProgram {
    Object callGiving();

    /**
     * Same as callGiving(), with the arguments of the CALL.
     */
    Object callGiving(parameterList param);
}
