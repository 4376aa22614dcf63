/*
 * Concrete servlet class that takes all its behaviour from HTMLServletMT unchanged.
 */
package com.welbenex.etp.transaction.presentation;

public class HTMLServlet extends HTMLServletMT {
	private static final long serialVersionUID = 329237557623324405L;
}
