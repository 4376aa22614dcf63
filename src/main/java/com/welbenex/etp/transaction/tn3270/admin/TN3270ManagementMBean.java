package com.welbenex.etp.transaction.tn3270.admin;

/**
 * JMX MBean interface for TN3270 server management and monitoring.
 *
 * <p>This interface defines the management operations available for the TN3270 server,
 * including configuration inspection, LUN session management, and administrative operations.
 */
public interface TN3270ManagementMBean {

    /**
     * Returns the number of currently active LUN (Logical Unit Name) sessions.
     *
     * @return the count of active LUN sessions
     */
    int getActiveLunCount();

    /**
     * Returns a comma-separated list of all active LUN names.
     *
     * <p>The list is sorted alphabetically for consistent presentation.
     *
     * @return sorted comma-separated string of LUN names, or empty string if none active
     */
    String getActiveLunList();

    /**
     * Returns the configured IMS Transaction Manager server name.
     *
     * @return the tm-server-name from configuration
     */
    String getTmServerName();

    /**
     * Returns the terminal port number on which the TN3270 server accepts connections.
     *
     * @return the terminal-port from configuration
     */
    int getTerminalPort();

    /**
     * Returns the IMS Connect port number used for IMS communication.
     *
     * @return the imsconnect-port from configuration
     */
    int getImsConnectPort();

    /**
     * Returns the configured session timeout.
     *
     * @return the session-timeout from configuration
     */
    int getSessionTimeout();

    /**
     * Returns the configured free IP position.
     *
     * @return the free-ip-position from configuration
     */
    int getFreeIpPosition();

    /**
     * Checks whether LUN uniqueness enforcement is enabled.
     *
     * @return true if make-lun-unique is enabled, false otherwise
     */
    boolean isMakeLunUnique();

    /**
     * Returns the maximum number of concurrent LUN sessions allowed.
     *
     * @return the max-lun-sessions from configuration
     */
    int getMaxLunSessions();

    /**
     * Sets the maximum number of concurrent LUN sessions allowed.
     *
     * @param maxLunSessions the new maximum
     * @throws IllegalArgumentException if the configuration rejects the value
     */
    void setMaxLunSessions(int maxLunSessions);

    /**
     * Forcefully disconnects a specific LUN session.
     *
     * <p><b>Warning:</b> This is an administrative operation that may disconnect
     * an active terminal session.
     *
     * @param lunName the name of the LUN to disconnect
     * @return a human-readable status message describing the result
     */
    String forceLunDisconnect(String lunName);

    /**
     * Clears all known LUN names from the registry.
     *
     * <p><b>Warning:</b> This is a drastic administrative operation that will affect
     * all currently connected terminals.
     *
     * @return a message describing the number of LUNs cleared
     */
    String clearAllLuns();

    /**
     * Returns detailed information about current LUN sessions and configuration.
     *
     * @return formatted string with LUN session details and configuration information
     */
    String getLunSessionInfo();

    /**
     * Checks if a specific LUN is currently active.
     *
     * @param lunName the name of the LUN to check
     * @return true if the LUN has an active session, false otherwise
     */
    boolean isLunActive(String lunName);
}
