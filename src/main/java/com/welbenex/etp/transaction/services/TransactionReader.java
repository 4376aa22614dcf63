package com.welbenex.etp.transaction.services;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that buffers the chars read so that they can be
 * read again (rollback) or discarded (commit).
 */
public class TransactionReader extends Reader {

    /**
     * Holds every char read since the last commit, so it grows without limit until commit() or
     * mark().
     */
    private StringBuffer buf = new StringBuffer();
    /**
     * Replay position in buf after a rollback; -1 means reads come from the underlying reader.
     */
    private int back = -1;
    private boolean eof;
    private Reader reader;

    /**
     * Create a new reader.
     *
     * @param reader the reader to read from
     */
    public TransactionReader(Reader reader) {
        super();
        this.reader = reader;
    }

    /***********/
    /* Reader Methods */
    /***********/

    /**
     * Read a single char from the stream.  After a rollback the
     * buffered chars are returned first.
     *
     * @return the char read value (cast) or -1 if the end of the
     * stream has been reached.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        try {
            // lock is the field inherited from Reader, which stays valid after close() sets buf
            // and reader to null; later calls then fail inside it and are reported as closed.
            synchronized (lock) {
                // Replay buffered chars first; once they run out, fall through to the live reader,
                // whose new chars are appended after the replayed ones.
                if (back >= 0) {
                    if (back < buf.length()) {
                        return (int)buf.charAt(back++);
                    }
                    else {
                        back = -1;
                    }
                }
                // End of stream is remembered, so the underlying reader is not read again once it
                // has returned -1.
                if (eof) {
                    return -1;
                }
                int c = reader.read();
                if (c < 0) {
                    eof = true;
                    return c;
                }
                buf.append((char)c);
                return c;
            }
        }
        catch (Throwable e) {
            // Any failure, including a null field after close(), is reported as a closed reader;
            // the original cause is not attached.
            IOException ex = new IOException("Reader is closed");
            throw ex;
        }
    }

    /**
     * Reset the read operation pointer back to the start of the buffer
     * so that the buffered chars are read again.
     */
    public void rollback() {
        synchronized (lock) {
            back = 0;
        }
    }

    /**
     * Discard the buffered chars so that they can no longer be read again.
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
            IOException ex = new IOException("Reader is closed");
            throw ex;
        }
    }

    /**
     * Reads a specific number of chars from the underlying stream.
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
    @Override
    public int read(char[] ch, int offset, int length) throws IOException {
        try {
            synchronized (lock) {
                if (offset<0 || offset>ch.length || length<0 || offset+length>ch.length || offset+length<0) {
                    throw new IndexOutOfBoundsException();
                }
                if (length == 0) {
                    return 0;
                }
                int c = -1;
                int read = 0;
                while (length > 0 && (c = read()) >= 0) {
                    ch[offset++] = (char)c;
                    --length;
                    ++read;
                }
                // length is at least 1 here, so zero chars read means end of stream.
                if (read <= 0) {
                    read = -1;
                }
                return read;
            }
        }
        catch (Throwable e) {
            IOException ex = new IOException("Reader is closed");
            throw ex;
        }
    }

    /**
     * Skip a specified number of chars.
     *
     * @param n the number of chars to skip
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
                // Skipped replay chars stay in the buffer, but skipped live chars are never
                // buffered, so a later rollback cannot return them. For example, with 5 replay
                // chars left and n = 8, the 5 are passed over and 3 more are skipped in the
                // underlying reader.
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
                return (skipped + reader.skip(n));
            }
        }
        catch (Throwable e) {
            IOException ex = new IOException("Reader is closed");
            throw ex;
        }
    }

    /**
     * Returns true if buffered chars are pending or the underlying
     * reader is ready.
     *
     * @return true if the reader has characters to process
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public boolean ready() throws IOException {
        synchronized (lock) {
            // Returns true whenever a rollback is pending, without asking the underlying reader.
            if (back >= 0) {
                return true;
            }
            return reader.ready();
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
    public void mark(int readlimit) throws IOException {
        // The readlimit is ignored: marking discards all buffered chars, so reset() replays only
        // chars read after this call.
        commit();
    }

    /**
     * Reset the read operation pointer to the marked position (ie. before
     * the first char for which the read did not return a valid char).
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
        reader = null;
    }

    /***********/
    /* TransactionReader Methods */
    /***********/

    /**
     * Get a number of chars from the stream.
     *
     * @param n number of chars to process as a transaction (or
     * 0 or less for all).
     *
     * @return a char array.
     *
     * @throws java.io.IOException if an I/O error occurs.
     */
    public char[] getChars(int n) throws IOException {
        // Chars read here are also kept in the replay buffer until commit(), so a rollback returns
        // them again; n of 0 or less reads to end of stream.
        StringBuffer buffer = new StringBuffer();
        int c = 0;
        if (n <= 0) {
            while ((c = read()) >= 0) {
                buffer.append((char)c);
            }
        }
        else {
            while (n > 0) {
                c = read();
                if (c < 0) {
                    break;
                }
                buffer.append((char)c);
                --n;
            }
        }
        return buffer.toString().toCharArray();
    }
}
