/*
 * Base for messages handed to the dispatcher. Each instance takes an id from a shared static
 * counter, keeps its transaction name fixed, and carries a primary and an alternate PCB for
 * subclasses to fill in. Waiting time needs setWaitingStart before setWaitingDuration, and the
 * duration is in nanoseconds. User, terminal and trace values are read from the primary PCB.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.ims.PCB;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An abstract message to the MPSSession.
 */
public abstract class AbsMpsMessage
implements MpsMessage {
    /**
     * incrementAndGet is atomic, so messages built on different threads get distinct ids; the
     * first message gets 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    private final int id;
    private final String trxName;
    private long trxStartTime;
    private long trxWaitingStartTime; //when a message is moved to the waiting queue
    private long trxWaitingDuration;

    protected PCB pcb;
    protected PCB altpcb;

    /**
     * Creates an Io-Object with the given transaction name.
     * @param trx the transaction
     */
    public AbsMpsMessage(String trx) {
        this.trxName = trx;
        this.id = nextId.incrementAndGet();
        pcb = new PCB();
        altpcb = new PCB();
    }

    @Override
    public int getMessageID() {
        return id;
    }

    @Override
    public String getTrx() {
        return trxName;
    }

    @Override
    public long getTrxStartTime() {
        return trxStartTime;
    }

    @Override
    public void setTrxStartTime(long trxStartTime) {
        this.trxStartTime = trxStartTime;
    }

    @Override
    public void setWaitingStart() {
        this.trxWaitingStartTime = System.nanoTime();
    }

    @Override
    public void setWaitingDuration() {
        // The start must be set first; otherwise it is still 0 and the difference is meaningless.
        this.trxWaitingDuration = (System.nanoTime() - trxWaitingStartTime);
    }

    @Override
    public long getWaitingDuration() {
        return this.trxWaitingDuration;
    }

    /**
     * Reads through getPcb, so a subclass overriding it also changes this value.
     */
    @Override
    public String getUserID() {
        return getPcb().getUserId();
    }

    @Override
    public String getTerminalName() {
        return getPcb().getTerminalName();
    }

    @Override
    public boolean getTrace() {
        return getPcb().getTrace();
    }

    public PCB getPcb() {
        return pcb;
    }

    public PCB getAltPcb() {
        return altpcb;
    }
}
