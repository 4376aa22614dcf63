package com.welbenex.etp.transaction.queue;

import java.util.Enumeration;
import java.util.Properties;

/**
 * This class represents a Message in a Queue
 */

public class QueueMessage {
	public static final String SESSION = "SESSION";
	public static final String TO = "TO";
	public static final String FROM = "FROM";
	public static final String BCC = "BCC";
	public static final String CC = "CC";
	public static final String DATE = "DATE";
	public static final String SUBJECT = "SUBJECT";
	public static final String CONTENTID = "CONTENTID";
	public static final String CONTENTMD5 = "CONTENTMD5";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DISPOSITION = "DISPOSITION";
	public static final String FILENAME = "FILENAME";
	public static final String CONTENTLANGUAGE = "CONTENTLANGUAGE";
	public static final String HEADERLINE = "HEADERLINE";
	public static final String HEADERNAME = "HEADERNAME";
	public static final String HEADERVALUE = "HEADERVALUE";
	public static final String CONTENTTYPE = "CONTENTTYPE";
	public static final String ENCODING = "ENCODING";
	public static final String DATE_RECEIVED = "DATERECEIVED";
	public static final String MCC = "MCC";
	public static final String ASA = "ASA";
	public static final String PARTITION = "PARTITION";
	
	private Properties headers;
	private Object body;
	
	/**
	 * Construct a QueueMessage
	 */
	public QueueMessage(){
	}
	
	/**
	 * Construct a QueueMessage
	 * 
	 * @param body The body
	 */
	public QueueMessage(Object body){
		this.body = body;
	}
	
	/**
	 * Does this Message Have Headers
	 * @return boolean
	 */
	public boolean hasHeaders(){
		return headers != null;
	}
	
	/**
	 * Properties of the message
	 * @return Properties
	 */
	public Properties getProperties(){
		// This is null until a property has been set; check hasHeaders first.
		return headers;
	}
	
	/**
	 * Set a property
	 * @param key
	 * @param value
	 */
	public void setProperty(Object key, Object value){
		// Headers are created lazily, so hasHeaders stays false until the first property is set.
		if(headers == null) headers = new Properties();
		// Properties is a Hashtable, so a null key or value throws NullPointerException.
		headers.put(key, value);
	}

	/**
	 * Get a property
	 * @param key
	 */
	public Object getProperty(Object key){
		if(headers == null) return null;
		// Null means either no headers at all or no such key.
		return headers.get(key);
	}
	
	/**
	 * Set the body
	 * @param body
	 */
	public void setBody(Object body){
		this.body = body;
	}
	
	/**
	 * Get the body
	 * @return Object
	 */
	public Object getBody(){
		return this.body;
	}
	
	/** Get the body as a String
	 * @return String - The body as a String
	 */
	@Override
    public String toString(){
        if(body == null) {
            // Returns null rather than the text "null", unlike the null body in
            // toDescriptiveString, which prints "null".
            return null;
        }
        if(body instanceof byte[]){
            // Decodes with the JVM default charset, so the same bytes can give different text on
            // differently configured hosts.
            return new String((byte[])body);
        }
        return String.valueOf(body);
    }
	
	/**
	 * Stringify the message
	 * @return string
	 */
	public String toDescriptiveString(){
		StringBuffer result = new StringBuffer();
		String nl = "\n";
		
		if(headers != null){
			result.append("Headers:").append(nl);
			// Hashtable enumeration order is unspecified, so header lines may appear in any order.
			Enumeration<Object> e = headers.keys();
			while(e.hasMoreElements()){
				Object key = e.nextElement();
				Object value = headers.get(key);
				result.append(key).append('=').append(value).append(nl);
			}
			result.append(nl);
		}
		result.append("Body:").append(nl);
		if(body instanceof byte[]){
			result.append(new String((byte[])body));
		} else {
			result.append(body);
		}
		return result.toString();
	}
}
