package com.welbenex.etp.transaction.tn3270.admin;

import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MFSUtil;
import com.welbenex.etp.transaction.tn3270.mfs.StartFormat;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;

import jakarta.servlet.ServletContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The configuration of the TM Server. It is read from a properties file, whose path is the system property
 * {@code tn3270.config} ({@code tn3270.properties} in the working directory if not set), or from the init parameters of
 * the servlet context the server runs in. Reading it sets up the character conversion and the format store of the MFS
 * folders.
 */
public class ConfigurationHandler {

    public static final String CONFIG_FILE_PROPERTY = "tn3270.config";
    public static final String DEFAULT_CONFIG_FILE = "tn3270.properties";

    private static final Logger LOG = Logger.getLogger(ConfigurationHandler.class.getName());

    /**
     * Set by whichever getInitInstance runs first; after that both variants return it and read
     * neither the file nor the servlet context.
     */
    private static ConfigurationHandler instance;

    private final Properties props;
    private final ConfigData configData;
    private final FormatStore formatStore;
    private String facilityType = "ims";

    private ConfigurationHandler(Properties props) throws InitializationException {
        this.props = props;
        // getInt reports a non-number itself; the IllegalArgumentException caught here comes from
        // the range checks of ConfigData.
        try {
            configData = new ConfigData(get("tm-server-name", "IMS"), getInt("terminal-port", 2323),
                    getInt("imsconnect-port", 0), getInt("session-timeout", 0), getInt("free-ip-position", 4),
                    Boolean.parseBoolean(get("make-lun-unique", "true")), getInt("max-lun-sessions", -1));
        } catch (IllegalArgumentException e) {
            throw new InitializationException(e.getMessage(), e);
        }
        // Only the first call sets the charsets, so they stay as read here for the life of the
        // class.
        CharConverter.initialize(get("terminal-encoding", "Cp037"), get("tm-encoding", "ISO-8859-1"));

        List<String> folders = new ArrayList<String>();
        // mfs-folders is a comma-separated list. Entries are trimmed and blank ones dropped, so
        // "a, ,b" gives [a, b] and a missing key gives no folders.
        for (String folder : get("mfs-folders", "").split(",")) {
            if (!folder.trim().isEmpty()) {
                folders.add(folder.trim());
            }
        }
        // The map is written to below, so readMFSDescriptions must return a modifiable map.
        Map<String, Format[]> maps = MFSUtil.readMFSDescriptions(folders);
        // The built-in login and start formats overwrite any read format with the same name.
        maps.put(LoginFormat.OUTPUT_DESC_NAME, new Format[] { new LoginFormat() });
        maps.put(StartFormat.OUTPUT_DESC_NAME, new Format[] { new StartFormat() });
        formatStore = new FormatStore(folders, maps);
        // Minus 2 leaves the two built-in formats out of the count.
        LOG.log(Level.INFO, "{0} formats read from {1}", new Object[] { maps.size() - 2, folders });
    }

