package com.welbenex.ecc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 Looks users, roles and resources up in an LDAP directory (JNDI) for {@link RAC}.
 <p>
 Users are found by the DN pattern <code>rac.userpattern</code> (<code>{0}</code> = user id) or by the filter
 <code>rac.usersearch</code> under <code>rac.userbase</code>, and authenticated by binding as their DN (or, when
 <code>rac.userpassword</code> names an attribute, by comparing it).
 Roles are the values of <code>rac.userrolename</code> in the user entry plus the <code>rac.rolename</code> of the
 entries under <code>rac.rolebase</code> matching <code>rac.rolesearch</code> (<code>{0}</code> = user DN,
 <code>{1}</code> = user id, <code>{2}</code> = the value of <code>rac.userroleattribute</code>), and of the roles
 holding those when <code>rac.rolenested</code> is on, plus <code>rac.commonrole</code>.
 <p>
 A resource of type <code>rac.resourcetypes[type]</code> is looked up by <code>rac.resourcename</code> under
 <code>rac.resourcebase</code> (<code>{0}</code> = type name).
 If there is none, the resource groups under <code>rac.rgbase</code> whose <code>rac.rgname</code> is a mask
 (<code>*</code> = any characters) matching the resource stand in for it, the longest mask first.
 Access is allowed when the user's DN, id or one of the roles (by name, or as the leading RDN value of a DN) is a
 value of the member attribute, and the rule attribute, when present, grants the access asked for
 (one of <code>read, update, control, alter</code> covers the ones before it; <code>all</code> covers all).
 A resource that nothing describes is refused; when neither base is set, every resource is allowed.
 <p>
 The searches run as the technical user <code>rac.connectionname</code> on a connection kept per thread
 ({@link #release()} closes it), or as the signed-on user where the <code>*searchasuser</code> settings say so.
 Results are kept <code>rac.cachetime</code> minutes, at most <code>rac.cachesize</code> of them.
 */
public class RACLookup {
    private static final Logger LOGGER = Logger.getLogger("RAC");

    /**
     Access levels of a resource, each one covering the ones before it.
     */
    private static final List<String> LEVELS = List.of("read", "update", "control", "alter");

    /**
     Marks a lookup that is not in the cache.
     */
    private static final Object MISS = new Object();

    /**
     The connections of this thread.
     */
    private static final ThreadLocal<Connections> CONNECTIONS = new ThreadLocal<>();

    private String connectionURL = null;
    private String alternateURL = null;
    private String connectionName = null;
    private String connectionPassword = null;
    private String connectionTimeout = null;
    private String authentication = "simple";
    private String opidAttribute = null;
    private String protocol = null;
    private String userBase = "";
    private String userSearch = null;
    private boolean userSearchAsUser = false;
    private boolean userSubtree = false;
    private String userRoleName = null;
    private String resourceName = "cn";
    private String resourceBase = null;
    private String resourceMemberAttribute = "member";
    private String resourceRuleAttribute = null;
    private boolean resourceSearchAsUser = false;
    private String[] resourceTypes = {"FILE", "JOBCLASS", "SYSOUTCLASS", "TRANSACTION", "PROGRAM"};
    private String resourceGroupBase = null;
    private String resourceGroupName = "cn";
    private String resourceGroupMemberAttribute = "member";
    private String resourceGroupRuleAttribute = null;
    private String roleBase = "";
    private String roleName = "cn";
    private String roleSearch = null;
    private boolean roleSearchAsUser = false;
    private boolean roleSubtree = false;
    private boolean roleNested = false;
    private String userPassword = null;
    private String userRoleAttribute = null;
    private String userPattern = null;
    private String commonRole = null;
    private int sizeLimit = 0;
    private int timeLimit = 0;
    private boolean debug = false;
    private int cacheTime = 10;
    private int cacheSize = 1000;

    /**
     Looked up results by key, the least recently used first.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<>(16, 0.75f, true);

    /**
     Counts the calls of {@link #init()}: connections opened before the last one are not used again.
     */
    private volatile int generation = 0;

    /**
     A user that has been authenticated, with the roles the user holds.
     */
    public static class AuthenticatedUser {
        private final List<String> roles;

        AuthenticatedUser(List<String> roles) {
            this.roles = roles;
        }

        public List<String> getRoles() {
            return roles;
        }
    }

    /**
     * The value may be null, since "not found" is cached as well. The until field is an absolute
     * time in milliseconds.
     */
    private record Cached(Object value, long until) {
    }

    /**
     The connections kept for one thread: as the technical user, and as the user last authenticated on it.
     */
    private static class Connections {
        final RACLookup owner;
        final int generation;
        DirContext technical;
        String user;
        DirContext asUser;

        Connections(RACLookup owner) {
            this.owner = owner;
            // The generation is taken at creation, so a later init() makes these connections
            // stale.
            this.generation = owner.generation;
        }
    }

    /**
     Connect to the directory as the technical user, with the settings as they are now.

     @return <code>false</code> if neither the connection URL nor the alternate URL could be reached
     */
    public boolean init() {
        // Raising the generation makes every thread's kept connections stale. Each thread closes
        // its own on its next use in context().
        generation++;
        synchronized (cache) {
            cache.clear();
        }
        try {
            // Connecting here makes an unreachable URL or bad technical credentials show up as
            // false now, not at the first lookup.
            context();
            return true;
        } catch (NamingException e) {
            if (debug) LOGGER.log(Level.FINE, "RAC connect failed: " + e);
            // This drops the Connections that context() may have registered before failing.
            release();
            return false;
        }
    }

    /**
     Close this thread's connections and forget the cached results.
     */
    public void finish() {
        release();
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     Close the connections kept for the current thread.
     */
    public static void release() {
        Connections c = CONNECTIONS.get();
        if (c == null) return;
        // The holder is removed before closing, so the next call on this thread always starts from
        // fresh connections.
        CONNECTIONS.remove();
        close(c.technical);
        close(c.asUser);
    }

    /**
     @param user User id
     @return The roles of the user, or <code>null</code> if the user is not in the directory
     */
    @SuppressWarnings("unchecked")
    public List<String> getRolesForUser(String user) {
        // A cached null means "user not in the directory". Only MISS leads to a lookup. The "r:",
        // "a:" and "z:" prefixes keep the three kinds of result apart in one map.
        Object cached = fromCache("r:" + user);
        if (cached != MISS) return (List<String>) cached;
        try {
            SearchResult entry = technical(() -> findUser(context(), user, userAttributes()));
            List<String> roles = null;
            if (entry != null) {
                // userContext is non-null only if this user was the last one authenticated on this
                // thread. Otherwise the technical connection is used.
                roles = roleSearchAsUser && userContext(user) != null
                        ? roles(userContext(user), user, entry)
                        : technical(() -> roles(context(), user, entry));
            }
            toCache("r:" + user, roles);
            return roles;
        } catch (NamingException e) {
            if (debug) LOGGER.log(Level.FINE, "RAC roles of " + user + ": " + e);
            return null;
        }
    }

    /**
     Authenticate a user.

     @param user     User id
     @param password Password
     @return The user with the roles held, or <code>null</code> if not authenticated
     */
    public AuthenticatedUser authenticate(String user, String password) {
        // An empty password is refused before any bind. A simple bind with a DN and an empty
        // password is an unauthenticated bind, which many servers accept.
        if (user == null || password == null || password.isEmpty()) return null;
        DirContext asUser = null;
        boolean kept = false;
        try {
            // This binds with the user id exactly as given. A failed bind throws, which ends in
            // null.
            if (userSearchAsUser) asUser = connect(user, password);
            DirContext searchAs = asUser;
            SearchResult entry = searchAs != null
                    ? findUser(searchAs, user, userAttributes())
                    : technical(() -> findUser(context(), user, userAttributes()));
            if (entry == null) return null;
            // With a password attribute there is no bind. asUser then stays null unless
            // userSearchAsUser opened it, and the role search falls back to the technical user.
            if (userPassword != null) {
                if (!password.equals(value(entry.getAttributes(), userPassword))) return null;
            } else if (asUser == null) {
                // Binding as the found DN is the authentication. An AuthenticationException from
                // connect ends in null.
                asUser = connect(entry.getNameInNamespace(), password);
            }
            List<String> roles = roleSearchAsUser && asUser != null
                    ? roles(asUser, user, entry)
                    : technical(() -> roles(context(), user, entry));
            // From here the thread's Connections own asUser, or keepUserContext has already closed
            // it. kept stops the finally block from closing it again.
            keepUserContext(user, asUser);
            kept = true;
            // getRolesForUser can then answer from this result without a search.
            toCache("r:" + user, roles);
            if (debug) LOGGER.log(Level.FINE, "RAC authenticated " + user + " " + roles);
            return new AuthenticatedUser(roles);
        } catch (NamingException e) {
            if (debug) LOGGER.log(Level.FINE, "RAC authentication of " + user + " failed: " + e);
            return null;
        } finally {
            if (!kept) close(asUser);
        }
    }

    /**
     Authorize access to a resource.

     @param user     User id
     @param roles    Roles of the user; <code>null</code> to look them up
     @param type     Index into the resource types
     @param resource Resource name
     @param access   Access asked for
     @return The DN of the entry that allows the access ("" when no resources are configured),
     or <code>null</code> if refused
     */
    public Object authorize(String user, List<String> roles, int type, String resource, String access) {
        // The empty string is non-null, so callers treat it as allowed.
        if (resourceBase == null && resourceGroupBase == null) return "";
        if (type < 0 || type >= resourceTypes.length || resource == null) return null;
        // The roles list is part of the key, so the same user asking with other roles, or with
        // null roles, gets a separate entry.
        String key = "z:" + user + "/" + roles + "/" + type + "/" + resource + "/" + access;
        Object cached = fromCache(key);
        if (cached != MISS) return cached;
        try {
            Set<String> principals = new HashSet<>();
            Set<String> roleNames = new HashSet<>();
            principals.add(normal(user));
            // No attributes are asked for. Only the DN is needed, as one more principal.
            SearchResult entry = technical(() -> findUser(context(), user));
            if (entry != null) principals.add(normal(entry.getNameInNamespace()));
            if (roles == null) roles = getRolesForUser(user);
            if (roles != null) {
                for (String role : roles) {
                    principals.add(normal(role));
                    // Role names are kept lower-cased apart from the principals, to match the
                    // leading RDN value of DN members in grants().
                    roleNames.add(role.toLowerCase());
                }
            }
            String typeName = resourceTypes[type].trim();
            String allowed = resourceSearchAsUser && userContext(user) != null
                    ? allows(userContext(user), typeName, resource, access, principals, roleNames)
                    : technical(() -> allows(context(), typeName, resource, access, principals, roleNames));
            if (debug) LOGGER.log(Level.FINE, "RAC " + user + " " + access + " " + typeName + " " + resource + ": " + allowed);
            toCache(key, allowed);
            return allowed;
        } catch (NamingException e) {
            if (debug) LOGGER.log(Level.FINE, "RAC authorization of " + user + " failed: " + e);
            return null;
        }
    }

    /**
     @param user User id
     @param key  Attribute name
     @return The (first) value of the attribute in the user's entry, or <code>null</code>
     */
    public String attribute(String user, String key) {
        Object cached = fromCache("a:" + user + "/" + key);
        if (cached != MISS) return (String) cached;
        try {
            SearchResult entry = technical(() -> findUser(context(), user, key));
            String value = entry == null ? null : value(entry.getAttributes(), key);
            toCache("a:" + user + "/" + key, value);
            return value;
        } catch (NamingException e) {
            if (debug) LOGGER.log(Level.FINE, "RAC attribute " + key + " of " + user + ": " + e);
            return null;
        }
    }

    /**
     The entry that allows the access, or <code>null</code>.
     */
    private String allows(DirContext ctx, String typeName, String resource, String access,
                          Set<String> principals, Set<String> roleNames) throws NamingException {
        if (resourceBase != null) {
            // The resource name goes in as a filter argument, so JNDI escapes it. Only the first
            // match counts.
            NamingEnumeration<SearchResult> found = ctx.search(resourceBase.replace("{0}", typeName),
                    "(" + resourceName + "={0})", new Object[]{resource},
                    controls(true, resourceMemberAttribute, resourceRuleAttribute));
            try {
                // A resource entry that exists decides alone. If it does not grant, null is
                // returned and the groups are never consulted.
                if (found.hasMore()) {
                    SearchResult r = found.next();
                    return grants(r.getAttributes(), resourceMemberAttribute, resourceRuleAttribute, access,
                            principals, roleNames) ? r.getNameInNamespace() : null;
                }
            } finally {
                found.close();
            }
        }
        if (resourceGroupBase != null) {
            SearchResult best = null;
            String bestMask = null;
            NamingEnumeration<SearchResult> found = ctx.search(resourceGroupBase.replace("{0}", typeName),
                    "(" + resourceGroupName + "=*)",
                    controls(true, resourceGroupName, resourceGroupMemberAttribute, resourceGroupRuleAttribute));
            try {
                while (found.hasMore()) {
                    SearchResult r = found.next();
                    String mask = value(r.getAttributes(), resourceGroupName);
                    // Masks are matched case-insensitively against the whole name, with the
                    // literal parts quoted. For example, "PAY*" becomes \QPAY\E.*\Q\E and matches
                    // "payroll". Only a strictly longer mask replaces the best one, so on equal
                    // length the first found wins.
                    if (mask != null && (bestMask == null || mask.length() > bestMask.length())
                            && resource.toUpperCase().matches(
                                    "\\Q" + mask.toUpperCase().replace("*", "\\E.*\\Q") + "\\E")) {
                        best = r;
                        bestMask = mask;
                    }
                }
            } finally {
                found.close();
            }
            // Only the best mask is checked. If it does not grant, no shorter mask is tried.
            if (best != null && grants(best.getAttributes(), resourceGroupMemberAttribute,
                    resourceGroupRuleAttribute, access, principals, roleNames)) {
                return best.getNameInNamespace();
            }
        }
        return null;
    }

    private static boolean grants(Attributes attrs, String memberAttribute, String ruleAttribute, String access,
                                  Set<String> principals, Set<String> roleNames) throws NamingException {
        Attribute members = attrs.get(memberAttribute);
        // An entry without the member attribute never grants.
        if (members == null) return false;
        boolean member = false;
        for (NamingEnumeration<?> e = members.getAll(); e.hasMore() && !member; ) {
            String value = String.valueOf(e.next());
            member = principals.contains(normal(value));
            if (!member) {
                try {
                    // LdapName numbers RDNs from the right, so size() - 1 is the leading one. For
                    // example, "cn=Admins,ou=Roles,o=X" gives "admins". Values that are not DNs
                    // are skipped.
                    LdapName dn = new LdapName(value);
                    member = dn.size() > 0
                            && roleNames.contains(String.valueOf(dn.getRdn(dn.size() - 1).getValue()).toLowerCase());
                } catch (InvalidNameException ignore) {
                }
            }
        }
        if (!member) return false;
        Attribute rules = ruleAttribute == null ? null : attrs.get(ruleAttribute);
        // Membership alone grants when no rule attribute is configured, when the entry has none,
        // or when no access is named.
        if (rules == null || access == null) return true;
        String asked = access.toLowerCase();
        for (NamingEnumeration<?> e = rules.getAll(); e.hasMore(); ) {
            String rule = String.valueOf(e.next()).trim().toLowerCase();
            // For example, a rule "control" grants read, update and control but not alter. An
            // access outside LEVELS, or a rule outside them (index -1), matches only exactly or
            // through "all".
            if (rule.equals(asked) || rule.equals("all")
                    || (LEVELS.contains(asked) && LEVELS.indexOf(rule) >= LEVELS.indexOf(asked))) {
                return true;
            }
        }
        return false;
    }

    /**
     The roles of a user entry.
     */
    private List<String> roles(DirContext ctx, String user, SearchResult entry) throws NamingException {
        List<String> roles = new ArrayList<>();
        Attributes attrs = entry.getAttributes();
        // Values of the user's role attribute come first, in directory order, without duplicates.
        if (userRoleName != null && attrs.get(userRoleName) != null) {
            for (NamingEnumeration<?> e = attrs.get(userRoleName).getAll(); e.hasMore(); ) {
                String role = String.valueOf(e.next());
                if (!roles.contains(role)) roles.add(role);
            }
        }
        if (roleSearch != null) {
            String roleAttributeValue = userRoleAttribute == null ? null : value(attrs, userRoleAttribute);
            Set<String> seen = new HashSet<>();
            Deque<Object[]> searches = new ArrayDeque<>();
            // These are the filter arguments: {0} = user DN, {1} = user id, {2} = the value of the
            // role attribute, or "" when there is none.
            searches.add(new Object[]{entry.getNameInNamespace(), user, roleAttributeValue == null ? "" : roleAttributeValue});
            while (!searches.isEmpty()) {
                NamingEnumeration<SearchResult> found = ctx.search(roleBase, roleSearch, searches.poll(),
                        controls(roleSubtree, roleName));
                try {
                    while (found.hasMore()) {
                        SearchResult r = found.next();
                        String name = value(r.getAttributes(), roleName);
                        // seen holds normalized DNs, so roles that hold each other end the nested
                        // search instead of looping.
                        if (name == null || !seen.add(normal(r.getNameInNamespace()))) continue;
                        if (!roles.contains(name)) roles.add(name);
                        // Nested roles are searched breadth-first. The role's DN is used as {0}
                        // and its name as {1}, and {2} is always empty.
                        if (roleNested) searches.add(new Object[]{r.getNameInNamespace(), name, ""});
                    }
                } finally {
                    found.close();
                }
            }
        }
        // The common role is added once, last, even when no role was found.
        if (commonRole != null && !roles.contains(commonRole)) roles.add(commonRole);
        return roles;
    }

    /**
     The entry of a user with the given attributes, or <code>null</code> if there is none (or more than one).
     */
    private SearchResult findUser(DirContext ctx, String user, String... attrs) throws NamingException {
        if (userPattern != null) {
            // The user id is escaped as an RDN value, so "a,b" becomes "a\,b" and cannot change
            // the DN's structure.
            String dn = userPattern.replace("{0}", Rdn.escapeValue(user));
            try {
                SearchResult r = new SearchResult(dn, null, ctx.getAttributes(dn, attrs));
                // A SearchResult built by hand has no name in the namespace until one is set.
                // getNameInNamespace() relies on it.
                r.setNameInNamespace(dn);
                return r;
            } catch (NameNotFoundException e) {
                return null;
            }
        }
        // With neither a pattern nor a search filter, no user is ever found.
        if (userSearch == null) return null;
        NamingEnumeration<SearchResult> found = ctx.search(userBase, userSearch, new Object[]{user},
                controls(userSubtree, attrs));
        try {
            if (!found.hasMore()) return null;
            SearchResult r = found.next();
            // Several matches are treated like none, so an ambiguous id never signs on.
            return found.hasMore() ? null : r;
        } finally {
            found.close();
        }
    }

    /**
     * Only the attributes needed for roles and password checks are fetched. An empty array makes
     * the search return no attributes.
     */
    private String[] userAttributes() {
        List<String> attrs = new ArrayList<>();
        for (String a : new String[]{userRoleName, userRoleAttribute, userPassword}) {
            if (a != null) attrs.add(a);
        }
        return attrs.toArray(new String[0]);
    }

    private SearchControls controls(boolean subtree, String... attrs) {
        List<String> names = new ArrayList<>();
        for (String a : attrs) {
            if (a != null) names.add(a);
        }
        SearchControls sc = new SearchControls();
        // One-level scope searches the entries directly below the base, not the base itself.
        sc.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        sc.setReturningAttributes(names.toArray(new String[0]));
        // A limit of 0 means no limit.
        sc.setCountLimit(sizeLimit);
        sc.setTimeLimit(timeLimit);
        return sc;
    }

    private static String value(Attributes attrs, String name) throws NamingException {
        Attribute a = attrs == null ? null : attrs.get(name);
        if (a == null || a.size() == 0) return null;
        Object v = a.get();
        // Only the first value is used. Binary values are read as UTF-8.
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v);
    }

    /**
     A name or DN as compared to member values.
     */
    private static String normal(String name) {
        // For example, " CN = Joe , OU=People " becomes "cn=joe,ou=people". Spaces around ',', '='
        // and '+' are dropped so member values compare equal.
        return name.trim().toLowerCase().replaceAll("\\s*([,=+])\\s*", "$1");
    }

    private interface Lookup<T> {
        T run() throws NamingException;
    }

    /**
     Run a lookup on the technical connection, reconnecting once if that connection was lost.
     */
    private <T> T technical(Lookup<T> lookup) throws NamingException {
        try {
            return lookup.run();
        } catch (CommunicationException | ServiceUnavailableException e) {
            Connections c = CONNECTIONS.get();
            if (c != null) {
                close(c.technical);
                c.technical = null;
            }
            return lookup.run();
        }
    }

    /**
     This thread's connection as the technical user, opened when needed.
     */
    private DirContext context() throws NamingException {
        Connections c = CONNECTIONS.get();
        // Connections left by another instance or an older generation are closed and replaced.
        if (c != null && (c.owner != this || c.generation != generation)) {
            release();
            c = null;
        }
        if (c == null) {
            c = new Connections(this);
            CONNECTIONS.set(c);
        }
        if (c.technical == null) c.technical = connect(connectionName, connectionPassword);
        return c.technical;
    }

    /**
     This thread's connection as the given user, if that user was the last one authenticated on it.
     */
    private DirContext userContext(String user) {
        Connections c = CONNECTIONS.get();
        // The stored user is compared case-insensitively. The connection must belong to this
        // instance and the current generation.
        return c != null && c.owner == this && c.generation == generation && c.asUser != null
                && c.user.equalsIgnoreCase(user) ? c.asUser : null;
    }

    private void keepUserContext(String user, DirContext asUser) throws NamingException {
        // The user's connection is kept only when some search runs as that user. asUser may be
        // null, which also clears the kept one below.
        if (!roleSearchAsUser && !resourceSearchAsUser) {
            close(asUser);
            return;
        }
        // This makes sure this thread has a current Connections holder before it is changed.
        context();
        Connections c = CONNECTIONS.get();
        // The previous user's connection is closed unless it is the one being kept.
        if (c.asUser != asUser) close(c.asUser);
        c.user = user;
        c.asUser = asUser;
    }

    /**
     Open a connection, to the alternate URL if the connection URL cannot be reached.

     @param principal Who to bind as; <code>null</code> for an anonymous connection
     */
    private DirContext connect(String principal, String credentials) throws NamingException {
        // This is thrown when both URLs are null.
        NamingException failure = new NamingException("No connection URL");
        for (String url : new String[]{connectionURL, alternateURL}) {
            if (url == null) continue;
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);
            if (principal != null) {
                env.put(Context.SECURITY_AUTHENTICATION, authentication);
                env.put(Context.SECURITY_PRINCIPAL, principal);
                env.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
            } else {
                env.put(Context.SECURITY_AUTHENTICATION, "none");
            }
            if (protocol != null) env.put(Context.SECURITY_PROTOCOL, protocol);
            // The JNDI LDAP provider reads this value as milliseconds.
            if (connectionTimeout != null) env.put("com.sun.jndi.ldap.connect.timeout", connectionTimeout.trim());
            try {
                return new InitialDirContext(env);
            } catch (AuthenticationException e) {
                // A refused bind is rethrown at once. The alternate URL is tried only when the
                // first one cannot be reached.
                throw e;
            } catch (NamingException e) {
                if (debug) LOGGER.log(Level.FINE, "RAC cannot reach " + url + ": " + e);
                failure = e;
            }
        }
        throw failure;
    }

    private static void close(DirContext ctx) {
        if (ctx == null) return;
        try {
            ctx.close();
        } catch (NamingException ignore) {
        }
    }

    private Object fromCache(String key) {
        synchronized (cache) {
            Cached c = cache.get(key);
            if (c == null) return MISS;
            // Expired entries are removed when read. Entries never read again stay until pushed
            // out by size.
            if (c.until() < System.currentTimeMillis()) {
                cache.remove(key);
                return MISS;
            }
            return c.value();
        }
    }

    private void toCache(String key, Object value) {
        // A time or size of 0 or less stores nothing. For example, cacheTime 10 keeps an entry
        // 600,000 ms.
        if (cacheTime <= 0 || cacheSize <= 0) return;
        synchronized (cache) {
            cache.put(key, new Cached(value, System.currentTimeMillis() + cacheTime * 60_000L));
            // The first key in access order is the least recently used, so entries are evicted in
            // that order down to cacheSize.
            while (cache.size() > cacheSize) {
                cache.remove(cache.keySet().iterator().next());
            }
        }
    }

    public String getConnectionURL() { return connectionURL; }
    public void setConnectionURL(String connectionURL) { this.connectionURL = connectionURL; }
    public String getAlternateURL() { return alternateURL; }
    public void setAlternateURL(String alternateURL) { this.alternateURL = alternateURL; }
    public String getConnectionName() { return connectionName; }
    public void setConnectionName(String connectionName) { this.connectionName = connectionName; }
    public String getConnectionPassword() { return connectionPassword; }
    public void setConnectionPassword(String connectionPassword) { this.connectionPassword = connectionPassword; }
    public String getConnectionTimeout() { return connectionTimeout; }
    public void setConnectionTimeout(String connectionTimeout) { this.connectionTimeout = connectionTimeout; }
    public String getAuthentication() { return authentication; }
    public void setAuthentication(String authentication) { this.authentication = authentication; }
    public String getOpidAttribute() { return opidAttribute; }
    public void setOpidAttribute(String opidAttribute) { this.opidAttribute = opidAttribute; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getUserBase() { return userBase; }
    public void setUserBase(String userBase) { this.userBase = userBase; }
    public String getUserSearch() { return userSearch; }
    public void setUserSearch(String userSearch) { this.userSearch = userSearch; }
    public boolean isUserSearchAsUser() { return userSearchAsUser; }
    public void setUserSearchAsUser(boolean userSearchAsUser) { this.userSearchAsUser = userSearchAsUser; }
    public boolean isUserSubtree() { return userSubtree; }
    public void setUserSubtree(boolean userSubtree) { this.userSubtree = userSubtree; }
    public String getUserRoleName() { return userRoleName; }
    public void setUserRoleName(String userRoleName) { this.userRoleName = userRoleName; }
    public String getResourceName() { return resourceName; }
    public void setResourceName(String resourceName) { this.resourceName = resourceName; }
    public String getResourceBase() { return resourceBase; }
    public void setResourceBase(String resourceBase) { this.resourceBase = resourceBase; }
    public String getResourceMemberAttribute() { return resourceMemberAttribute; }
    public void setResourceMemberAttribute(String resourceMemberAttribute) { this.resourceMemberAttribute = resourceMemberAttribute; }
    public String getResourceRuleAttribute() { return resourceRuleAttribute; }
    public void setResourceRuleAttribute(String resourceRuleAttribute) { this.resourceRuleAttribute = resourceRuleAttribute; }
    public boolean isResourceSearchAsUser() { return resourceSearchAsUser; }
    public void setResourceSearchAsUser(boolean resourceSearchAsUser) { this.resourceSearchAsUser = resourceSearchAsUser; }
    public String[] getResourceTypes() { return resourceTypes; }
    public void setResourceTypes(String[] resourceTypes) { this.resourceTypes = resourceTypes; }
    public String getResourceGroupBase() { return resourceGroupBase; }
    public void setResourceGroupBase(String resourceGroupBase) { this.resourceGroupBase = resourceGroupBase; }
    public String getResourceGroupName() { return resourceGroupName; }
    public void setResourceGroupName(String resourceGroupName) { this.resourceGroupName = resourceGroupName; }
    public String getResourceGroupMemberAttribute() { return resourceGroupMemberAttribute; }
    public void setResourceGroupMemberAttribute(String resourceGroupMemberAttribute) { this.resourceGroupMemberAttribute = resourceGroupMemberAttribute; }
    public String getResourceGroupRuleAttribute() { return resourceGroupRuleAttribute; }
    public void setResourceGroupRuleAttribute(String resourceGroupRuleAttribute) { this.resourceGroupRuleAttribute = resourceGroupRuleAttribute; }
    public String getRoleBase() { return roleBase; }
    public void setRoleBase(String roleBase) { this.roleBase = roleBase; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public String getRoleSearch() { return roleSearch; }
    public void setRoleSearch(String roleSearch) { this.roleSearch = roleSearch; }
    public boolean isRoleSearchAsUser() { return roleSearchAsUser; }
    public void setRoleSearchAsUser(boolean roleSearchAsUser) { this.roleSearchAsUser = roleSearchAsUser; }
    public boolean isRoleSubtree() { return roleSubtree; }
    public void setRoleSubtree(boolean roleSubtree) { this.roleSubtree = roleSubtree; }
    public boolean isRoleNested() { return roleNested; }
    public void setRoleNested(boolean roleNested) { this.roleNested = roleNested; }
    public String getUserPassword() { return userPassword; }
    public void setUserPassword(String userPassword) { this.userPassword = userPassword; }
    public String getUserRoleAttribute() { return userRoleAttribute; }
    public void setUserRoleAttribute(String userRoleAttribute) { this.userRoleAttribute = userRoleAttribute; }
    public String getUserPattern() { return userPattern; }
    public void setUserPattern(String userPattern) { this.userPattern = userPattern; }
    public String getCommonRole() { return commonRole; }
    public void setCommonRole(String commonRole) { this.commonRole = commonRole; }
    public int getSizeLimit() { return sizeLimit; }
    public void setSizeLimit(int sizeLimit) { this.sizeLimit = sizeLimit; }
    public int getTimeLimit() { return timeLimit; }
    public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public int getCacheTime() { return cacheTime; }
    public void setCacheTime(int cacheTime) { this.cacheTime = cacheTime; }
    public int getCacheSize() { return cacheSize; }
    public void setCacheSize(int cacheSize) { this.cacheSize = cacheSize; }
}
