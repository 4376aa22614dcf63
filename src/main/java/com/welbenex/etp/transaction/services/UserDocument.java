package com.welbenex.etp.transaction.services;

/**
 * A document of the DOCUMENT service, which WEB SEND DOCTOKEN sends.
 */
public interface UserDocument {

	/**
	 * Write the document as bytes.
	 *
	 * @param asis true to send it without code page conversion
	 * @param characterSet the client's character set, or null for the server's
	 */
	void retrieve(boolean asis, String characterSet, TransactionOutputStream outputStream);

	/**
	 * Write the document as text.
	 *
	 * @param asis true to send it without code page conversion
	 * @param characterSet the client's character set, or null for the server's
	 */
	void retrieve(boolean asis, String characterSet, TransactionWriter writer);
}
