/*
 * Carries out WEB transaction commands against the servlet request and response held in the
 * transaction environment. These commands read headers, form fields and cookies, extract request
 * attributes, receive the body, send text, HTML or stored documents, and write headers and
 * cookies. Each command finds an operand by looking up a tag name in TransactionTags, uses the
 * returned position as an index into params, and writes results back through IDatatype. The
 * request, response, body streams and browse cursors stay in fields across calls, so STARTBROWSE,
 * READNEXT and ENDBROWSE must come in that order. Streams made by the first receive or send are
 * committed or rolled back at end or abend, and then terminate drops them; failures surface as
 * TransactionException with numeric codes.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Web extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Web {
    /**
     * Used only by handleAndThrowTransactionException, which logs every wrapped runtime exception
     * at SEVERE with its stack trace before rethrowing.
     */
    private static final Logger LOGGER = Logger.getLogger(Web.class.getName());
    public static final boolean PEDANTIC_SCHEME_VERIFICATION = false;
    /**
     * Set by each send, to the DOCTOKEN operand or to null when that tag is absent, and read back
     * by retrieve and dump. Because send clears it first, retrieve fails with 16,2 after any send
     * that carried no DOCTOKEN.
     */
    protected String docToken;
    /**
     * Cached on first lookup by getHttpServletRequest and kept until terminate, so every command
     * in one transaction sees the same request object.
     */
    private HttpServletRequest httpServletRequest;
    /**
     * Cached on first lookup by getHttpServletResponse, which also records schemeHttp at that
     * moment; cleared by terminate.
     */
    private HttpServletResponse httpServletResponse;
    /**
     * Cursor for a header browse: non-null only between startBrowseHeader and endBrowseHeader.
     * While it is null, readNextHeader and endBrowseHeader fail with 16,4.
     */
    private Enumeration<String> headerNames;
    /**
     * Cursor for a form-field browse, with the same null-means-no-browse rule as headerNames.
     */
    private Enumeration<String> parameterNames;
    /**
     * At most one of reader and inputStream is created, by the first receive, depending on whether
     * that call asked for text or bytes. Later receives reuse it, and commit, rollback and
     * terminate act on it.
     */
    private TransactionReader reader;
    private TransactionInputStream inputStream;
    /**
     * At most one of writer and outputStream is created, by the first send that produces output.
     * The session attribute "exci" decides which one, and later sends reuse it.
     */
    private TransactionWriter writer;
    private TransactionOutputStream outputStream;
    /**
     * Snapshot of the request cookies for browsing or lookup. startBrowseCookie replaces a null
     * array from the request with an empty one so that a browse over no cookies ends with code 20.
     */
    private Cookie[] cookies;
    /**
     * Browse position into cookies: -1 means no browse is active, 0 is set by startBrowseCookie,
     * and each readNextCookie advances it by one.
     */
    private int cookieCounter = -1;
    /**
     * Document service fetched once from the environment by getUserDocument and reused for every
     * later DOCTOKEN lookup.
     */
    private Document documentService;
    /**
     * Becomes true once send has written TEXT or HTML output; abort and rollback reset it, and
     * hasCustomContent reports it.
     */
    private boolean customContentSent = false;

    /**
     * True when the request scheme, lower-cased, starts with "http". It is only set inside
     * getHttpServletResponse and only reported by dump.
     */
    private boolean schemeHttp;
    /**
     * Remembers whether the previous receive carried NOTRUNCATE. When it did not, the next receive
     * calls rollback on the open stream before reading again.
     */
    private boolean noTruncateReceive;

    /**
     * Maps a 6-bit value to the standard Base64 alphabet: 0..25 give 'A'..'Z', 26..51 give
     * 'a'..'z', 52..61 give '0'..'9', 62 gives '+' and 63 gives '/'. For example 27 gives 'b' and
     * 53 gives '1'; any value outside 0..63, negatives included, yields the padding character '='.
     */
    private char toCookieChar(final int n) {
        if (n >= 0 && n <= 25)
            return (char)('A' + n);
        if (n >= 26 && n <= (26 + 25))
            return (char)('a' + (n - 26));
        if (n >= 52 && n <= (52 + 9))
            return (char)('0' + (n - 52));
        if (n == (62)) return '+';
        if (n == (62 + 1)) return '/';

        return '=';
    }

    /**
     * Inverse of toCookieChar: 'b' gives 1 + 26 = 27 and '1' gives 1 + 52 = 53. Any other
     * character, '=' included, yields 0, which cannot be told apart from 'A'.
     */
    private int fromCookieChar(final char ch) {
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A';
        if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + (26);
        if (ch >= '0' && ch <= '9')
            return ch - '0' + (52);
        if (ch == '+')
            return (62);
        if (ch == '/')
            return (62 + 1);
        return 0;
    }

    /**
     * Returns its argument as is, so write sends version-0 cookie values exactly as the caller
     * supplied them.
     */
    private String toCookieValue(final String text) {
        return text;
    }

    /**
     * Returns its argument as is, so getCookie hands version-0 cookie values back exactly as the
     * request carried them.
     */
    private String fromCookieValue(final String text) {
        return text;
    }

    /**
     * Fetches the request from the environment under the key "http.servlet.request" and caches it.
     * If the environment has none, the field stays null and the next call asks again.
     */
    private HttpServletRequest getHttpServletRequest(final TransactionEnvironment environ) {
        if (httpServletRequest == null) {
            httpServletRequest = (HttpServletRequest) environ.getObject("http.servlet.request");
        }
        return httpServletRequest;
    } /*
       * end getHttpServletRequest()
       */

    private HttpServletResponse getHttpServletResponse(final TransactionEnvironment environ) {
        // The scheme check sits inside the null guard, so it runs at most once per cached
        // response. It reads only the request already cached by an earlier call. For example,
        // "HTTPS" lower-cases to "https" and sets schemeHttp true, while a null scheme becomes
        // "unknown" and sets it false.
        if (httpServletResponse == null) {
            httpServletResponse = (HttpServletResponse) environ.getObject("http.servlet.response");
            try {
                if (httpServletRequest != null) {
                    String scheme = httpServletRequest.getScheme();
                    String lowerCase;
                    if (scheme != null) lowerCase = scheme.toLowerCase();
                    else lowerCase = "unknown";
                    schemeHttp = lowerCase.startsWith("http");
                }
            } catch (RuntimeException rte) {
                // handleAndThrowTransactionException always throws, so a runtime failure here
                // never reaches the return below.
                handleAndThrowTransactionException(rte);
            }
        }
        return httpServletResponse;
    } /*
       * end getHttpServletResponse()
       */

    private HttpServletRequest verifyServletRequest(final TransactionEnvironment environ) {
        // Used by every command that must read the request. A missing request is reported
        // uniformly as 16,1 before any operand is looked at.
        HttpServletRequest request = getHttpServletRequest(environ);
        if (request == null) {
            throw new TransactionException(16, 1);
        }
        return request;
    } /*
       * end verifyServletRequest()
       */

    @Override
    public void startBrowseHeader(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Takes a fresh enumeration of header names. Calling start again during a browse silently
        // replaces the old cursor and restarts from the first header.
        HttpServletRequest request = verifyServletRequest(environ);
        try {
            headerNames = request.getHeaderNames();
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }
    } /*
       * end startBrowseHeader()
       */

    @Override
    public void readHeader(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params) {
        // Reads one header by name, optionally picking the n-th occurrence with INDEX. The full
        // length goes to VALUELENGTH and at most VALUELENGTH characters go to VALUE. The name
        // itself is never written back.
        String name = null;
        HttpServletRequest request = verifyServletRequest(environ);
        /*
         * WEB READ HTTPHEADER|NAMELENGTH
         */
        int index = tags.indexOf("HTTPHEADER");
        // NAMELENGTH only ever shortens the name: the combined test reduces to 0 <= len <
        // name.length(). For example, "Accept-Language" with NAMELENGTH 6 becomes "Accept", while
        // a negative length or one of 15 or more leaves the name whole.
        int nlenTag = tags.indexOf("NAMELENGTH");
        try {
            if (index >= 0) {
                name = ParameterParser.toString(params[index]);
                if (name != null) {
                    if (nlenTag >= 0) {
                        int len = ParameterParser.toInt(params[nlenTag]);
                        if (((len >= 0) && (len != name.length())) && (len < name.length())) {
                            name = name.substring(0, len);
                        }
                    } // end if(nlen...)
                } // end if(name...)
            } // end if(index...)
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }

        // A missing HTTPHEADER tag, or a null operand, turns the name into the empty string, which
        // is then looked up like any other name.
        if (name == null) {
            name = "";
        }
        boolean overflow = false;
        int length = -1;
        /*
         * WEB READ HTTPHEADER|VALUE|VALUELENGTH|INDEX
         */
        index = tags.indexOf("VALUE");
        // A VALUELENGTH of zero or less is rejected with 22,1 before the header is looked up at
        // all.
        int vlenTag = tags.indexOf("VALUELENGTH");
        if (vlenTag >= 0) {
            length = ParameterParser.toInt(params[vlenTag]);
            if (length <= 0) {
                throw new TransactionException(22, 1);
            }
        } // end if(vlen...)
        int pos = -1;
        // INDEX counts occurrences of a repeated header from zero. Without the tag pos stays -1
        // and the plain getHeader path below is used.
        int tmpIndex = tags.indexOf("INDEX");
        if (tmpIndex >= 0) {
            pos = ParameterParser.toInt(params[tmpIndex]);
        }
        String value = null;
        if (pos >= 0) {
            // The status is computed before pos is counted down, so it reflects the requested
            // index: INDEX 2 reports a missing occurrence as 13,102.
            int statusCode = (100 + pos);
            Enumeration<String> e = request.getHeaders(name);
            boolean found = false;
            // skip to the requested occurrence of the header
            while (((found = e.hasMoreElements()) == true) && (pos > 0)) {
                e.nextElement();
                --pos;
            }
            if (!found) {
                throw new TransactionException(13, statusCode);
            }
            Object object = e.nextElement();
            if (object == null) {
                throw new TransactionException(13, statusCode);
            }
            value = object.toString();
        }
        else {
            // Without INDEX the first value of the header is used. An absent header fails with
            // 13,1, and the exception carries the header name.
            value = request.getHeader(name);
            if (value == null) {
                throw new TransactionException(name, 13, 1);
            }
        } // end else()
        if (value == null) {
            value = "";
        }
        try {
            // The true length is stored in VALUELENGTH before truncation. For example, a
            // 40-character value with VALUELENGTH 16 sets VALUELENGTH to 40, puts the first 16
            // characters in VALUE, and then fails with 22,2.
            if (length >= 0) {
                ((IDatatype) (params[vlenTag])).fromInt(value.length());
                if (value.length() > length) {
                    overflow = true;
                    value = value.substring(0, length);
                }
            } // end if(length...)
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }
        ((IDatatype) (params[index])).fromText(value);
        // The overflow is raised only after VALUE has been filled, so the caller still receives
        // the truncated text along with the condition.
        if (overflow) {
            throw new TransactionException(22, 2);
        }
    } /*
       * end readHeader()
       */

    @Override
    public void readNextHeader(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // The request is checked before the browse cursor, so a missing request reports 16,1 even
        // when no browse was started.
        HttpServletRequest request = verifyServletRequest(environ);
        // Requires an earlier startBrowseHeader; without it the cursor is null and the call fails
        // with 16,4.
        if (headerNames == null) {
            throw new TransactionException(16, 4);
        }
        // An exhausted cursor reports 20, the end-of-browse condition, and leaves the cursor in
        // place for endBrowseHeader.
        if (headerNames.hasMoreElements() == false) {
            throw new TransactionException(20);
        }
        Object object = headerNames.nextElement();
        if (object == null) {
            throw new TransactionException(20);
        }
        String name = object.toString();
        /*
         * WEB READNEXT HTTPHEADER|NAMELENGTH
         */
        // 1 = negative NAMELENGTH, 4 = name truncated, 5 = value truncated
        int reason = 0;
        int index = tags.indexOf("HTTPHEADER");

        int nlen = -1;
        // A negative NAMELENGTH is treated as zero, which empties the name and records reason 1
        // even though the name data is still returned.
        int nlenTag = tags.indexOf("NAMELENGTH");
        try {
            if (nlenTag >= 0) {
                nlen = ParameterParser.toInt(params[nlenTag]);
                if (nlen < 0) {
                    nlen = 0;
                    reason = 1;
                }
                ((IDatatype) (params[nlenTag])).fromInt(name.length());
                if (name.length() > nlen) {
                    // Only the first reason is kept, so a negative length (1) is never overwritten
                    // by the truncation reason (4).
                    if (reason == 0) {
                        reason = 4;
                    }
                    name = name.substring(0, nlen);
                } // end if(name...)
            } // end if(nlen...)
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }

        // The name is written only when HTTPHEADER is present; NAMELENGTH is still updated either
        // way.
        if (index >= 0) {
            ((IDatatype) (params[index])).fromText(name);
        } // end if(index...)
          /*
           * WEB READNEXT HTTPHEADER|VALUE|VALUELENGTH
           */
        index = tags.indexOf("VALUE");
        int vlen = -1;
        int vlenTag = tags.indexOf("VALUELENGTH");
        // A non-positive VALUELENGTH fails with 22,1 after the cursor has already advanced, so
        // that header is not offered again by the next readNextHeader.
        if (vlenTag >= 0) {
            vlen = ParameterParser.toInt(params[vlenTag]);
            if (vlen <= 0) {
                throw new TransactionException(22, 1);
            }
        } // end if(vlen...)
        // The value is looked up with the untruncated name taken from the enumeration, not with
        // the possibly shortened name written to HTTPHEADER.
        String value = request.getHeader(object.toString());
        if (value == null) {
            throw new TransactionException(13, 1);
        }
        try {
            if (vlen >= 0) {
                ((IDatatype) (params[vlenTag])).fromInt(value.length());
                if (value.length() > vlen) {
                    // A name problem (1 or 4) takes precedence over value truncation (5) because a
                    // reason is set only while it is still zero.
                    if (reason == 0) {
                        reason = 5;
                    }
                    value = value.substring(0, vlen);
                } // end if(value...)
            } // end if(vlen...)
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }

        ((IDatatype) (params[index])).fromText(value);

        // One exception covers every truncation case, and it comes after both the name and the
        // value have been written.
        if (reason != 0) {
            throw new TransactionException(22, reason);
        }
    } /*
       * end readNextHeader()
       */

    @Override
    public void endBrowseHeader(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Without an active browse the request is verified first, so a missing request reports
        // 16,1 rather than 16,4.
        if (headerNames == null) {
            verifyServletRequest(environ);
            throw new TransactionException(16, 4);
        }
        // Clearing the cursor ends the browse; a following readNextHeader fails with 16,4 until
        // startBrowseHeader is called again.
        headerNames = null;
    } /*
       * end endBrowseHeader()
       */

    @Override
    public void startBrowseField(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        HttpServletRequest request = verifyServletRequest(environ);
        // Unlike startBrowseHeader, this call has no runtime-exception wrapping, so a container
        // exception propagates unchanged.
        parameterNames = request.getParameterNames();
    } /*
       * end startBrowseField()
       */

    @Override
    public void readField(final TransactionEnvironment environ, final TransactionTags tags, final Object[] params) {
        HttpServletRequest request = verifyServletRequest(environ);
        /*
         * WEB READ FORMFIELD|NAMELENGTH[|VALUE|VALUELENGTH]
         */
        String name = ParameterParser.getString(tags, params, "FORMFIELD", "NAMELENGTH");
        // When no name is obtained the call does nothing and raises no condition, leaving VALUE
        // untouched.
        if (name != null) {
            String value = request.getParameter(name);
            // try again with the trimmed name
            if (value == null) {
                // For example, a FORMFIELD of "  qty " that finds no parameter is retried as
                // "qty". Only the lookup uses the trimmed name.
                name = name.trim();
                value = request.getParameter(name);
            }
            if (value != null) {
                ParameterParser.setString(tags, params, "VALUE", "VALUELENGTH", value);
            } else {
                // The field is reported missing with 13,1 only after both the exact and the
                // trimmed lookups have failed.
                throw new TransactionException(13, 1);
            }
        } // end if(name...)
    } /*
       * end readField()
       */

    @Override
    public void readNextField(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        HttpServletRequest request = verifyServletRequest(environ);
        // Requires startBrowseField; a null cursor fails with 16,4, and an exhausted one reports
        // 20.
        if (parameterNames == null) {
            throw new TransactionException(16, 4);
        }
        if (parameterNames.hasMoreElements() == false) {
            throw new TransactionException(20);
        }
        Object object = parameterNames.nextElement();
        if (object == null) {
            throw new TransactionException(20);
        }
        String name = object.toString();
        // The field name is delivered before its value is looked up, so the caller has the name
        // even if the value lookup then fails with 13,1.
        ParameterParser.setString(tags, params, "FORMFIELD", "NAMELENGTH", name);
        // getParameter returns only the first value of a parameter that was sent several times.
        String value = request.getParameter(name);
        if (value != null) {
            ParameterParser.setString(tags, params, "VALUE", "VALUELENGTH", value);
        } else {
            throw new TransactionException(13, 1);
        }
    } /*
       * end readNextField()
       */

    @Override
    public void endBrowseField(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        if (parameterNames == null) {
            verifyServletRequest(environ);
            throw new TransactionException(16, 4);
        }
        parameterNames = null;
    } /*
       * end endBrowseField()
       */

    @Override
    public void startBrowseCookie(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        HttpServletRequest request = verifyServletRequest(environ);
        // getCookies returns null when the request has no cookies. The empty array used instead
        // makes readNextCookie report 20 rather than 16,4.
        cookies = request.getCookies();
        if (cookies == null) {
            cookies = new Cookie[0];
        }
        // Setting the counter to 0 is what marks the browse as active for readNextCookie and
        // endBrowseCookie.
        cookieCounter = 0;
    } /*
       * end startBrowseCookie()
       */

    @Override
    public void readCookie(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        /*
         * Return the cookie whose name matches that in NAMELENGTH.
         *
         * WEB READ COOKIE|NAMELENGTH
         */
        HttpServletRequest request = verifyServletRequest(environ);
        // Without a prior browse the cookies are fetched here. The counter stays -1, so
        // readNextCookie still reports 16,4 until startBrowseCookie runs.
        if (cookies == null) {
            cookies = request.getCookies();
        }
        String cookieName = ParameterParser.getString(tags, params, "COOKIE", "NAMELENGTH");
        if (cookieName != null) {
            Cookie cookie = null;
            if (cookies != null) {
                Object object = null;
                // Linear scan with case-sensitive name comparison; the first match wins and null
                // array entries are skipped.
                for (int i = 0; i < cookies.length; ++i) {
                    object = cookies[i];
                    if (object == null) {
                        continue;
                    }
                    if (cookies[i].getName().equals(cookieName) == true) {
                        cookie = cookies[i];
                        break;
                    }
                } // end for(i)
            } // end if(cookies...)
            if (cookie == null) {
                // A missing cookie fails with 13,1 and the exception carries the requested cookie
                // name.
                throw new TransactionException(cookieName, 13, 1);
            }
            // Fills the attribute operands; the COOKIE name operand is not rewritten on this path.
            this.getCookie(cookie, environ, tags, params);
        } // end if(cookieName...)
    } /*
       * end readCookie()
       */

    private void getCookie(final Cookie cookie, final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Each attribute is written only where its tag is present. Null strings from the cookie
        // become empty strings, and any runtime failure is logged and wrapped as 130,100 or, for a
        // null pointer, 130,602.
        try {
            String text;
            text = cookie.getComment();
            if (text == null) {
                text = "";
            }
            ParameterParser.setString(tags, params, "COMMENT", "COMMENTLENGTH", text);

            text = cookie.getDomain();
            if (text == null) {
                text = "";
            }
            ParameterParser.setString(tags, params, "DOMAIN", "DOMAINLENGTH", text);

            int index = tags.indexOf("MAXAGE");
            if (index >= 0) {
                ((IDatatype) (params[index])).fromInt(cookie.getMaxAge());
            } // end if(index...)
            text = cookie.getPath();
            if (text == null) {
                text = "";
            }
            ParameterParser.setString(tags, params, "PATH", "PATHLENGTH", text);

            index = tags.indexOf("SECURE");
            if (index >= 0) {
                ((IDatatype) (params[index])).fromInt(cookie.getSecure() ? 194 : 196);
            }
            int version = cookie.getVersion();
            text = cookie.getValue();
            if (text == null) {
                text = "";
            }
            // Only cookies below version 1 go through fromCookieValue; version 1 and later values
            // are returned as stored.
            if (version < 1) {
                text = fromCookieValue(text);
            }
            ParameterParser.setString(tags, params, "VALUE", "VALUELENGTH", text);

            index = tags.indexOf("VERSION");
            if (index >= 0) {
                ((IDatatype) (params[index])).fromInt(cookie.getVersion());
            }
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }

    } /*
       * end getCookie()
       */

    @Override
    public void readNextCookie(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        /*
         * WEB READNEXT COOKIE|...|NAMELENGTH
         */
        HttpServletRequest request = verifyServletRequest(environ);
        // Falls back to the request cookies when no browse array exists. If the request has none,
        // the else branch below reports 16,4.
        if (cookies == null) {
            cookies = request.getCookies();
        }
        Cookie cookie = null;
        if (cookies != null) {
            // The exhaustion test comes first: with the counter at -1 and an empty array, -1 >= 0
            // is false, so the call falls through to the 16,4 check.
            if (cookieCounter >= cookies.length) {
                throw new TransactionException("No more cookies", 20);
            } else if (cookieCounter < 0) {
                throw new TransactionException("WEB READNEXT COOKIE had no WEB STARTBROWSE COOKIE",
                        16, 4);
            }
            // The current cookie is taken and the counter then advanced. With three cookies,
            // positions 0, 1 and 2 are returned, and the fourth call fails with 20.
            cookie = cookies[cookieCounter];
            ++cookieCounter;
        } // end if(cookies...)
        else {
            throw new TransactionException("WEB READNEXT COOKIE had no WEB STARTBROWSE COOKIE",
                    16, 4);
        }
        // A null entry in the array ends the call with 20 even though the counter has already
        // moved past it.
        if (cookie != null) {
            getCookie(cookie, environ, tags, params);
        } // end if(cookie...)
        else {
            throw new TransactionException("No more cookies", 20);
        }
        // The cookie name is written after all the attribute operands have been filled.
        String cookieName = cookie.getName();
        ParameterParser.setString(tags, params, "COOKIE", "NAMELENGTH", cookieName);
    } /*
       * end readNextCookie()
       */

    @Override
    public void endBrowseCookie(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // A counter of -1 means no browse is active. The request is verified first, so a missing
        // request reports 16,1 ahead of 16,4.
        if (cookieCounter < 0) {
            verifyServletRequest(environ);
            throw new TransactionException("WEB ENDBROWSE COOKIE had no WEB STARTBROWSE COOKIE",
                    16, 4);
        }
        // Clearing the array as well as the counter makes a later readCookie or readNextCookie
        // fetch the cookies from the request afresh.
        cookies = null;
        cookieCounter = -1;
    } /*
       * end endBrowseCookie()
       */

    @Override
    public void extract(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // REQUESTTYPE is answered without requiring a request, so it can test for an HTTP request
        // before other tags would fail with 16,1.
        int index = tags.indexOf("REQUESTTYPE");
        if (index >= 0) {
            if (getHttpServletRequest(environ) != null) {
                ((IDatatype) (params[index])).fromInt(2000); // HTTP request
            }
            else {
                ((IDatatype) (params[index])).fromInt(2001); // no HTTP request
            }
        } // end if(index...)
        int maxLength = -1;
        boolean overflow = false;
        String methodName = null;
        int nameLength = -1;
        // Every string attribute below follows one pattern. A present tag verifies the request,
        // and a negative length operand fails with 22,1. A missing length operand allows any size,
        // and a null value becomes "". The full text is stored, its real length is written back,
        // and a text longer than the buffer raises 22 after both are written.
        int mindex = tags.indexOf("HTTPMETHOD");
        if (mindex >= 0) {
            maxLength = -1;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("METHODLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("METHODLENGTH less than 0", 22,
                            1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // For example, METHODLENGTH 3 with a POST request stores "POST" in HTTPMETHOD, sets
            // METHODLENGTH to 4, then raises 22. This code never shortens the stored text.
            methodName = request.getMethod();
            if (methodName == null) {
                methodName = "";
            }
            ((IDatatype) (params[mindex])).fromText(methodName);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(methodName.length());
            }
            if (methodName.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("METHODLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String version = null;
        // Attributes are handled in the fixed order of this method, and the first exception stops
        // it, so tags handled after a failing one are left unwritten.
        mindex = tags.indexOf("HTTPVERSION");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("VERSIONLEN");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("VERSIONLEN less than 0", 22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // HTTPVERSION and PROTOCOL both come from getProtocol, so they receive the same text.
            version = request.getProtocol();
            if (version == null) {
                version = "";
            }
            ((IDatatype) (params[mindex])).fromText(version);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(version.length());
            }

            if (version.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("VERSIONLEN insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String pathName = null;
        mindex = tags.indexOf("PATH");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("PATHLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("PATHLENGTH less than 0", 22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // PATH takes getPathInfo, the part of the request path after the servlet path, which
            // is null, and so empty here, when nothing follows it.
            pathName = request.getPathInfo();
            if (pathName == null) {
                pathName = "";
            }
            ((IDatatype) (params[mindex])).fromText(pathName);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(pathName.length());
            }

            if (pathName.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("PATHLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String authName = null;
        mindex = tags.indexOf("AUTHTYPE");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("AUTHLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("AUTHLENGTH less than 0", 22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getAuthType is null for a request that was not authenticated, which is reported as
            // an empty string.
            authName = request.getAuthType();
            if (authName == null) {
                authName = "";
            }
            ((IDatatype) (params[mindex])).fromText(authName);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(authName.length());
            }

            if (authName.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("AUTHLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String contextPath = null;
        mindex = tags.indexOf("CONTEXTPATH");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("CONTEXTPATHLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("CONTEXTPATHLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // The context path is the part of the URI that selects the web application; for the
            // root application it is the empty string.
            contextPath = request.getContextPath();
            if (contextPath == null) {
                contextPath = "";
            }
            ((IDatatype) (params[mindex])).fromText(contextPath);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(contextPath.length());
            }

            if (contextPath.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("CONTEXTPATHLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String pathInfo = null;
        mindex = tags.indexOf("PATHTRANSLATED");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("PATHTRANSLATEDLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("PATHTRANSLATEDLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getPathTranslated maps the extra path to a file-system path and is null when there
            // is no extra path or it cannot be mapped.
            pathInfo = request.getPathTranslated();
            if (pathInfo == null) {
                pathInfo = "";
            }
            ((IDatatype) (params[mindex])).fromText(pathInfo);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(pathInfo.length());
            }

            if (pathInfo.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("PATHTRANSLATEDLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String query = null;
        mindex = tags.indexOf("QUERYSTRING");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            // Accepts either length tag name, checking the shorter QUERYSTRLENGTH first; if both
            // are present, only that one is used and updated.
            int mtag = tags.indexOf("QUERYSTRLENGTH");
            if (mtag < 0) {
                mtag = tags.indexOf("QUERYSTRINGLENGTH");
            }
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("QUERYSTRINGLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            query = request.getQueryString();
            if (query == null) {
                query = "";
            }
            ((IDatatype) (params[mindex])).fromText(query);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(query.length());
            }

            if (query.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                // Unlike the other attributes, this overflow message includes both lengths and the
                // full query text.
                String desc = "QUERYSTRINGLENGTH insufficient buffer size, value.length="
                        + query.length() + ", maxLength=" + nameLength + ", value='" + query + "'";
                throw new TransactionException(desc, 22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String remoteUser = null;
        mindex = tags.indexOf("REMOTEUSER");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("REMOTEUSERLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("REMOTEUSERLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getRemoteUser is null unless the request was authenticated, giving an empty string
            // here.
            remoteUser = request.getRemoteUser();
            if (remoteUser == null) {
                remoteUser = "";
            }
            ((IDatatype) (params[mindex])).fromText(remoteUser);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(remoteUser.length());
            }

            if (remoteUser.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("REMOTEUSERLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String requestedSessionID = null;
        mindex = tags.indexOf("REQUESTEDSESSIONID");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("REQUESTEDSESSIONIDLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("REQUESTEDSESSIONIDLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // This is the session ID the client sent, which may differ from or no longer match the
            // current session.
            requestedSessionID = request.getRequestedSessionId();
            if (requestedSessionID == null) {
                requestedSessionID = "";
            }
            ((IDatatype) (params[mindex])).fromText(requestedSessionID);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(requestedSessionID.length());
            }

            if (requestedSessionID.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("REQUESTEDSESSIONIDLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String requestURI = null;
        mindex = tags.indexOf("REQUESTURI");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("REQUESTURILENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("REQUESTURILENGTH less than 0", 22,
                            1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getRequestURI excludes the query string, so "/app/page?x=1" yields "/app/page".
            requestURI = request.getRequestURI();
            if (requestURI == null) {
                requestURI = "";
            }
            ((IDatatype) (params[mindex])).fromText(requestURI);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(requestURI.length());
            }

            if (requestURI.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("REQUESTURILENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        overflow = false;
        nameLength = -1;
        StringBuffer buffer = null;
        String requestURL = null;
        mindex = tags.indexOf("REQUESTURL");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("REQUESTURLLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("REQUESTURLLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getRequestURL returns a rebuilt URL as a StringBuffer. It is turned into a String so
            // its length can be checked like the others.
            buffer = request.getRequestURL();
            if (buffer == null) {
                requestURL = "";
            } else {
                requestURL = buffer.toString();
            }
            ((IDatatype) (params[mindex])).fromText(requestURL);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(requestURL.length());
            }

            if (requestURL.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("REQUESTURLLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        overflow = false;
        nameLength = -1;
        String servletPath = null;
        mindex = tags.indexOf("SERVLETPATH");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("SERVLETPATHLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("SERVLETPATHLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // The servlet path is the part of the URI that selected the servlet, after the context
            // path.
            servletPath = request.getServletPath();
            if (servletPath == null) {
                servletPath = "";
            }
            ((IDatatype) (params[mindex])).fromText(servletPath);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(servletPath.length());
            }

            if (servletPath.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("SERVLETPATHLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String characterEncoding = null;
        mindex = tags.indexOf("CHARACTERENCODING");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("CHARACTERENCODINGLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("CHARACTERENCODINGLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getCharacterEncoding is null when the request declares no encoding, so an empty
            // string is returned.
            characterEncoding = request.getCharacterEncoding();
            if (characterEncoding == null) {
                characterEncoding = "";
            }
            ((IDatatype) (params[mindex])).fromText(characterEncoding);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(characterEncoding.length());
            }

            if (characterEncoding.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("CHARACTERENCODINGLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        int contentLength = -1;
        mindex = tags.indexOf("CONTENTLENGTH");
        if (mindex >= 0) {
            HttpServletRequest request = verifyServletRequest(environ);
            // Content length has no buffer check; getContentLength returns -1 when the length is
            // unknown, and that value is passed through.
            contentLength = request.getContentLength();
            ((IDatatype) (params[mindex])).fromInt(contentLength);
        } // end if(mindex...)

        String contentType = null;
        mindex = tags.indexOf("CONTENTTYPE");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("CONTENTTYPELENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("CONTENTTYPELENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getContentType returns the header value as sent, including any parameters such as a
            // charset.
            contentType = request.getContentType();
            if (contentType == null) {
                contentType = "";
            }
            ((IDatatype) (params[mindex])).fromText(contentType);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(contentType.length());
            }

            if (contentType.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("CONTENTTYPELENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        overflow = false;
        nameLength = -1;
        String localeName = null;
        mindex = tags.indexOf("LOCALE");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("LOCALELENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("LOCALELENGTH less than 0", 22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // String.valueOf gives the Locale's toString form, so an English-US preference from
            // Accept-Language is reported as "en_US".
            Locale locale = request.getLocale();
            if (locale == null) {
                localeName = null;
            } else {
                localeName = String.valueOf(locale);
            }
            if (localeName == null) {
                localeName = "";
            }
            ((IDatatype) (params[mindex])).fromText(localeName);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(localeName.length());
            }

            if (localeName.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("LOCALELENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String protocol = null;
        mindex = tags.indexOf("PROTOCOL");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("PROTOCOLLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("PROTOCOLLENGTH less than 0", 22,
                            1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            protocol = request.getProtocol();
            if (protocol == null) {
                protocol = "";
            }
            ((IDatatype) (params[mindex])).fromText(protocol);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(protocol.length());
            }

            if (protocol.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("PROTOCOLLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String remoteAddr = null;
        mindex = tags.indexOf("REMOTEADDR");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("REMOTEADDRLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("REMOTEADDRLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            remoteAddr = request.getRemoteAddr();
            if (remoteAddr == null) {
                remoteAddr = "";
            }
            ((IDatatype) (params[mindex])).fromText(remoteAddr);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(remoteAddr.length());
            }

            if (remoteAddr.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("REMOTEADDRLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String remoteHost = null;
        mindex = tags.indexOf("REMOTEHOST");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("REMOTEHOSTLENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("REMOTEHOSTLENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // getRemoteHost may return the IP address itself when the container does not resolve
            // host names.
            remoteHost = request.getRemoteHost();
            if (remoteHost == null) {
                remoteHost = "";
            }
            ((IDatatype) (params[mindex])).fromText(remoteHost);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(remoteHost.length());
            }

            if (remoteHost.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("REMOTEHOSTLENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String scheme = null;
        mindex = tags.indexOf("SCHEME");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("SCHEMELENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("SCHEMELENGTH less than 0", 22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            // The scheme is reported as the request gives it, without the lower-casing applied
            // when schemeHttp is computed.
            scheme = request.getScheme();
            if (scheme == null) {
                scheme = "";
            }
            ((IDatatype) (params[mindex])).fromText(scheme);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(scheme.length());
            }

            if (scheme.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("SCHEMELENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        nameLength = -1;
        String serverName = null;
        mindex = tags.indexOf("SERVERNAME");
        if (mindex >= 0) {
            overflow = false;
            HttpServletRequest request = verifyServletRequest(environ);
            int mtag = tags.indexOf("SERVERNAMELENGTH");
            if (mtag >= 0) {
                nameLength = ParameterParser.toInt(params[mtag]);
                if (nameLength < 0) {
                    throw new TransactionException("SERVERNAMELENGTH less than 0",
                            22, 1);
                }
            } // end if(mtag...)
            else {
                nameLength = Integer.MAX_VALUE;
            }
            serverName = request.getServerName();
            if (serverName == null) {
                serverName = "";
            }
            ((IDatatype) (params[mindex])).fromText(serverName);
            if (mtag >= 0) {
                ((IDatatype) (params[mtag])).fromInt(serverName.length());
            }

            if (serverName.length() > nameLength) {
                overflow = true;
            }
            if (overflow) {
                throw new TransactionException("SERVERNAMELENGTH insufficient buffer size",
                        22);
            }
        } // end if(mindex...)

        int serverPort = -1;
        mindex = tags.indexOf("SERVERPORT");
        if (mindex >= 0) {
            HttpServletRequest request = verifyServletRequest(environ);
            // The server port is written as an integer with no length operand or overflow check.
            serverPort = request.getServerPort();
            ((IDatatype) (params[mindex])).fromInt(serverPort);
        } // end if(mindex...)

        boolean isSecure = false;
        mindex = tags.indexOf("SECURE");
        if (mindex >= 0) {
            HttpServletRequest request = verifyServletRequest(environ);
            // isSecure reflects whether the request arrived over a secure channel such as HTTPS.
            isSecure = request.isSecure();
            ((IDatatype) (params[mindex])).fromInt(isSecure ? 1030 : 1031); // 1030 TRUE, 1031 FALSE
        }

    } /*
       * end extract()
       */

    @Override
    public void receive(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Reads request body data, as bytes or characters depending on the tags of the first
        // receive. The result goes into INTO or SET, and the count read goes into LENGTH.
        HttpServletRequest request = verifyServletRequest(environ);
        /*
         * EXEC CICS WEB RECEIVE ... LENGTH(bytes) [MAXLENGTH(n)] [TYPE(cics-type)]
         * [SET(ref)|INTO(unsigned)]
         * [CLNTCODEPAGE(value)|HOSTCODEPAGE(value)|TEXT|BINARY] [NOTRUNCATE]
         */
        boolean overflow = false;
        int lengthTag = tags.indexOf("LENGTH");
        int maxLength = -1;
        int length;
        // Without MAXLENGTH the limit stays -1 unless INTO supplies one below.
        int index = tags.indexOf("MAXLENGTH");
        if (index >= 0) {
            maxLength = ParameterParser.toInt(params[index]);
        }
        // TYPE is only written at the end and always receives 2000, whether bytes or text were
        // read.
        index = tags.indexOf("TYPE");
        boolean isText = false;
        // a code page selects text mode
        int codePageIndex = tags.indexOf("CLNTCODEPAGE");
        // CLIENTCODEPAGE is accepted as the long spelling of CLNTCODEPAGE and is consulted only
        // when the short form is absent.
        if (codePageIndex < 0) {
            codePageIndex = tags.indexOf("CLIENTCODEPAGE");
        }
        int hostCodePageIndex = tags.indexOf("HOSTCODEPAGE");
        // Byte mode is the default; any code page tag or TEXT switches to characters.
        isText |= (codePageIndex >= 0 || hostCodePageIndex >= 0);
        isText |= tags.contains("TEXT");
        if (isText == false && tags.contains("BINARY")) {
            isText = false;
        }
        // The stream is created only on the first receive, so its mode is fixed then, and later
        // calls keep reading the same stream whatever their tags say.
        if (reader == null && inputStream == null) {
            if (isText) {
                try {
                    // getReader may throw IOException. The field then stays null and the check
                    // below reports 16,1.
                    reader = new TransactionReader(request.getReader());
                } catch (IOException ioe) {
                    // reported by the null check below
                }
                if (reader == null) {
                    throw new TransactionException(16, 1);
                }
            } // end if(isText...)
            else {
                try {
                    inputStream = new TransactionInputStream(request.getInputStream());
                } catch (IOException ioe) {
                    // reported by the null check below
                }
                if (inputStream == null) {
                    throw new TransactionException(16, 1);
                }
            } // end else()
        } // end if(reader...)
        else if (noTruncateReceive == false) {
            // When a previous receive happened without NOTRUNCATE, the open stream's rollback is
            // called before reading; the byte stream is checked first.
            if (inputStream != null) {
                inputStream.rollback();
            } // end if(inputStream...)
            else if (reader != null) {
                reader.rollback();
            } // end if(reader...)
        } // end if(noTruncateReceive...)
        // Recorded after the rollback decision, so NOTRUNCATE on this call affects only the next
        // receive.
        noTruncateReceive = tags.contains("NOTRUNCATE");
        int setTag = tags.indexOf("SET");
        int intoTag = tags.indexOf("INTO");
        // INTO caps the read at the target's length. For example, MAXLENGTH 500 with a 200-byte
        // target reads at most 200, and with no MAXLENGTH the limit becomes 200 too.
        if (intoTag >= 0) {
            length = ((IDatatype) (params[intoTag])).getLength();
            if (maxLength < 0) {
                maxLength = length;
            }
            else if (maxLength > length) {
                maxLength = length;
            }
        } // end if(intoTag...)
        int actualLength = 0;
        if (inputStream != null) {
            byte[] innards = null;
            try {
                // IOException is swallowed. The result may stay null, LENGTH then reports 0, and
                // no condition is raised.
                innards = inputStream.readBytes(maxLength);
                if (innards != null) {
                    actualLength = innards.length;
                }
            } catch (IOException ioe) { // do not throw
            }
            if (intoTag >= 0) {
                ((IDatatype) (params[intoTag])).fromByteArray(innards);
            }
            else if (setTag >= 0) {
                // SET replaces the parameter slot itself with the byte array. INTO takes
                // precedence when both are given.
                params[setTag] = innards;
            } // end else(setTag)
        } // end if(inputStream...)
        else if (reader != null) {
            char[] innards = null;
            try {
                innards = reader.getChars(maxLength);
                if (innards != null) {
                    actualLength = innards.length;
                }
            } catch (IOException ioe) { // do not throw
            }
            if (intoTag >= 0) {
                ((IDatatype) (params[intoTag])).fromText(new String(innards));
            }
            else if (setTag >= 0) {
                // With SET in text mode the characters are turned back into bytes with the
                // platform default charset, since getBytes takes no argument here.
                params[setTag] = new String(innards).getBytes();
            } // end else(setTag)
        } // end if(reader...)
        // LENGTH reports the amount actually read, in bytes or characters, not the limit asked
        // for.
        if (lengthTag >= 0) {
            ((IDatatype) (params[lengthTag])).fromInt(actualLength);
        } // end if(lengthTag...)
        if (index >= 0) {
            ((IDatatype) (params[index])).fromInt(2000);
        } // end if(index...)
        if (overflow) {
            throw new TransactionException(22);
        } // end if(overflow...)
    } /*
       * end receive()
       */

    @Override
    public void retrieve(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Checks the request inline rather than through verifyServletRequest, with the same 16,1
        // result.
        HttpServletRequest request = getHttpServletRequest(environ);
        if (request == null) {
            throw new TransactionException(16, 1);
        }
        // docToken is set only by a send carrying DOCTOKEN and cleared by every other send, so
        // retrieve returns the token of the most recent send.
        if (docToken == null) {
            throw new TransactionException("WEB RETRIEVE had no prior WEB SEND",
                    16, 2);
        } // end if(docToken...)
          /*
           * EXEC CICS WEB RETRIEVE ... DOCTOKEN(doctoken)
           */
        int docTag = tags.indexOf("DOCTOKEN");
        // Without a DOCTOKEN operand the call still succeeds once the token check has passed, and
        // simply returns nothing.
        if (docTag >= 0) {
            ((IDatatype) (params[docTag])).fromText(docToken);
        }
    } /*
       * end retrieve()
       */

    @Override
    public void send(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Sends one piece of output: a stored document, escaped TEXT, or raw HTML. It then sets
        // the status or sends an error, and copies the document after that when no status text is
        // given.
        HttpServletResponse response = getHttpServletResponse(environ);
        if (response == null) {
            throw new TransactionException(16, 1);
        }
        /*
         * EXEC CICS WEB SEND ... CONTENTTYPE(html) [STATUSCODE([html])]
         * [TEXTLINE() | TEXT() | HTML() | HTMLLINE()] [DOCTOKEN(unsigned)]
         * [STATUSCODE([http])] [STATUSTEXT([html])]
         * -or-
         *
         * EXEC CICS WEB SEND ... DOCTOKEN(unsigned) [STATUSCODE([html])]
         *
         */
        String contentType = ParameterParser.getString(tags, params, "CONTENTTYPE", "CONTENTTYPELENGTH");
        // The content type is set before any output channel is opened, so it can still take effect
        // on the response.
        if (contentType != null) {
            response.setContentType(contentType);
        } // end if(contentType...)
        String text;
        // TEXT is preferred over TEXTLINE and HTML over HTMLLINE. A LINE form sets isNewLine,
        // which appends "<br/>" only on the character writer path.
        int index = tags.indexOf("TEXT");
        boolean isNewLine = false;
        if (index < 0) {
            index = tags.indexOf("TEXTLINE");
            if (index >= 0) {
                isNewLine = true;
            }
        } // end if(index...)
        int htmlIndex = tags.indexOf("HTML");
        if (htmlIndex < 0) {
            htmlIndex = tags.indexOf("HTMLLINE");
            if (htmlIndex >= 0) {
                isNewLine = true;
            }
        } // end if(htmlIndex...)
        // Cleared on every send, so retrieve only sees a token from the latest send.
        docToken = null;
        int docIndex = tags.indexOf("DOCTOKEN");
        // Only one content branch runs, with DOCTOKEN first, then TEXT or TEXTLINE, then HTML or
        // HTMLLINE.
        if (docIndex >= 0) {
            docToken = ParameterParser.toString(params[docIndex]);
        } // end if(docIndex...)
        else if (index >= 0) {
            text = ParameterParser.toString(params[index]);
            int textLength = tags.indexOf("TEXTLENGTH");
            if (textLength >= 0) {
                int len = ParameterParser.toInt(params[textLength]);
                // TEXTLENGTH can only shorten the text: for example, "Hello world" with TEXTLENGTH
                // 5 becomes "Hello"; lengths that are negative or at least the text length leave
                // it whole.
                if (((len >= 0) && (len != text.length())) && (len < text.length())) {
                    text = text.substring(0, len);
                }
            }
            // TEXT is escaped before writing, so "a<b" goes out as "a&lt;b"; the HTML branch
            // writes its text unescaped.
            text = escape(text);
            if (text != null) {
                try {
                    // The output channel is chosen on the first write of the transaction. A
                    // session attribute "exci" equal to "yes", ignoring case, selects the byte
                    // stream; anything else selects the writer, and later sends reuse the choice.
                    if (writer == null && outputStream == null) {
                        HttpSession httpSession = environ.getHttpSession();
                        boolean exciMode = false;
                        if (httpSession != null) {
                            Object keep = httpSession.getAttribute("exci");
                            if (keep instanceof String && "yes"
                                    .equalsIgnoreCase((String) keep))
                                exciMode = true;
                        }
                        if (exciMode) {
                            outputStream = new TransactionOutputStream(response.getOutputStream());
                        } else {
                            writer = new TransactionWriter(response.getWriter());
                        }
                    }
                    if (writer != null) {
                        if (isNewLine) {
                            // Only the writer path appends "<br/>"; the byte-stream path below
                            // writes the text as given.
                            writer.write(text + "<br/>");
                        } else {
                            writer.write(text);
                        }
                    } else if (outputStream != null) {
                        outputStream.write(text);
                    }
                    // Set only after a successful write, so a failed write leaves hasCustomContent
                    // unchanged.
                    customContentSent = true;
                } catch (Throwable t) {
                    // Every failure, checked or not, is reported as 16,3 with the cause attached.
                    throw new TransactionException(t, 16, 3);
                }
            } // end if(text...)
        } // end if(index...)
        else if (htmlIndex >= 0) {
            text = ParameterParser.toString(params[htmlIndex]);
            int htmlLength = tags.indexOf("HTMLLENGTH");
            if (htmlLength >= 0) {
                int len = ParameterParser.toInt(params[htmlLength]);
                // HTMLLENGTH shortens the markup the same way TEXTLENGTH shortens text, and the
                // markup is not escaped.
                if (((len >= 0) && (len != text.length())) && (len < text.length())) {
                    text = text.substring(0, len);
                }
            }
            if (text != null) {
                try {
                    if (writer == null && outputStream == null) {
                        HttpSession httpSession = environ.getHttpSession();
                        boolean exciMode = false;
                        if (httpSession != null) {
                            Object keep = httpSession.getAttribute("exci");
                            if (keep instanceof String && "yes"
                                    .equalsIgnoreCase((String) keep))
                                exciMode = true;
                        }
                        if (exciMode) {
                            outputStream = new TransactionOutputStream(response.getOutputStream());
                        } else {
                            writer = new TransactionWriter(response.getWriter());
                        }
                    }
                    if (writer != null) {
                        if (isNewLine) {
                            writer.write(text + "<br/>");
                        } else {
                            writer.write(text);
                        }
                    } else if (outputStream != null) {
                        outputStream.write(text);
                    }
                    customContentSent = true;
                } catch (Throwable t) {
                    throw new TransactionException(t, 16, 3);
                }
            } // end if(text...)
        } // end else()
        // The status text length is read from the generic LENGTH tag.
        String statusText = ParameterParser.getString(tags, params, "STATUSTEXT", "LENGTH");
        int code = -1;
        int codeIndex = tags.indexOf("STATUSCODE");
        if (codeIndex >= 0) {
            code = ParameterParser.toInt(params[codeIndex]);
        } // end if(codeIndex...)
        if (statusText != null) {
            try {
                // With status text present the response goes out through sendError with that code
                // and text. The document branch below is then skipped.
                response.sendError(code, statusText);
            } catch (IOException ioe) {
                throw new TransactionException(ioe, 16, 2);
            }
        } // end if(statusText...)
        else if (code >= 0) {
            // Without status text, a non-negative STATUSCODE only sets the status and the response
            // body stays open for more output.
            response.setStatus(code);
        } // end if(code...)
        // A document is written only when DOCTOKEN was given and no status text was sent.
        if (statusText == null && docToken != null) {
            // A token the document service does not know fails with 13,1, and the message names
            // the token.
            UserDocument document = getUserDocument(environ, docToken);
            if (document == null) {
                throw new TransactionException("Could not obtain document (" + docToken + ")",
                        13, 1);
            }
            try {
                // Opens the same writer or byte stream as the text branches, following the "exci"
                // session attribute, if none is open yet.
                if (writer == null && outputStream == null) {
                    HttpSession httpSession = environ.getHttpSession();
                    boolean exciMode = false;
                    if (httpSession != null) {
                        Object keep = httpSession.getAttribute("exci");
                        if (keep instanceof String
                                && "yes".equalsIgnoreCase((String) keep))
                            exciMode = true;
                    }
                    if (exciMode) {
                        outputStream = new TransactionOutputStream(response.getOutputStream());
                    } else {
                        writer = new TransactionWriter(response.getWriter());
                    }
                }
                // The byte stream wins when both exist; any failure while copying the document is
                // reported as 16,2.
                if (outputStream != null) {
                    document.retrieve(true, null, outputStream);
                } else {
                    document.retrieve(true, null, writer);
                }
            } catch (Throwable t) {
                throw new TransactionException(t, "Error in document send",
                        16, 2);
            }
        } // end else()
    } /*
       * end send()
       */

    protected UserDocument getUserDocument(final TransactionEnvironment environ,
            final String docToken) {
        // The document service is looked up once per instance and cached; terminate does not clear
        // it.
        if (documentService == null) {
            documentService = (Document) environ.obtainServiceDocument(null);
        }
        return documentService.getUserDocument(docToken);
    } /*
       * end getUserDocument()
       */

    @Override
    public void write(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Stores the response in the field it was just read from. The null check then reports 16
        // with no reason code, unlike the 16,1 used elsewhere.
        httpServletResponse = getHttpServletResponse(environ);
        if (httpServletResponse == null) {
            throw new TransactionException(16);
        }
        String httpHeader = null;
        String value = null;
        String cookieName = null;
        try {
            /* WEB WRITE HTTPHEADER|NAMELENGTH */
            int index = tags.indexOf("HTTPHEADER");
            // HTTPHEADER takes precedence: a cookie is written only when no HTTPHEADER tag is
            // present.
            if (index >= 0) {
                httpHeader = ParameterParser.toString(params[index]);
                int nlen = tags.indexOf("NAMELENGTH");
                if (nlen >= 0) {
                    int len = ParameterParser.toInt(params[nlen]);
                    // NAMELENGTH can only shorten the header name, following the same 0 <= len <
                    // length rule used in readHeader.
                    if (((len >= 0) && (len != httpHeader.length()))
                            && (len < httpHeader.length())) {
                        httpHeader = httpHeader.substring(0, len);
                    } // end if(len...)
                } // end if(nlen...)
            } // end if(index...)
              /* WEB WRITE COOKIE|NAMELENGTH */
            if (index < 0) {
                int cookieTag = tags.indexOf("COOKIE");
                if (cookieTag >= 0) {
                    cookieName = ParameterParser.toString(params[cookieTag]);
                    int nlen = tags.indexOf("NAMELENGTH");
                    if (nlen >= 0) {
                        int len = ParameterParser.toInt(params[nlen]);
                        if (((len >= 0) && (len != cookieName.length()))
                                && (len < cookieName.length())) {
                            cookieName = cookieName.substring(0, len);
                        } // end if(len...)
                    } // end if(nlen...)
                } // end if(cookieTag...)
            } // end if(index...)
              /* WEB WRITE VALUE|VALUELENGTH */
            index = tags.indexOf("VALUE");
            if (index >= 0) {
                // VALUELENGTH can only shorten the value; without VALUE the value stays null.
                value = ParameterParser.toString(params[index]);
                int vlen = tags.indexOf("VALUELENGTH");
                if (vlen >= 0) {
                    int len = ParameterParser.toInt(params[vlen]);
                    if (((len >= 0) && (len != value.length())) && (len < value.length())) {
                        value = value.substring(0, len);
                    } // end if(len...)
                } // end if(vlen...)
            } // end if(index...)
            // ACCUMULATE adds another value for the header and keeps the earlier ones; without it
            // setHeader replaces any existing values.
            boolean accumulate = tags.contains("ACCUMULATE");
            if (httpHeader != null) {
                if (accumulate) {
                    httpServletResponse.addHeader(httpHeader, value);
                }
                else {
                    httpServletResponse.setHeader(httpHeader, value);
                }
            } // end if(httpHeader...)
            else if (cookieName != null) {
                // Without VERSION the version stays -1. The value then goes through toCookieValue
                // and setVersion is skipped, while an explicit VERSION 0 is both converted and
                // set.
                int version = -1;
                index = tags.indexOf("VERSION");
                if (index >= 0) {
                    version = ParameterParser.toInt(params[index]);
                }
                if (version < 1) {
                    value = toCookieValue(value);
                }
                // The Cookie constructor rejects invalid names with IllegalArgumentException,
                // which the catch below logs and wraps as 130,100.
                Cookie cookie = new Cookie(cookieName, value);

                String text = ParameterParser.getString(tags, params, "COMMENT", "COMMENTLENGTH");
                if (text != null) {
                    cookie.setComment(text);
                }
                text = ParameterParser.getString(tags, params, "DOMAIN", "DOMAINLENGTH");
                if (text != null) {
                    cookie.setDomain(text);
                }
                text = ParameterParser.getString(tags, params, "PATH", "PATHLENGTH");
                if (text != null) {
                    cookie.setPath(text);
                }
                index = tags.indexOf("MAXAGE");
                if (index >= 0) {
                    cookie.setMaxAge(ParameterParser.toInt(params[index]));
                }
                if (version >= 0) {
                    cookie.setVersion(version);
                }
                index = tags.indexOf("SECURE");
                if (index >= 0) {
                    // SECURE with a null operand means secure. Any code other than 194, 196
                    // included, makes the cookie non-secure.
                    int code = 194; // TRUE
                    if (params[index] != null) {
                        code = ParameterParser.toInt(params[index]);
                    }
                    cookie.setSecure(code == 194 ? true : false);
                } // end if(index...)
                else if (tags.indexOf("NOSECURE") >= 0) {
                    cookie.setSecure(false);
                } // end else()

                // addCookie appends a new Set-Cookie entry, so writing the same cookie twice sends
                // it twice.
                httpServletResponse.addCookie(cookie);
            } // end else if(cookieName)
        } catch (RuntimeException rte) {
            handleAndThrowTransactionException(rte);
        }
    } /* end write() */

    /**
     * Does nothing; all WEB work happens in the specific command methods.
     */
    @Override
    public void service(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
    }

    /**
     * No preparation step is needed; commit does all the stream work.
     */
    @Override
    public void prepare() throws TransactionException {
    }

    /**
     * Only clears the custom-content flag; the streams stay open until rollback or terminate.
     */
    @Override
    public void abort() throws TransactionException {
        customContentSent = false;
    }

    /**
     * Commits input before output, in the order input stream, reader, writer, output stream. An
     * IOException stops the remaining commits and is rethrown as a TransactionException.
     */
    @Override
    public void commit() throws TransactionException {
        try {
            if (inputStream != null) {
                inputStream.commit();
            }
            if (reader != null) {
                reader.commit();
            }
            if (writer != null) {
                writer.commit();
            }
            if (outputStream != null) {
                outputStream.commit();
            }
        } catch (IOException ioe) {
            throw new TransactionException(ioe);
        }
    } /*
       * end commit()
       */

    @Override
    public void rollback() throws TransactionException {
        // Resets the custom-content flag first, then rolls back every stream that exists.
        customContentSent = false;
        if (inputStream != null) {
            inputStream.rollback();
        }
        if (reader != null) {
            reader.rollback();
        }
        if (writer != null) {
            writer.rollback();
        }
        if (outputStream != null) {
            outputStream.rollback();
        }
    } /*
       * end rollback()
       */

    private void terminate() {
        // Drops the request, response, streams and cookie browse so the next transaction fetches
        // fresh ones. docToken, the header and field cursors, customContentSent, noTruncateReceive
        // and documentService keep their values.
        httpServletRequest = null;
        httpServletResponse = null;
        reader = null;
        inputStream = null;
        writer = null;
        outputStream = null;
        cookies = null;
        cookieCounter = -1;
    } /*
       * end terminate()
       */

    @Override
    public void end() { // reset (terminate) Web service on END
        // Commit runs before terminate; if commit throws, terminate is not reached and the cached
        // objects are kept.
        commit();
        terminate();
    } /*
       * end end()
       */

    @Override
    public void abend() {
        // Rollback runs before terminate, so pending stream content is discarded before the
        // references are dropped.
        rollback();
        terminate();
    } /*
       * end abend()
       */

    @Override
    public void dump(final TransactionEnvironment environ, final TransactionTags tags,
            final Object[] params) {
        // Adds this service's state to the base dump. The scheme flag, token and servlet objects
        // are shown through their string forms.
        super.dump(environ, tags, params);
        String className = this.getClass().getName();
        environ.dump(className, "HTTP VERIFIED: " + schemeHttp);
        environ.dump(className, "DOCTOKEN: " + docToken);
        environ.dump(className, "HTTP-SERVLET-REQUEST: " + httpServletRequest);
        environ.dump(className, "HTTP-SERVLET-RESPONSE: " + httpServletResponse);
    } /*
       * end dump()
       */

    public boolean hasCustomContent() {
        // True once TEXT or HTML output has been sent in the current transaction and not since
        // cleared by abort or rollback.
        return customContentSent;
    } /*
       * end hasCustomContent()
       */

    private String escape(final String text) {
        // A null input returns null, which makes send skip the TEXT write entirely.
        if (text == null) {
            return null;
        }
        // The initial capacity is the input length; each escape adds at least three characters, so
        // the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(text.length());
        int length = text.length();
        char ch = 0;
        for (int i = 0; i < length; ++i) {
            // Replaces only &, <, > and the double quote. For example, a&"b" becomes
            // a&amp;&quot;b&quot;, and every other character is copied unchanged.
            switch (ch = text.charAt(i)) {
            case '&': {
                buffer.append("&amp;");
                break;
            }
            case '<': {
                buffer.append("&lt;");
                break;
            }
            case '>': {
                buffer.append("&gt;");
                break;
            }
            case '"': {
                buffer.append("&quot;");
                break;
            }
            default: {
                buffer.append(ch);
                break;
            }
            } // end switch()
        } // end for(i)
        return buffer.toString();
    } // end escape()

    /*
     * Log the exception and rethrow it wrapped in a TransactionException.
     */
    private void handleAndThrowTransactionException(final Throwable e) {
        // Logs the original exception with its stack trace before wrapping, so the cause is
        // recorded even if a caller discards the TransactionException.
        LOGGER.log(Level.SEVERE, e.toString(), e);
        // A NullPointerException is reported as 130,602 and every other runtime exception as
        // 130,100. Either way the method always ends by throwing.
        if (e instanceof NullPointerException) {
            throw new TransactionException(e, "Wrapped NPE",
                    130, 602);
        }
        throw new TransactionException(e, "Wrapped RTE",
                130, 100);
    } // end handleAndThrowTransactionException()

} // end class Web
