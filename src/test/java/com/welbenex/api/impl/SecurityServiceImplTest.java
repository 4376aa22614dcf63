/*
 * Checks how the security service derives a user name and that user's console URL patterns, using
 * a real in-memory LDAP directory and a small web.xml. The test starts the directory on a loopback
 * port loaded from rac/users.ldif and configures the static RAC held by EBP with properties
 * pointing at it. It then sets "ebp.webxml" to a temporary web.xml whose security constraints map
 * URL patterns to role names. Requests and headers are dynamic proxies that answer one method
 * each. The finally block tears down the RAC, clears the property and stops the server, so later
 * tests start unconfigured.
 */
package com.welbenex.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.welbenex.api.services.SecurityService;
import com.welbenex.ebp.EBP;

/**
 * Console URLs of a RAC user (in-JVM LDAP loaded from rac/users.ldif) from the roles of a small web.xml.
 */
class SecurityServiceImplTest {
  @TempDir
  Path dir;

  private final SecurityService security = new SecurityServiceImpl();

  /**
   * Produces HTTP Basic credentials, "Basic " plus the Base64 of "user:password".
   * getRequestHeaders returns the map and every other method returns null.
   */
  private static HttpHeaders basic(String userAndPassword) {
    MultivaluedHashMap<String, String> headers = new MultivaluedHashMap<>();
    headers.add("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes()));
    return (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(), new Class<?>[] {HttpHeaders.class},
      (proxy, method, args) -> "getRequestHeaders".equals(method.getName()) ? headers : null);
  }

  /**
   * Only getRemoteUser answers, with the given name or null, which stands for a request the
   * container did not authenticate.
   */
  private static HttpServletRequest remoteUser(String user) {
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
      new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getRemoteUser".equals(method.getName()) ? user : null);
  }

  @Test
  void usersGetTheUrlPatternsOfTheirGroupsRoles() throws Exception {
    // The two constraints give OPERATORS both catalog patterns, and give CLERKS and ADMINS the
    // /api/job pattern.
    Files.writeString(dir.resolve("web.xml"), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\">"
      + "<security-constraint><web-resource-collection><url-pattern>/api/catalog</url-pattern>"
      + "<url-pattern>/api/catalog/allocate</url-pattern></web-resource-collection>"
      + "<auth-constraint><role-name>OPERATORS</role-name></auth-constraint></security-constraint>"
      + "<security-constraint><web-resource-collection><url-pattern>/api/job</url-pattern></web-resource-collection>"
      + "<auth-constraint><role-name>CLERKS</role-name><role-name>ADMINS</role-name></auth-constraint></security-constraint>"
      + "</web-app>");
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 asks for any free port, which getListenPort reads back when the URL is built below.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // These extra bind credentials are the ones the RAC properties below use to connect.
    config.addAdditionalBindCredentials("cn=rac", "racpw");
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, getClass().getResource("/rac/users.ldif").getPath());
    server.startListening();
    Properties rac = new Properties();
    rac.setProperty("rac.connectionurl", "ldap://localhost:" + server.getListenPort());
    rac.setProperty("rac.authentication", "simple");
    rac.setProperty("rac.connectionname", "cn=rac");
    rac.setProperty("rac.connectionpassword", "racpw");
    rac.setProperty("rac.userbase", "ou=people,dc=example,dc=com");
    rac.setProperty("rac.usersearch", "(uid={0})");
    rac.setProperty("rac.rolebase", "ou=groups,dc=example,dc=com");
    rac.setProperty("rac.rolesearch", "(member={0})");
    rac.setProperty("rac.rolenested", "true");
    System.setProperty("ebp.webxml", dir.resolve("web.xml").toString());
    try {
      assertTrue(EBP.OurRAC.Setup(rac));
      // With no remote user, the name is taken from the Basic header.
      String alice = security.getUserNameFromRequest(basic("alice:secret"), remoteUser(null));
      assertEquals("alice", alice);
      // alice is in ADMINS and, nested, in OPERATORS
      assertEquals(List.of("/api/catalog", "/api/catalog/allocate", "/api/job"), security.getUrlPatternsForUser(basic("alice:secret"), alice));
      // A name given by the container wins over the user named in the header.
      assertEquals("bob", security.getUserNameFromRequest(basic("alice:secret"), remoteUser("bob")));
      assertEquals(List.of("/api/job"), security.getUrlPatternsForUser(basic("bob:bobpw"), "bob"));
      // An unknown user gets an empty list rather than an exception.
      assertEquals(List.of(), security.getUrlPatternsForUser(basic("nobody:x"), "nobody"));
      // a known user with a wrong password gets nothing; a container-authenticated user keeps the groups' urls
      assertEquals(List.of(), security.getUrlPatternsForUser(basic("alice:wrong"), "alice"));
      // The header holds alice's valid credentials, but the patterns follow the named user bob.
      assertEquals(List.of("/api/job"), security.getUrlPatternsForUser(basic("alice:secret"), "bob"));
    } finally {
      EBP.OurRAC.TearDown();
      System.clearProperty("ebp.webxml");
      server.shutDown(true);
    }
  }
}
