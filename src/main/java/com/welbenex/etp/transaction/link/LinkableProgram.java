package com.welbenex.etp.transaction.link;

/**
 * A program of the application: an instance of its Linkable class, run in the program's transaction
 * environment.
 */
class LinkableProgram extends Program
{
	LinkableProgram(Linkable linkable)
	{
		this.linkable = linkable;
		// The same object is both run and closed: Program.close() closes programToLink.
		this.programToLink = linkable;
	}

	/**
	 * Joins the program to its transaction environment and runs it.
	 *
	 * @return the COMMAREA bytes the program hands back, or null when it was linked to without one
	 */
	@Override
	protected byte[] doLink(CommArea commArea, CommChannel userAgent, boolean commitOnReturn)
	{
		// Set again on every link, so a reused instance never keeps an older environment.
		this.linkable._setTransactionEnvironment(this.transactionEnvironment);
		byte[] result = this.linkable.link(commArea, userAgent);
		// A link without a COMMAREA drops whatever the program returns, so Program.link never
		// copies bytes into a null COMMAREA.
		return commArea == null ? null : result;
	}
}
