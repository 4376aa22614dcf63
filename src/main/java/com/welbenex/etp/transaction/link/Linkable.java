package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * What a transaction program (a COBOL program compiled to Java) implements so that ETP can link to it.
 */
public interface Linkable
{
    /**
     * LinkableProgram calls this before every link, so the program always sees the current
     * environment.
     */
    void _setTransactionEnvironment(TransactionEnvironment environment);

    /**
     * Runs the program.
     *
     * @return the COMMAREA bytes the program hands back, or null
     */
    byte[] link(CommArea commArea, CommChannel commChannel);

    /**
     * Frees the program's resources.
     */
    void close();
}
