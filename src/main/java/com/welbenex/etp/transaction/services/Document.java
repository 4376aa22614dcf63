package com.welbenex.etp.transaction.services;

/**
 * The DOCUMENT service: the documents a transaction creates, by their tokens.
 */
public interface Document {

	/**
	 * @return the document of the token (EXEC CICS DOCUMENT CREATE DOCTOKEN)
	 */
	UserDocument getUserDocument(String docToken);
}
