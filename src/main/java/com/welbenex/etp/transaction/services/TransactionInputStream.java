package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that buffers the bytes read so that they can be
 * read again (rollback) or discarded (commit).
 */
public class TransactionInputStream extends InputStream {

    /**
     * Holds every byte read since the last commit, one byte per char, so it grows without limit
     * until commit() or mark().
     */
    private StringBuffer buf = new StringBuffer();
    /**
     * Replay position in buf after a rollback; -1 means reads come from the underlying stream.
     */
    private int back = -1;
    private boolean eof;
    private InputStream inputStream;
    private Object lock;

    /**
     * Create a new input stream.
     *
     * @param inputStream the input stream to read from
     */
    public TransactionInputStream(InputStream inputStream) {
        super();
        this.inputStream = inputStream;
        // Locking on a separate reference to the buffer object keeps synchronization working after
        // close() sets buf to null; later calls then fail inside the lock and are reported as
        // closed.
        this.lock = buf;
    }

    /***********/
    /* InputStream Methods */
    /***********/

    /**
     * Read a single byte from the stream.  After a rollback the buffered
     * bytes are returned first.
     *
     * @return the byte read value (cast) or -1 if the end of the stream
     * has been reached.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        try {
            synchronized (lock) {
                // Replay buffered bytes first; once they run out, fall through to the live stream,
                // whose new bytes are appended after the replayed ones.
                if (back >= 0) {
                    if (back < buf.length()) {
                        return (int)buf.charAt(back++);
                    }
                    else {
                        back = -1;
                    }
                }
                // End of stream is remembered, so the underlying stream is not read again once it
                // has returned -1.
                if (eof) {
                    return -1;
                }
                int b = inputStream.read();
                if (b < 0) {
                    eof = true;
                    return b;
                }
                buf.append((char)b);
                return b;
            }
        }
        catch (Throwable e) {
            // Any failure, including a null field after close(), is reported as a closed stream;
            // the original cause is not attached.
            IOException ex = new IOException("InputStream is closed");
            throw ex;
        }
    }

    /**
     * Reset the read operation pointer back to the start of the buffer
     * so that the buffered bytes are read again.
     */
    public void rollback() {
        synchronized (lock) {
            back = 0;
        }
    }

    /**
     * Discard the buffered bytes so that they can no longer be read again.
     *
     * @throws IOException if an I/O error occurs
     */
    public void commit() throws IOException {
        try {
            synchronized (lock) {
                buf.setLength(0);
                back = -1;
            }
        }
        catch (Throwable e) {
            IOException ex = new IOException("InputStream is closed");
            throw ex;
        }
    }

    /**
     * Reads a specific number of bytes from the underlying stream.
     * The characters are appended at the specified offset.
     *
     * @param ch the intermediate destination buffer
     * @param offset the place to start writing characters
     * @param length the number of characters to read
     *
     * @return the number of characters read or -1 if the end of the
     * stream was reached
     *
     * @throws IOException if an I/O error occurs
     */
    public int read(char[] ch, int offset, int length) throws IOException {
        try {
            synchronized (lock) {
                if (offset<0 || offset>ch.length || length<0 || offset+length>ch.length || offset+length<0) {
                    throw new IndexOutOfBoundsException();
                }
                if (length == 0) {
                    return 0;
                }
                int b = -1;
                int read = 0;
                while (length > 0 && (b = read()) >= 0) {
                    ch[offset++] = (char)b;
                    --length;
                    ++read;
                }
                // length is at least 1 here, so zero bytes read means end of stream.
                if (read <= 0) {
                    read = -1;
                }
                return read;
            }
        }
        catch (Throwable e) {
            IOException ex = new IOException("InputStream is closed");
            throw ex;
        }
    }

    /**
     * Skip a specified number of bytes.
     *
     * @param n the number of bytes to skip
     *
     * @return the actual number skipped
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public long skip(long n) throws IOException {
        try {
            synchronized (lock) {
                long skipped = 0;
                // Skipped replay bytes stay in the buffer, but skipped live bytes are never
                // buffered, so a later rollback cannot return them. For example, with 5 replay
                // bytes left and n = 8, the 5 are passed over and 3 more are skipped in the
                // underlying stream.
                if (back >= 0) {
                    int avail = (buf.length() - back);
                    if (avail > n) {
                        back += n;
                        return n;
                    }
                    else if (avail == n) {
                        back = -1;
                        return n;
                    }
                    skipped = avail;
                    n -= avail;
                    back = -1;
                }
                return (skipped + inputStream.skip(n));
            }
        }
        catch (Throwable e) {
            IOException ex = new IOException("InputStream is closed");
            throw ex;
        }
    }

    /**
     * Returns the number of bytes that can be read (or skipped over)
     * from the stream without blocking by the next caller of a method
     * for this input stream.
     *
     * @return the number of bytes available
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public int available() throws IOException {
        synchronized (lock) {
            int available = 0;
            if (back >= 0) {
                available = (buf.length() - back);
            }
            available += inputStream.available();
            return available;
        }
    }

    /**
     * Always returns true.
     *
     * @return always true
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Set the current read operation pointer to the current position.
     * This will commit the buffer.
     */
    @Override
    public void mark(int readlimit) {
        // The readlimit is ignored: marking discards all buffered bytes, so reset() replays only
        // bytes read after this call. A failure is swallowed because mark cannot throw
        // IOException.
        try {
            commit();
        }
        catch (Throwable e) {
            // InputStream is closed
        }
    }

    /**
     * Reset the read operation pointer to the marked position (ie. before
     * the first byte for which the read did not return a valid byte).
     */
    @Override
    public void reset() throws IOException {
        rollback();;
    }
    
    /**
     * Close the stream.
     */
    @Override
    public void close() {
        buf = null;
        inputStream = null;
    }

    /***********/
    /* TransactionInputStream Methods */
    /***********/

    /**
     * Read a number of bytes from the stream.
     *
     * @param n number of bytes to process as a transaction (or
     * 0 or less for all).
     *
     * @return a byte array.
     *
     * @throws java.io.IOException if an I/O error occurs.
     */
    public byte[] readBytes(int n) throws IOException {
        // Bytes read here are also kept in the replay buffer until commit(), so a rollback returns
        // them again.
        StringBuffer buffer = new StringBuffer(available());
        int b = 0;
        if (n <= 0) {
            while ((b = read()) >= 0) {
                buffer.append((char)b);
            }
        }
        else {
            while (n > 0) {
                b = read();
                if (b < 0) {
                    break;
                }
                buffer.append((char)b);
                --n;
            }
        }
        int slen = buffer.length();
        byte[] buf = new byte[slen];
        for (int i = 0; i < slen; ++i) {
            // Each char holds one byte value 0-255; masking keeps the low 8 bits, e.g. char 0xE9
            // becomes byte -23.
            buf[i] = (byte)(buffer.charAt(i) & 0x00FF);
        }
        return buf;
    }
}
