/*
 * Works out which URL patterns a caller may reach, from a user name and the HTTP Basic
 * Authorization header. getUserNameFromRequest prefers the container-authenticated user and
 * otherwise takes the name from the decoded Basic credentials. getUrlPatternsForUser then maps
 * that user's groups, found by lookup or by password authentication through EBP.OurRAC, to
 * patterns through WebXmlParser. getUrlPatternsForDefault returns a fixed list that does not
 * depend on any user.
 */
package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

public class SecurityServiceImpl implements SecurityService
{
  private static final String AUTHORIZATION_PROPERTY = "Authorization";
  private static final String AUTHENTICATION_SCHEME = "Basic";

  @Override
  public List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName) {
    // Stays empty when userName is null or authentication yields no groups.
    List<String> urlPatterns = new ArrayList<String>();

    if (userName != null) {
      // Basic credentials naming this user (as getUserNameFromRequest reads them) must be authenticated;
      // the group lookup alone is only for a user the container authenticated (request.getRemoteUser())
      String credentials = getCredentialsFromRequest(httpheaders);
      // A missing header tokenizes an empty string, which has no tokens, so the group lookup runs.
      StringTokenizer basic = new StringTokenizer(credentials == null ? "" : credentials, ":");
      // When the Basic user name equals userName, groups stay null and the password path below
      // must succeed; for example, header user "bob" with userName "bob" skips the lookup, which
      // otherwise uses the upper-cased name.
      List<String> userGroups = basic.hasMoreTokens() && userName.equals(basic.nextToken())
          ? null : EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
      if (userGroups == null || userGroups.isEmpty()) {
        // Authenticate receives the name as given, not upper-cased, and a password that is null
        // when no header is present.
        String password = getPasswordFromRequest(httpheaders);
        userGroups = EBP.OurRAC.Authenticate(userName, password);
        if (userGroups != null && !userGroups.isEmpty()) {
          urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);       
        }
      }
      else {
        urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
      }
    }
    return urlPatterns;
  }

  @Override
  public List<String> getUrlPatternsForDefault() {
    // A fixed list in this order, starting with the empty pattern and "/index.html", independent
    // of any user or configuration.
    List<String> urlPatterns = new ArrayList<String>();
    urlPatterns.add("");
    urlPatterns.add("/index.html");
    urlPatterns.add("/list");
    urlPatterns.add("/define");
    urlPatterns.add("/undefine");
    urlPatterns.add("/start");
    urlPatterns.add("/stop");
    urlPatterns.add("/quiesce");
    urlPatterns.add("/lock");
    urlPatterns.add("/config");
    urlPatterns.add("/console");
    urlPatterns.add("/release");
    urlPatterns.add("/backup");
    urlPatterns.add("/restart");
    urlPatterns.add("/checkpoint");
    urlPatterns.add("/cancel");
    urlPatterns.add("/purge");
    urlPatterns.add("/api/job");
    urlPatterns.add("/api/job/submit");
    urlPatterns.add("/api/jobclass");
    urlPatterns.add("/api/initiator");
    urlPatterns.add("/api/securityinfo");
    urlPatterns.add("/api/file");
    urlPatterns.add("/api/file/delete");
    urlPatterns.add("/api/file/copy");
    urlPatterns.add("/api/file/save");
    urlPatterns.add("/api/file/download");
    urlPatterns.add("/api/operatormessage");
    urlPatterns.add("/api/console");
    urlPatterns.add("/api/node");
    urlPatterns.add("/api/resource");
    urlPatterns.add("/api/catalog");
    urlPatterns.add("/api/catalog/allocate");
    urlPatterns.add("/api/catalog/rename");
    urlPatterns.add("/api/catalog/delete");

    return urlPatterns;
  }

  @Override
  public String getUserNameFromRequest(HttpHeaders httpheaders, HttpServletRequest request) {
    // A user authenticated by the servlet container takes precedence over any Authorization
    // header.
    String userName = request.getRemoteUser();

    if(userName == null)
    {
      String usernameAndPassword = getCredentialsFromRequest(httpheaders);
      if (usernameAndPassword != null) {
        StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
        // Only the text before the first colon is taken as the name; for example, "bob:pw" gives
        // "bob".
        userName = tokenizer.nextToken();
      }
    }

    return userName;
  }

  private String getPasswordFromRequest(HttpHeaders httpheaders) {

    String usernameAndPassword = getCredentialsFromRequest(httpheaders);
    // the password is all after the first colon (RFC 7617: it may hold colons, or be empty)
    int colon = usernameAndPassword == null ? -1 : usernameAndPassword.indexOf(':');
    // For example, "bob:a:b" gives "a:b", "bob:" gives "", and text with no colon gives null.
    return colon < 0 ? null : usernameAndPassword.substring(colon + 1);

  }

  /**
   * Takes only the first Authorization value, removes the first "Basic " in it and Base64-decodes
   * the rest, so invalid Base64 throws IllegalArgumentException from the decoder; returns null
   * when the header is absent or has no values.
   */
  private String getCredentialsFromRequest(HttpHeaders httpheaders) {

    // Get request headers
    final MultivaluedMap<String, String> headers = httpheaders.getRequestHeaders();

    // Fetch authorization header
    final List<String> authorization = headers.get(AUTHORIZATION_PROPERTY);

    // No authorization header present
    if (authorization == null || authorization.isEmpty()) {
      return null;
    }

    // Get encoded username and password
    final String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

    // Decode username and password
    String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));

    return usernameAndPassword;
  }

}
