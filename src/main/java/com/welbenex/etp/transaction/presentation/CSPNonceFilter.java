package com.welbenex.etp.transaction.presentation;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

//add as needed
//<filter>
//<display-name>CSP Nonce Filter</display-name>
//<filter-name>CSPNonceFilter</filter-name>
//<filter-class>com.welbenex.etp.transaction.presentation.CSPNonceFilter</filter-class>
//</filter>
//<filter-mapping>
//  <filter-name>CSPNonceFilter</filter-name>
//  <url-pattern>/*</url-pattern>
//</filter-mapping>

public class CSPNonceFilter implements Filter {

    /**
     * 32 bytes give a 256-bit nonce, which Base64 encodes to 44 characters (including one '='
     * pad).
     */
    private static final int NONCE_SIZE = 32; // Size of the nonce in bytes

    private static final String CSP_NONCE_ATTRIBUTE = "cspNonce"; // Attribute name for nonce in the request

    // SecureRandom instance for generating cryptographically secure nonce
    private SecureRandom secureRandom = new SecureRandom();

    /**
     * Headers are set before chain.doFilter so they are in place before any downstream code writes
     * and commits the response.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Cast to HTTP-specific request and response
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // These casts assume an HTTP container; any other request type fails here with
        // ClassCastException.
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String requestURI = httpRequest.getRequestURI();

        // Only URIs ending in these two exact suffixes get a fresh nonce and a CSP header; every
        // other response gets only X-Frame-Options.
        if (requestURI != null && (requestURI.endsWith("servlet") || requestURI.endsWith("SERVLET"))) {

            // Generate a 256-bit random nonce
            byte[] nonceBytes = new byte[NONCE_SIZE];
            // Each matching request gets its own nonce, drawn from the one generator the filter
            // instance holds.
            secureRandom.nextBytes(nonceBytes);

            // Encode the nonce to a Base64 string for inclusion in headers and scripts
            String nonce = Base64.getEncoder().encodeToString(nonceBytes);

            // Make the nonce available to downstream components
            httpRequest.setAttribute(CSP_NONCE_ATTRIBUTE, nonce);

            // Set the Content Security Policy header with the generated nonce
            httpResponse.setHeader("Content-Security-Policy",
                    " object-src 'none'; " + // Disable plugins like Flash and Java
                            "script-src 'self' 'nonce-" + nonce + "'");

            // Set X-Frame-Options to SAMEORIGIN to prevent clickjacking
            httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
        }
        else {
            // Both branches set this header, so every filtered response carries it.
            httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
        }

        // Continue processing the request through the filter chain
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
