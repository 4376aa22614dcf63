/*
 * Exercises the RAC against one in-memory LDAP directory loaded from rac/users.ldif, which is
 * started once for the class and shut down at the end. Each test configures its rac with Setup,
 * using props for the live server's URL or a port nobody listens on, and tearDown undoes that
 * after each test. The tests cover sign-on, role lookup through nested groups, resource
 * authorization with generic profiles, attribute lookup, failover to an alternate URL with its
 * logged error, registration as an MBean by the web application's listener, and a null user.
 */
package com.welbenex.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.welbenex.etp.transaction.config.EnvironmentSetupServletContextListener;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import jakarta.servlet.ServletContext;

/**
 RAC over an in-JVM LDAP server loaded from rac/users.ldif.
 */
class RACTest {
    private static InMemoryDirectoryServer server;
    /**
     * Null arguments give the default implementation, which the first test checks is RAC.
     */
    private final IRAC rac = RACFactory.getRAC(null, null);

    @BeforeAll
    static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        config.addAdditionalBindCredentials("cn=rac", "racpw");
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, RACTest.class.getResource("/rac/users.ldif").getPath());
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        server.shutDown(true);
    }

    @AfterEach
    void tearDown() {
        // This runs after every test, so a Setup from one test never carries into the next.
        rac.TearDown();
    }

    /**
     * Builds the properties for a RAC using the given URL. The bind name and password match the
     * extra credentials the server accepts, and the user, group, resource and resource-group bases
     * lie under the suffix loaded from the LDIF.
     */
    private static Properties props(String url) {
        Properties p = new Properties();
        p.setProperty("rac.connectionurl", url);
        p.setProperty("rac.authentication", "simple");
        p.setProperty("rac.connectionname", "cn=rac");
        p.setProperty("rac.connectionpassword", "racpw");
        p.setProperty("rac.connectiontimeout", "2000");
        p.setProperty("rac.userbase", "ou=people,dc=example,dc=com");
        p.setProperty("rac.usersearch", "(uid={0})");
        p.setProperty("rac.rolebase", "ou=groups,dc=example,dc=com");
        p.setProperty("rac.rolesearch", "(member={0})");
        p.setProperty("rac.rolenested", "true");
        p.setProperty("rac.resourcebase", "ou={0},ou=resources,dc=example,dc=com");
        p.setProperty("rac.resourceruleattribute", "description");
        p.setProperty("rac.rgbase", "ou={0},ou=rgroups,dc=example,dc=com");
        p.setProperty("rac.opidattribute", "employeeNumber");
        p.setProperty("rac.cachetime", "0");
        return p;
    }

    /**
     * The port is chosen when the server starts listening, so the URL is built from it each time.
     */
    private static String url() {
        return "ldap://localhost:" + server.getListenPort();
    }

    @Test
    void signOnAuthorizeAndAttribute() {
        assertInstanceOf(RAC.class, rac);
        // A class name selects the implementation, and a class that cannot be found yields null
        // rather than an exception.
        assertInstanceOf(RAC.class, RACFactory.getRAC("com.welbenex.ecc.RAC", ""));
        assertNull(RACFactory.getRAC("com.welbenex.ecc.NoSuchRAC", null));
        assertTrue(rac.Setup(props(url())));
        assertTrue(rac.IsRACon());

        List<String> roles = rac.Authenticate("alice", "secret");
        // OPERATORS is listed although alice holds it only through a nested group, because
        // rac.rolenested is true.
        assertEquals(List.of("ADMINS", "OPERATORS"), roles);
        assertNull(rac.Authenticate("alice", "wrong"));
        // An empty password must fail, because an LDAP simple bind with a name and an empty
        // password counts as an unauthenticated bind and could otherwise succeed.
        assertNull(rac.Authenticate("alice", ""));
        assertNull(rac.Authenticate("nobody", "secret"));
        // Upper-case ALICE finds the same groups, so the user lookup does not depend on case.
        assertEquals(List.of("ADMINS", "OPERATORS"), rac.GetGroupsForUser("ALICE"));

        // Under resource type 3, alice's roles allow CEMT but not PAY1.
        assertTrue(rac.Authorize("alice", roles, 3, "CEMT", "execute"));
        assertFalse(rac.Authorize("alice", roles, 3, "PAY1", "execute"));
        // "opid" reads the attribute set by rac.opidattribute, employeeNumber, from alice's entry.
        assertEquals("OP01", rac.Attribute("opid", "alice"));
    }

    @Test
    void resourceRulesGenericProfilesAndLookedUpRoles() {
        assertTrue(rac.Setup(props(url())));
        // roles null: looked up, as the web application's override check asks
        assertTrue(rac.Authorize("alice", null, 0, "ACCTS", "read"));      // through nested OPERATORS
        assertFalse(rac.Authorize("alice", null, 0, "ACCTS", "update"));   // rule grants read only
        assertFalse(rac.Authorize("bob", null, 0, "ACCTS", "read"));
        // bob may execute PAY1, which alice's roles cannot (see the first test).
        assertTrue(rac.Authorize("bob", null, 3, "PAY1", "execute"));
        assertTrue(rac.Authorize("alice", null, 3, "INQ1", "execute"));    // generic INQ*
        assertFalse(rac.Authorize("alice", null, 3, "INQX1", "execute"));  // INQX* is more specific
        assertTrue(rac.Authorize("bob", null, 3, "INQX1", "execute"));
        assertFalse(rac.Authorize("alice", null, 3, "XYZ1", "execute"));   // nothing describes it
        assertFalse(rac.Authorize("alice", null, -1, "CEMT", null));       // unknown resource type
    }

    @Test
    void unreachableServerTurnsRACOffAndAlternateIsUsed() throws Exception {
        // The socket takes a free loopback port and closes again at once, leaving a port where
        // connections are refused.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = s.getLocalPort();
        }
        List<LogRecord> records = new ArrayList<>();
        // Collects every record the "RAC" logger publishes while Setup runs, so the severe message
        // can be checked afterwards.
        Handler capture = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("RAC").addHandler(capture);
        try {
            assertFalse(rac.Setup(props("ldap://localhost:" + deadPort)));
            assertFalse(rac.IsRACon());
        } finally {
            // Removing the handler in finally keeps later logging out of records, even if an
            // assertion fails.
            Logger.getLogger("RAC").removeHandler(capture);
        }
        LogRecord severe = records.stream().filter(r -> r.getLevel() == Level.SEVERE).findFirst().orElseThrow();
        // HCIFormatter renders the record as RAC prints it, with the message id first and the
        // unreachable URL in the text.
        String text = new RAC.HCIFormatter().format(severe);
        assertTrue(text.startsWith("HCI832S"), text);
        assertTrue(text.contains("ldap://localhost:" + deadPort), text);

        // Resets the failed configuration before Setup runs again with an alternate URL.
        rac.TearDown();
        Properties p = props("ldap://localhost:" + deadPort);
        p.setProperty("rac.alternateurl", url());
        // The primary URL is dead and the alternate is live, so Setup succeeds and authentication
        // then goes through the alternate.
        assertTrue(rac.Setup(p));
        assertEquals(List.of("ADMINS", "OPERATORS"), rac.Authenticate("alice", "secret"));
        p.setProperty("rac.alternateurl", "ldap://localhost:" + deadPort);
        assertFalse(rac.Setup(p));   // reconfigured onto servers that cannot be reached
    }

    @Test
    void webApplicationRegistersRACAsAnMBean() throws Exception {
        Properties p = props(url());
        // Presents props as the context's init parameters: getInitParameterNames enumerates the
        // keys, getInitParameter looks one up, and every other call returns null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getInitParameterNames")
                        ? Collections.enumeration(p.stringPropertyNames())
                        : method.getName().equals("getInitParameter") ? p.getProperty((String) args[0]) : null);
        // setupRAC is a private static method, so it is made accessible and invoked with a null
        // receiver.
        Method setupRAC = EnvironmentSetupServletContextListener.class.getDeclaredMethod("setupRAC", ServletContext.class);
        setupRAC.setAccessible(true);
        setupRAC.invoke(null, context);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.welbenex.ecc:type=RAC");
        try {
            // Calling IsRACon through the platform MBean server proves that the listener
            // registered the RAC under this name and that its Setup succeeded.
            assertEquals(Boolean.TRUE, mbs.invoke(name, "IsRACon", null, null));
        } finally {
            // Resets the static RAC that SecurityJAAS holds and unregisters the MBean, so a later
            // run can register the name again.
            SecurityJAAS.OurRAC.TearDown();
            if (mbs.isRegistered(name))
                mbs.unregisterMBean(name);
        }
    }

    @Test
    void noUserIsNotAuthenticated() {
        assertTrue(rac.Setup(props(url())));
        // A null user yields null, the same answer as a failed sign-on, rather than an exception.
        assertNull(rac.Authenticate(null, "secret"));
    }
}