    /**
     * reads the configuration file once
     *
     * @return the configuration
     * @throws InitializationException if the file can't be read or holds an invalid value
     */
    public static synchronized ConfigurationHandler getInitInstance() throws InitializationException {
        if (instance == null) {
            String path = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                // Unlike TN3270DummyServletContext, which only logs an unreadable file, a missing
                // file is fatal here.
                throw new InitializationException("can't read the configuration " + path + ": " + e.getMessage(), e);
            }
            LOG.log(Level.INFO, "configuration read from {0}", path);
            instance = new ConfigurationHandler(props);
        }
        return instance;
    }

    /**
     * reads the configuration once from the init parameters of the servlet context
     *
     * @param ctx the servlet context
     * @return the configuration
     * @throws InitializationException if a parameter holds an invalid value
     */
    public static synchronized ConfigurationHandler getInitInstance(ServletContext ctx) throws InitializationException {
        if (instance == null) {
            Properties props = new Properties();
            // Only the names the context lists now are copied; later changes to the context are
            // not seen.
            for (String name : Collections.list(ctx.getInitParameterNames())) {
                props.setProperty(name, ctx.getInitParameter(name));
            }
            instance = new ConfigurationHandler(props);
        }
        return instance;
    }

    /**
     * @return the configuration read before, null if none was read
     */
    public static ConfigurationHandler getInstance() {
        return instance;
    }

    private String get(String key, String defaultValue) {
        String value = props.getProperty(key);
        // A blank value counts as missing, and values are trimmed: " 2323 " gives 2323, and "  "
        // gives the default.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private int getInt(String key, int defaultValue) throws InitializationException {
        String value = get(key, null);
        try {
            // A missing key gives the default; anything Integer.parseInt refuses becomes an
            // InitializationException naming the key.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new InitializationException("the value of " + key + " is not a number: " + value, e);
        }
    }

    public ConfigData getConfigData() {
        return configData;
    }

    public FormatStore getFormatStore() {
        return formatStore;
    }

    public String getTmServerName() {
        return configData.getTmServerName();
    }

    public int getTerminalPort() {
        return configData.getTerminalPort();
    }

    public int getImsConnectPort() {
        return configData.getImsConnectPort();
    }

    /** @return minutes a terminal may be idle, 0 for no limit */
    public int getSessionTimeout() {
        return configData.getSessionTimeout();
    }

    /** @return max-mps, the number of message processing sessions */
    public int getMaxMps() {
        // Parsed at each call, not at start-up, so a non-number throws NumberFormatException here
        // and in the other Integer.parseInt getters below.
        return Integer.parseInt(get("max-mps", "1"));
    }

    /** @return init-trx, the transaction run once at start, or null */
    public String getInitTrx() {
        return get("init-trx", null);
    }

    /** @return start-trx, the transaction that follows the login instead of the session page, or null */
    public String getStartTrx() {
        return get("start-trx", null);
    }

    /** @return cobol-path, the folder whose jars hold the transaction programs */
    public String getCobolPath() {
        return get("cobol-path", "lib");
    }

    /** @return ecobol-lib-path, the folder of ecobol.jar */
    public String getEcobolLibPath() {
        return get("ecobol-lib-path", "");
    }

    /** @return byte-order-switch: the programs read the binary PCB fields little endian */
    public boolean isByteOrderSwitchNeeded() {
        // With Boolean.parseBoolean, only "true" in any case gives true; any other text gives
        // false.
        return Boolean.parseBoolean(get("byte-order-switch", "false"));
    }

    /** @return provide-db-connection: the transaction programs get the JDBC connection of the MPS */
    public boolean isProvideDbConnectionToTrx() {
        return Boolean.parseBoolean(get("provide-db-connection", "false"));
    }

    /** @return db-driver, the class of the JDBC driver of provide-db-connection, or null to let JDBC find it */
    public String getDbDriver() {
        return get("db-driver", null);
    }

    /** @return db-url, the JDBC URL of provide-db-connection */
    public String getDbUrl() {
        return get("db-url", null);
    }

    public String getDbUser() {
        return get("db-user", null);
    }

    public String getDbPassword() {
        return get("db-password", null);
    }

    /** @return auth-method, ANONYMOUS or LDAP */
    public SecurityController.AuthMethod getAuthMethod() {
        // Case does not matter; a value that names no AuthMethod throws IllegalArgumentException
        // from valueOf.
        return SecurityController.AuthMethod.valueOf(get("auth-method", "ANONYMOUS").toUpperCase());
    }

    public void setFacilityType(String facilityType) {
        this.facilityType = facilityType;
        LOG.log(Level.INFO, "facility type {0}", facilityType);
    }

    /** @return ims, or bms when the terminals run ETP's BMS transactions */
    public String getFacilityType() {
        return facilityType;
    }

    /** @return etp-servlet-url, the URL of ETP's servlet that runs the BMS transactions */
    public String getEtpServletUrl() {
        return get("etp-servlet-url", "http://localhost:8080/tenant/servlet");
    }

    public String getLdapServer() {
        return get("ldap-server", "localhost");
    }

    public int getLdapPort() {
        return Integer.parseInt(get("ldap-port", "389"));
    }

    public String getLdapTechnicalUserDN() {
        return get("ldap-technical-user-dn", null);
    }

    public String getLdapTechnicalPwd() {
        return get("ldap-technical-pwd", null);
    }

    public String getLdapBaseName() {
        return get("ldap-base-name", null);
    }

    public String getLdapUserDN() {
        return get("ldap-user-dn", null);
    }

    public String getLdapGroupDN() {
        return get("ldap-group-dn", null);
    }

    public String getLdapTrxDN() {
        return get("ldap-trx-dn", null);
    }

    public String getLdapImsDN() {
        return get("ldap-ims-dn", null);
    }

    public String getLdapPolicy() {
        return get("ldap-policy", null);
    }

    public String getLdapDefaultGroup() {
        return get("ldap-default-group", null);
    }

    /** @return minutes the members of a transaction are kept, -1 for ever */
    public int getLdapCheckTrxGroupsInterval() {
        return Integer.parseInt(get("ldap-check-trx-groups-interval", "-1"));
    }

    /** @return minutes the groups of a user are kept, -1 for ever */
    public int getLdapCheckUserGroupsInterval() {
        return Integer.parseInt(get("ldap-check-user-groups-interval", "-1"));
    }

    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Falls back to "localhost" when the local host name cannot be resolved.
            return "localhost";
        }
    }

    public String getDateString() {
        // Each call makes a new SimpleDateFormat, since that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public String getTimeString() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
