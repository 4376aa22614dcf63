package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that buffers the chars written until the transaction commits
 * them to the underlying writer, or rolls them back.
 */
public class TransactionWriter {

    private final StringBuilder buf = new StringBuilder();
    private final Writer writer;

    /**
     * Create a new writer.
     *
     * @param writer the writer that receives the committed chars
     */
    public TransactionWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Buffer the text until commit.
     *
     * @param text the text to write
     */
    public synchronized void write(String text) {
        buf.append(text);
    }

    /**
     * Write the buffered chars to the underlying writer.
     *
     * @throws IOException if an I/O error occurs
     */
    public synchronized void commit() throws IOException {
        // If writing or flushing throws, the chars stay buffered and a later commit writes all of
        // them again.
        writer.write(buf.toString());
        writer.flush();
        // Cleared only once the write succeeded.
        buf.setLength(0);
    }

    /**
     * Discard the buffered chars.
     */
    public synchronized void rollback() {
        buf.setLength(0);
    }
}
