package com.welbenex.ecc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 Connects the RAC security interface to an external security provider through {@link RACLookup}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class RAC implements RACMBean {
    /**
     Retry setting used.
     If this is not <code>null</code> then it will be compared to now to decide whether to retry or load the
     properties now.
     */
    private static Date RetryRACWhen = null;
    /**
     Retry every 10 minutes.
     */
    private static int RetryRACEvery = 10 * 60 * 1000;

    /**
     Remember the RAC properties
     */
    private static CustomEnvProperties GlobalRACProperties = null;

    /**
     The actual RAC lookup object.
     */
    public static RACLookup GlobalRACLookup = null;

    // Created by the first Setup that gets non-null settings. Later calls never change its
    // handlers or level.
    public static Logger LOGGER = null;

    // Accepts true, yes or on in any case, or exactly "1"; "2" or "false" give false. It fails on
    // null, so every caller checks for null first.
    private static boolean isTrue(String value) {
        return value.equalsIgnoreCase("true") ||
               value.equalsIgnoreCase("yes") ||
               value.equalsIgnoreCase("on") ||
               value.equals("1");
    }

    // Joined with commas and no spaces. A configured "A,B" can match the lookup's types, but "A,
    // B" always counts as changed.
    private static String asCommaList(String[] list) {
        String s = "";
        for (String item : list) {
            if (!s.isEmpty()) s = s + ",";
            s = s + item;
        }
        return s;
    }

    /**
     Called to init the RAC interface with security settings.
     <p>
     Whenever called setup goes and refreshes the setting.
     If they've changed it will reconnect.
     <p>
     The steps are as follows:
     <ul>
     <li>
     Exit if no properties are given
     <li>
     Create the logger once
     <li>
     Check if GlobalRACLookup exists; if not, then we're initializing; check that the required settings are set
     <li>
     Check each setting to see if anything has changed; when a connection setting changes, set taint flag
     <li>
     If needed, re-init the connection
     </ul>

     @param config Properties to set-up with
     @return <code>false</code> if there is an error and we could not establish RAC
     */
    @Override
    public boolean Setup(Properties config) {
        // Null settings change nothing, not even the retry time.
        if (config == null) return false;

        //  On initialization create the logger that will be used.
        //  Make sure the logger is only created once (even if security is rejected) and log at the finest level.
        //  The log file is only attached if the property rac.debug is set to a true value.
        if (LOGGER == null) {
            // Only the first Setup decides on the log file. It reads rac.debug from the settings
            // as passed in, before the environment copy, so an environment override does not
            // apply. Unlike isTrue, this test also takes a missing value.
            String debugS = config.getProperty("rac.debug");
            boolean isDebug = "true".equalsIgnoreCase(debugS) || "yes".equalsIgnoreCase(debugS)
                    || "on".equalsIgnoreCase(debugS) || "1".equals(debugS);
            LOGGER = Logger.getLogger("RAC");
            // The logger is shared by name in the JVM. If something has already given it handlers,
            // no file is added.
            if (isDebug && LOGGER.getHandlers().length == 0) {
                try {
                    // The log file is tried in logs/, then ../logs/, then the working directory.
                    // Only an IOException moves to the next path; a SecurityException ends the
                    // search with no file.
                    Handler fh = new FileHandler("logs/RAC-messages.log");
                    LOGGER.addHandler(fh);
                } catch (SecurityException ignore) {
                } catch (IOException ex) {
                    try {
                        Handler fh = new FileHandler("../logs/RAC-messages.log");
                        LOGGER.addHandler(fh);
                    } catch (SecurityException ignore2) {
                    } catch (IOException e) {
                        try {
                            Handler fh = new FileHandler("RAC-messages.log");
                            LOGGER.addHandler(fh);
                        } catch (SecurityException | IOException ignored) {
                        }
                    }
                }
            }
            // Every handler on the logger gets the HCI formatter, including handlers added
            // elsewhere. That lets records that hold only an id print as full text.
            Handler[] handlers = LOGGER.getHandlers();
            for (Handler h : handlers) {
                h.setFormatter(new HCIFormatter());
            }
            LOGGER.setLevel(Level.FINEST);
        }

        //  This method can be called multiple times.
        //  Take the connection properties, and make a copy used globally that we will use to establish the connection.
        GlobalRACProperties = new CustomEnvProperties();
        // The settings are copied on every call, so each read below resolves environment
        // overrides. IsRACon retries with this copy.
        for (String name : config.stringPropertyNames()) {
            String value = config.getProperty(name);
            GlobalRACProperties.setProperty(name, value);
        }

        //  Set the taint flag to true if we are re-configuring
        boolean reconfigured = false;

        //  Reconfigure parameters if they exist, and if they are different than what's there already.
        //  Make sure that at least the minimum acceptable parameters are present.
        if (GlobalRACLookup == null) {
            //  Check to see if we should retry establishing a new connection.
            //  If so, and if the retry time is still in the future, then always return. Nothing to do.
            if (RetryRACWhen != null && RetryRACWhen.after(new Date())) {
                // Returns before anything is applied, but the copied settings are kept. The retry
                // from IsRACon after the window therefore uses them.
                return false;
            }
            //  To bootstrap, the following two conditions need to exist or it will skip connecting with the RAC server:
            //      1. connectionurl is SPECIFIED
            //      2. authentication is SPECIFIED and NOT set to "none"
            String s;
            // A missing or blank URL keeps RAC off and starts a retry window of RetryRACEvery ms.
            // That is 600000 ms unless rac.cachetime changed it.
            if ((s = GlobalRACProperties.getProperty("rac.connectionurl")) == null || s.trim().isEmpty()) {
                //  Connection URL not defined.
                //  Always track the reconnect time as that is used by IsRACon() to decide when to retry.
                RetryRACWhen = new Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            // Only the exact value "none" keeps RAC off here; "None" or a blank value passes.
            if ((s = GlobalRACProperties.getProperty("rac.authentication")) == null || s.equals("none")) {
                //  No authentication configured, so RAC stays off.
                //  Always track the reconnect time as that is used by IsRACon() to decide when to retry.
                RetryRACWhen = new Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            //  We have gotten past the point where we might turn RAC 'off'.
            //  Means the new global object needs to be created and parameters re-set.
            GlobalRACLookup = new RACLookup();
            // A new lookup always counts as reconfigured, so init() runs below even if every
            // setting matches the lookup's own values.
            reconfigured = true;
        }
        //  Validate connection URL.
        //  Changes can be made with environment variables set.
        String s;
        // Each setting is applied only when it is set, not blank, not "default" and different from
        // the lookup's current value. The value "default" leaves the lookup as it is.
        if ((s = GlobalRACProperties.getProperty("rac.connectionurl")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getConnectionURL())) {
            // Only the URLs, connection name, password and timeout mark a reconnect. The settings
            // after them change the live lookup without init().
            reconfigured = true;
            GlobalRACLookup.setConnectionURL(s);
        }
        String alt;
        if ((alt = GlobalRACProperties.getProperty("rac.alternateurl")) != null && !alt.trim().isEmpty() && !alt.equals("default") && !alt.equals(GlobalRACLookup.getAlternateURL())) {
            reconfigured = true;
            GlobalRACLookup.setAlternateURL(alt);
        }
        if ((s = GlobalRACProperties.getProperty("rac.connectionname")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getConnectionName())) {
            reconfigured = true;
            GlobalRACLookup.setConnectionName(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.connectionpassword")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getConnectionPassword())) {
            reconfigured = true;
            GlobalRACLookup.setConnectionPassword(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.connectiontimeout")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getConnectionTimeout())) {
            reconfigured = true;
            GlobalRACLookup.setConnectionTimeout(s);
        }
        // A changed authentication is applied but does not reconnect. The "none" test above runs
        // only while no lookup exists, so setting it later does not turn RAC off.
        if ((s = GlobalRACProperties.getProperty("rac.authentication")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getAuthentication())) {
            GlobalRACLookup.setAuthentication(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.opidattribute")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getOpidAttribute())) {
            GlobalRACLookup.setOpidAttribute(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.protocol")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getProtocol())) {
            GlobalRACLookup.setProtocol(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.userbase")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getUserBase())) {
            GlobalRACLookup.setUserBase(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.usersearch")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getUserSearch())) {
            GlobalRACLookup.setUserSearch(s);
        }
        // Boolean settings are compared by their isTrue value, so "yes" and "true" count as the
        // same.
        if ((s = GlobalRACProperties.getProperty("rac.usersearchasuser")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isUserSearchAsUser()) {
            GlobalRACLookup.setUserSearchAsUser(isTrue(s));
        }
        if ((s = GlobalRACProperties.getProperty("rac.usersubtree")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isUserSubtree()) {
            GlobalRACLookup.setUserSubtree(isTrue(s));
        }
        if ((s = GlobalRACProperties.getProperty("rac.userrolename")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getUserRoleName())) {
            GlobalRACLookup.setUserRoleName(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.resourcename")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceName())) {
            GlobalRACLookup.setResourceName(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.resourcebase")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceBase())) {
            GlobalRACLookup.setResourceBase(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.resourcememberattribute")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceMemberAttribute())) {
            GlobalRACLookup.setResourceMemberAttribute(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.resourceruleattribute")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceRuleAttribute())) {
            GlobalRACLookup.setResourceRuleAttribute(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.resourcesearchasuser")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isResourceSearchAsUser()) {
            GlobalRACLookup.setResourceSearchAsUser(isTrue(s));
        }
        if ((s = GlobalRACProperties.getProperty("rac.resourcetypes")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(asCommaList(GlobalRACLookup.getResourceTypes()))) {
            // Split on commas as written, with no trimming: "file, job" gives "file" and " job".
            GlobalRACLookup.setResourceTypes(s.split(","));
        }
        if ((s = GlobalRACProperties.getProperty("rac.rgbase")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceGroupBase())) {
            GlobalRACLookup.setResourceGroupBase(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rgname")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceGroupName())) {
            GlobalRACLookup.setResourceGroupName(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rgmemberattribute")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceGroupMemberAttribute())) {
            GlobalRACLookup.setResourceGroupMemberAttribute(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rgruleattribute")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getResourceGroupRuleAttribute())) {
            GlobalRACLookup.setResourceGroupRuleAttribute(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rolebase")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getRoleBase())) {
            GlobalRACLookup.setRoleBase(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rolename")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getRoleName())) {
            GlobalRACLookup.setRoleName(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rolesearch")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getRoleSearch())) {
            GlobalRACLookup.setRoleSearch(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.rolesearchasuser")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isRoleSearchAsUser()) {
            GlobalRACLookup.setRoleSearchAsUser(isTrue(s));
        }
        if ((s = GlobalRACProperties.getProperty("rac.rolesubtree")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isRoleSubtree()) {
            GlobalRACLookup.setRoleSubtree(isTrue(s));
        }
        if ((s = GlobalRACProperties.getProperty("rac.rolenested")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isRoleNested()) {
            GlobalRACLookup.setRoleNested(isTrue(s));
        }
        if ((s = GlobalRACProperties.getProperty("rac.userpassword")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getUserPassword())) {
            GlobalRACLookup.setUserPassword(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.userroleattribute")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getUserRoleAttribute())) {
            GlobalRACLookup.setUserRoleAttribute(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.userpattern")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getUserPattern())) {
            GlobalRACLookup.setUserPattern(s);
        }
        if ((s = GlobalRACProperties.getProperty("rac.commonrole")) != null && !s.trim().isEmpty() && !s.equals("default") && !s.equals(GlobalRACLookup.getCommonRole())) {
            GlobalRACLookup.setCommonRole(s);
        }

        //  Integer parameters are set if they are different (and if they exist and are numbers).
        try {
            // Each number has its own try, so a bad value skips only that setting. parseInt does
            // not trim, so " 5" is skipped too.
            if ((s = GlobalRACProperties.getProperty("rac.sizelimit")) != null && !s.trim().isEmpty() && !s.equals("default") && Integer.parseInt(s) != GlobalRACLookup.getSizeLimit()) {
                GlobalRACLookup.setSizeLimit(Integer.parseInt(s));
            }
        } catch (NumberFormatException ignore) {
        }
        try {
            if ((s = GlobalRACProperties.getProperty("rac.timelimit")) != null && !s.trim().isEmpty() && !s.equals("default") && Integer.parseInt(s) != GlobalRACLookup.getTimeLimit()) {
                GlobalRACLookup.setTimeLimit(Integer.parseInt(s));
            }
        } catch (NumberFormatException ignore) {
        }
        // This sets the lookup's debug flag on every call. The log file choice was made once,
        // above.
        if ((s = GlobalRACProperties.getProperty("rac.debug")) != null && !s.trim().isEmpty() && !s.equals("default") && isTrue(s) != GlobalRACLookup.isDebug()) {
            GlobalRACLookup.setDebug(isTrue(s));
        }
        try {
            if ((s = GlobalRACProperties.getProperty("rac.cachetime")) != null && !s.trim().isEmpty() && !s.equals("default") && Integer.parseInt(s) != GlobalRACLookup.getCacheTime()) {
                // The cache time is read as minutes for the retry interval: 5 gives 5 * 60 * 1000
                // = 300000 ms. A value above 60 leaves the interval unchanged. The interval is
                // static, so it outlives TearDown.
                GlobalRACLookup.setCacheTime(Integer.parseInt(s));
                //  A cache time of up to an hour (in minutes) also becomes the retry interval for reaching the server.
                if (GlobalRACLookup.getCacheTime() <= 60) {
                    RetryRACEvery = GlobalRACLookup.getCacheTime() * 60 * 1000;
                }
            }
        } catch (NumberFormatException ignore) {
        }
        try {
            if ((s = GlobalRACProperties.getProperty("rac.cachesize")) != null && !s.trim().isEmpty() && !s.equals("default") && Integer.parseInt(s) != GlobalRACLookup.getCacheSize()) {
                GlobalRACLookup.setCacheSize(Integer.parseInt(s));
            }
        } catch (NumberFormatException ignore) {
        }

        //  Almost done... check if we need to initialize the connection with a new set of parameters.
        if (reconfigured) {
            //  Get parameters to initialize with for better logging
            String connectionurl = GlobalRACLookup.getConnectionURL();
            String alt_url = GlobalRACLookup.getAlternateURL();
            // rac.connectionurl=default passes the bootstrap test but is never applied, so the
            // lookup keeps whatever URL it started with. If that is null, the lookup is dropped
            // and a retry window starts.
            if (connectionurl == null) {
                //  Nothing successfully set, so it's still not ready... just exit.
                LOGGER.log(Level.FINEST, "HCI834I");
                GlobalRACLookup = null;
                //  Even tho failed to connect, track the reconnect time as that is used by IsRACon() to decide
                //  when to retry.
                RetryRACWhen = new Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            // Only the log text changes; the lookup's alternate URL stays null.
            if (alt_url == null) alt_url = "no alternate security server configured";
            // A failed init drops the lookup. IsRACon then gives false inside the window and runs
            // a full bootstrap once the window has passed.
            if (!GlobalRACLookup.init()) {
                //  Log if the connection could not be initialized.
                LOGGER.log(Level.SEVERE, "HCI832S", new Object[]{connectionurl, alt_url});
                GlobalRACLookup = null;
                //  Always track the reconnect time so IsRACon() knows when to retry.
                RetryRACWhen = new Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            //  Log successful re-configuration and connection open
            LOGGER.log(Level.INFO, "HCI833I", new Object[]{connectionurl, alt_url});
            //  Make sure we clear the RetryRAC time since we are not re-trying to create the RAC lookup.
            RetryRACWhen = null;
            //  Done!
        }
        // Also true when a live lookup only had settings applied, with no reconnect.
        return true;
    }

    /**
     Called to tear-down the RAC environments.
     */
    @Override
    public void TearDown() {
        // finish() runs only for a live lookup. Clearing the retry time makes the next IsRACon
        // call Setup at once with the last settings.
        if (GlobalRACLookup != null) {
            GlobalRACLookup.finish();
            GlobalRACLookup = null;
        }
        RetryRACWhen = null;
    }

    // This check can connect: with no window, or once it has passed, it runs Setup. If Setup was
    // never given settings, the stored copy is null and this returns false.
    @Override
    public boolean IsRACon() {
        //  Existing by all accounts we know it is on.
        //  Since we made it past initialization we are in good shape (TearDown() resets GlobalRACLookup when it's
        //  clearing it out).
        if (GlobalRACLookup != null) return true;

        //  If a RetryRACWhen is set then we need now to know if that has passed.
        //  If now is past when we should retry, then feel free to try calling Setup() again.
        if (RetryRACWhen == null || RetryRACWhen.before(new Date())) {
            return Setup(GlobalRACProperties);
        }

        // Reached only inside the retry window with no lookup.
        return GlobalRACLookup != null;
    }

    /**
     Provide the list of groups for the user.
     <p>
     Lets a middleware look up the roles or groups for a particular user.

     @param user User id
     @return List of groups
     */
    @Override
    public List<String> GetGroupsForUser(String user) {
        // Gives null when RAC is off, while Authenticate gives an empty list.
        if (!IsRACon()) return null;

        return GlobalRACLookup.getRolesForUser(user);
    }

    /**
     Authenticate this user.

     @param user     ID of the user
     @param password Password of the user
     @return List of roles, empty if no roles, or <code>null</code> of not authenticated
     */
    @Override
    public List<String> Authenticate(String user, String password) {
        // With RAC off, any user, even a null one, signs on with no roles. With RAC on, a null
        // user or a failed sign-on gives null.
        if (!IsRACon()) return new ArrayList<>();
        if (user == null) return null;

        RACLookup.AuthenticatedUser roles = GlobalRACLookup.authenticate(user, password);
        if (roles == null) return null;

        return roles.getRoles();
    }

    /**
     Authorize this user.

     @param user       User ID
     @param roles      Roles granted to this user (see {@link #Authenticate(String, String)}), can be <code>null</code>
     @return Returns <code>true</code> if the user is authorized for access.
     <code>false</code> for not authorized.
     */
    @Override
    public boolean Authorize(String user, List<String> roles, int type, String unknown4, String unknownStr) {
        // With RAC off, or with no user, every request is authorized. Otherwise any non-null
        // result from the lookup grants access.
        if (!IsRACon() || user == null) return true;

        //  Note: roles can be null under certain scenarios so don't throw null exceptions if they are null.
        return GlobalRACLookup.authorize(user, roles, type, unknown4, unknownStr) != null;
    }


    /**
     Extended method to provide access to a user's attributes on a security server.

     @param key  Name of the attribute value to retrieve.
     @param user User ID
     @return Value of the attribute.
     */
    @Override
    public String Attribute(String key, String user) {
        if (!IsRACon() || user == null) return null;

        //  See if we can lookup the OPID; if we find it we'll use it in place of the name provided.
        if ("opid".equals(key)) {
            String opidKey = GlobalRACLookup.getOpidAttribute();
            if (opidKey != null) key = opidKey;
        }
        return GlobalRACLookup.attribute(user, key);
    }

    /**
     Inner class extends Properties so that it uses ENV variables if it can.

     For a property that is set, the RAC properties engine checks whether a matching ENV variable is defined.
     If it is, it will use it.
     If it isn't, it will just use the value as listed.

     Let's say I have an environment variable called <code>MYENVCRED=secret</code>.
     
     <pre>
     rac.connectionpassword=secret         # This will get evaluated as: ENV variable rac_connectionpassword ? : configuration value
     rac.connectionpassword=%MYENVCRED%    # This will get evaluated as: ENV variable MYENVCRED ? : configuration value
     </pre>
     */
    protected static class CustomEnvProperties extends Properties {
        /**
         Overrides local lookup.

         @param key Lookup key
         @return Looked up value
         */
        @Override
        public String getProperty(String key) {
            // Only a property that is set can be overridden. The environment is read on every
            // call, so a changed variable shows at once.
            String JScheckForENVvar_ = super.getProperty(key);
            if (JScheckForENVvar_ != null ) {
                String envname_ = "";
                //  See if the value is the ENV lookup name
                if ( JScheckForENVvar_.startsWith("%") && JScheckForENVvar_.endsWith("%") ) {
                    // Every '%' is removed, so "%A%B%" looks up the variable AB.
                    envname_ = JScheckForENVvar_.replaceAll("%", "");
                } else {
                    //  if not, then use the key with dots replaced by underscores.
                    envname_ = key.replaceAll("\\.", "_");
                }
                String value = System.getenv( envname_ );
                if ( value != null ) {
                    return value;
                }
            }
            // If a %NAME% variable is not set, the literal "%NAME%" is the value.
            return JScheckForENVvar_;
        }
    }

    // Only a message that is wholly an HCI id is expanded and gets a newline. Any other message is
    // returned as is, without its parameters and with no newline.
    protected static class HCIFormatter extends Formatter {
        /**
         * Format the given LogRecord.
         *
         * @param record the log record to be formatted.
         * @return a formatted log record
         */
        @Override
        public String format(LogRecord record) {
            if (record == null) return null; // Make sure null objects cannot print
            String lc_format_ = record.getMessage(); // Matched message codes are looked up in the licensing messages
            Matcher m;
            // Digits, then letters: "HCI832S" gives 832. The pattern is compiled anew for every
            // record.
            if ((m = Pattern.compile("HCI(\\d+)\\p{Alpha}+").matcher(lc_format_)).matches()) {
                int i;
                try {
                    i = Integer.parseInt(m.group(1));
                } catch (NumberFormatException ignore) {
                    // parseInt fails here only when the digits overflow an int, e.g. more than ten
                    // digits. Such a message then prints as HCI834I.
                    i = 834;
                }
                // An id with no text in HCILicensing prints as "HCI" and its number, without the
                // letter.
                lc_format_ = HCILicensing.Message(Integer.valueOf(i), record.getParameters()) + "\n";
            } else {
                lc_format_ = record.getMessage();
            }
            return lc_format_;
        }
    }
}
