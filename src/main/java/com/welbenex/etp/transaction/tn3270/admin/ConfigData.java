package com.welbenex.etp.transaction.tn3270.admin;

/**
 * The settings of the TM Server that the JMX management shows; max-lun-sessions may be changed at runtime.
 */
public class ConfigData {

    private final String tmServerName;
    private final int terminalPort;
    private final int imsConnectPort;
    private final int sessionTimeout;
    private final int freeIPPosition;
    private final boolean makeLunUnique;
    /**
     * volatile because the value can be changed at runtime through setMaxLunSessions while other
     * threads read it.
     */
    private volatile int maxLunSessions;

    ConfigData(String tmServerName, int terminalPort, int imsConnectPort, int sessionTimeout, int freeIPPosition,
            boolean makeLunUnique, int maxLunSessions) {
        this.tmServerName = tmServerName;
        this.terminalPort = terminalPort;
        this.imsConnectPort = imsConnectPort;
        this.sessionTimeout = sessionTimeout;
        // Checked here, not in a setter, because the field is final; ConfigurationHandler turns
        // the IllegalArgumentException into an InitializationException.
        if (freeIPPosition < 1 || freeIPPosition > 4) {
            throw new IllegalArgumentException("free-ip-position must be 1 to 4: " + freeIPPosition);
        }
        this.freeIPPosition = freeIPPosition;
        this.makeLunUnique = makeLunUnique;
        // Goes through the setter so start-up and runtime changes obey the same rule.
        setMaxLunSessions(maxLunSessions);
    }

    /** @return tm-server-name, shown on the session page */
    public String getTmServerName() {
        return tmServerName;
    }

    /** @return terminal-port, the TN3270 port */
    public int getTerminalPort() {
        return terminalPort;
    }

    /** @return imsconnect-port, 0 when there is no IMS Connect listener */
    public int getImsConnectPort() {
        return imsConnectPort;
    }

    /** @return session-timeout in minutes, 0 for none */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * @return free-ip-position: a terminal that asks for no LU gets "LU" followed by the bytes of its IP address from
     *         this position (1 to 4) on, each as three digits, the last six digits at most
     */
    public int getFreeIPPosition() {
        return freeIPPosition;
    }

    /** @return make-lun-unique: an LU name in use is made unique by a two-digit suffix instead of being refused */
    public boolean isMakeLunUnique() {
        return makeLunUnique;
    }

    /** @return max-lun-sessions, the number of LUs at the same time; -1 for the default of 100 */
    public int getMaxLunSessions() {
        return maxLunSessions;
    }

    /**
     * @param maxLunSessions -1 for the default of 100, or a positive number
     * @throws IllegalArgumentException for other values
     */
    public void setMaxLunSessions(int maxLunSessions) {
        // 0 and anything below -1 are refused, and the old value stays when the check fails.
        // Example: 5 and -1 are taken, 0 and -2 throw.
        if (maxLunSessions == 0 || maxLunSessions < -1) {
            throw new IllegalArgumentException("max-lun-sessions must be -1 or positive: " + maxLunSessions);
        }
        this.maxLunSessions = maxLunSessions;
    }
}
