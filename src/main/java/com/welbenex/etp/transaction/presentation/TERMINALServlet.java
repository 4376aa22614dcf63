/*
 * Concrete servlet class that takes all its behaviour from TERMINALServletMT unchanged.
 */
package com.welbenex.etp.transaction.presentation;

public class TERMINALServlet extends TERMINALServletMT {
	private static final long serialVersionUID = -5136891134086747890L;
}
