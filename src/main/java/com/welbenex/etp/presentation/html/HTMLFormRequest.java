package com.welbenex.etp.presentation.html;

import com.welbenex.etp.presentation.api.FormRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The input of a browser terminal: the parameters of its request (field ids, DFH_CURSOR, the DFH_* key
 * pressed), copied when the request comes in, and the CSP nonce its answer's scripts carry.
 */
public class HTMLFormRequest implements FormRequest {

	private static final String CSP_NONCE_ATTRIBUTE = "cspNonce";

	private final Map<String, String[]> parameters;
	private final String nonce;

	public HTMLFormRequest(HttpServletRequest request) {
		// The parameters are copied into a read-only map when the request comes in. The copy is
		// shallow, so the value arrays are those of the request's own map.
		this.parameters = Collections.unmodifiableMap(new HashMap<String, String[]>(request.getParameterMap()));
		Object nonce = request.getAttribute(CSP_NONCE_ATTRIBUTE);
		this.nonce = nonce == null ? null : nonce.toString();
	}

	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// Only the first of several values is returned; an absent parameter, or one with no
		// values, gives null.
		return values == null || values.length == 0 ? null : values[0];
	}

	public Map<String, String[]> getParameterMap() {
		return parameters;
	}

	/** @return the CSP nonce of the request (CSPNonceFilter), null if none */
	public String getNonce() {
		return nonce;
	}

}
