package com.welbenex.etp.transaction.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output stream that buffers the bytes written until the transaction
 * commits them to the underlying stream, or rolls them back.
 */
public class TransactionOutputStream {

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final OutputStream outputStream;

    /**
     * Create a new output stream.
     *
     * @param outputStream the stream that receives the committed bytes
     */
    public TransactionOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Buffer the text, as ISO-8859-1 bytes, until commit.
     *
     * @param text the text to write
     */
    public synchronized void write(String text) {
        // One byte per char; chars above U+00FF become '?'.
        buf.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Write the buffered bytes to the underlying stream.
     *
     * @throws IOException if an I/O error occurs
     */
    public synchronized void commit() throws IOException {
        // If writing or flushing throws, the bytes stay buffered and a later commit writes all of
        // them again.
        buf.writeTo(outputStream);
        outputStream.flush();
        // Cleared only once the write succeeded.
        buf.reset();
    }

    /**
     * Discard the buffered bytes.
     */
    public synchronized void rollback() {
        // Nothing reaches the underlying stream.
        buf.reset();
    }
}
