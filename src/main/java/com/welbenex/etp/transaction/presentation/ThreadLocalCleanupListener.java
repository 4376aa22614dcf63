/*
 * Hooks into the servlet container's request lifecycle so that, when each request ends, the
 * execution runtime's classes release state left on the worker thread, which the container may
 * reuse for later requests.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.Bignum;
import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.SmartHeap;
import com.welbenex.ecs.exec.SqlCursor;
import com.welbenex.ecs.exec.Subscript;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.smartheap.SmartHeapManager;

import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.annotation.WebListener;

/**
 * The annotation lets the container find and register this listener without a deployment
 * descriptor entry.
 */
@WebListener
public class ThreadLocalCleanupListener implements ServletRequestListener {

    /**
     * Nothing is prepared when a request starts, because all the work happens when the request is
     * destroyed.
     */
    @Override
    public void requestInitialized(ServletRequestEvent event) {
    }

    // Releases the runtime's per-thread state once the request has finished.
    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        SmartHeapManager.cleanup();
        Bignum.release();
        CobolBase.execSql.remove();
        Context.release();
        SmartHeap.cleanup();
        SqlCursor.release();
        Subscript.release();
        Variable.release();
    }

}
