/*
 * Releases, in one static call, each piece of per-thread runtime state used here: heap managers,
 * numeric, SQL, cursor, subscript and variable resources, and RACLookup state.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecc.RACLookup;
import com.welbenex.ecs.exec.Bignum;
import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.SmartHeap;
import com.welbenex.ecs.exec.SqlCursor;
import com.welbenex.ecs.exec.Subscript;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.smartheap.SmartHeapManager;

public class ThreadLocalResources {
	
	// Releases the runtime's thread-local resources for the current thread
	@SuppressWarnings("removal")
	public static void cleanupAll() {
		
		SmartHeapManager.cleanup();

		Bignum.release();
		// Cleared by calling remove on the static execSql field directly rather than through a
		// release method.
		CobolBase.execSql.remove();
		
		Context.release();
		
		SmartHeap.cleanup(); 
		
		SqlCursor.release();
		
		Subscript.release();
		
		Variable.release();
		
		RACLookup.release();
		
	}

}
