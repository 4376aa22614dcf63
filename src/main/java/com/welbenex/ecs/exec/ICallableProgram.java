package com.welbenex.ecs.exec;

/**
 * A program that COBOL CALL can invoke.
 */
public interface ICallableProgram {
    void call();

    /**
     * Same as call(), with the arguments of the CALL.
     */
    void call(parameterList param);

    void cancel();

    /** Name of the program the call goes to instead, or null. */
    String redirectCall();
}
