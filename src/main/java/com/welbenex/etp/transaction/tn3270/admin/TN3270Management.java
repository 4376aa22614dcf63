/*
 * Exposes JMX management operations for the TN3270 server by delegating to two static entry
 * points. Configuration getters read ConfigurationHandler.getInstance().getConfigData() on every
 * call, and one setter updates the maximum LUN session limit. The LUN operations query or remove
 * names through IACHandler. The class holds no state of its own, so every result reflects what
 * those handlers hold at the moment of the call. Listings sort the names so their order is stable,
 * and failures are reported as status strings, except in the setter, which rethrows.
 */
package com.welbenex.etp.transaction.tn3270.admin;

import com.welbenex.etp.transaction.tn3270.server.terminal.IACHandler;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * JMX Management implementation for TN3270 server operations.
 *
 * <p>This MBean provides management capabilities for the TN3270 server including:
 * <ul>
 *   <li>Runtime configuration inspection and modification</li>
 *   <li>LUN (Logical Unit Name) session management and monitoring</li>
 *   <li>Administrative operations for session control</li>
 * </ul>
 *
 * @see TN3270ManagementMBean
 * @see ConfigurationHandler
 * @see IACHandler
 */
public class TN3270Management implements TN3270ManagementMBean {

    /**
     * Records administrative actions taken through JMX, so forced disconnects and registry clears
     * leave a log trace.
     */
    private static final Logger LOG = Logger.getLogger(TN3270Management.class.getName());

    /**
     * Creates a new instance of this MBean implementation.
     */
    public TN3270Management() {
        LOG.info("TN3270Management MBean initialized");
    }

    @Override
    public int getActiveLunCount() {
        return IACHandler.getKnownLuCount();
    }

    @Override
    public String getActiveLunList() {
        // Names are sorted in natural String order, so "LU10", "LUA1" and "LU02" come out as
        // "LU02, LU10, LUA1".
        final Set<String> activeLuns = IACHandler.getKnownLuSnapshot();
        if (activeLuns.isEmpty()) {
            // Returns an empty string, never null, so JMX clients always receive a string
            // attribute.
            return "";
        }
        return activeLuns.stream()
                .sorted()
                .collect(Collectors.joining(", "));
    }

    @Override
    public String getTmServerName() {
        // Nothing is cached in this class, so a value changed through setMaxLunSessions or
        // elsewhere shows up on the next read.
        return ConfigurationHandler.getInstance().getConfigData().getTmServerName();
    }

    @Override
    public int getTerminalPort() {
        return ConfigurationHandler.getInstance().getConfigData().getTerminalPort();
    }

    @Override
    public int getImsConnectPort() {
        return ConfigurationHandler.getInstance().getConfigData().getImsConnectPort();
    }

    @Override
    public int getSessionTimeout() {
        return ConfigurationHandler.getInstance().getConfigData().getSessionTimeout();
    }

    @Override
    public int getFreeIpPosition() {
        return ConfigurationHandler.getInstance().getConfigData().getFreeIPPosition();
    }

    @Override
    public boolean isMakeLunUnique() {
        return ConfigurationHandler.getInstance().getConfigData().isMakeLunUnique();
    }

    @Override
    public int getMaxLunSessions() {
        return ConfigurationHandler.getInstance().getConfigData().getMaxLunSessions();
    }

    @Override
    public void setMaxLunSessions(final int maxLunSessions) {
        try {
            ConfigurationHandler.getInstance().getConfigData().setMaxLunSessions(maxLunSessions);
            // Logged only when the configuration accepted the value without throwing.
            LOG.log(Level.INFO, "MaxLunSessions updated to {0} via JMX", maxLunSessions);
        } catch (final IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Failed to set MaxLunSessions via JMX: {0}", e.getMessage());
            // Rethrown after logging so the JMX client sees the rejection instead of a silent
            // no-op.
            throw e;
        }
    }

    @Override
    public String forceLunDisconnect(final String lunName) {
        // A null or blank name yields an error string instead of an exception, keeping the
        // operation callable from simple JMX consoles.
        if (lunName == null || lunName.trim().isEmpty()) {
            return "ERROR: LUN name cannot be null or empty";
        }

        // Trimming lets " LU01 " match a registered "LU01".
        final String trimmedLunName = lunName.trim();
        final boolean disconnected = IACHandler.forceLunDisconnect(trimmedLunName);

        // False from IACHandler means the name was not known, which is reported as INFO rather
        // than as an error.
        if (disconnected) {
            LOG.log(Level.INFO, "Successfully force-disconnected LUN: {0} via JMX", trimmedLunName);
            return String.format("SUCCESS: LUN '%s' has been force-disconnected", trimmedLunName);
        } else {
            LOG.log(Level.INFO, "Attempted to force-disconnect non-existent LUN: {0} via JMX",
                    trimmedLunName);
            return String.format("INFO: LUN '%s' was not found (may have already disconnected)",
                    trimmedLunName);
        }
    }

    @Override
    public String clearAllLuns() {
        final int clearedCount = IACHandler.clearAllLuns();
        // Logged at WARNING because every registration is removed, not just one.
        LOG.log(Level.WARNING, "Cleared all {0} known LUNs via JMX", clearedCount);
        return String.format("WARNING: Cleared %d LUN(s) from the registry. "
                + "This operation forcibly removed all LUN registrations.", clearedCount);
    }

    @Override
    public String getLunSessionInfo() {
        // A single snapshot supplies both the count and the listed names, so the two parts of the
        // report agree.
        final Set<String> activeLuns = IACHandler.getKnownLuSnapshot();
        final int activeCount = activeLuns.size();
        final int maxLunSessions = getMaxLunSessions();
        // A negative configured maximum is shown as an effective 100, e.g. -1 gives "Max LUN
        // Sessions: -1 (effective: 100)". This affects only the report text.
        final int effectiveMax = maxLunSessions < 0 ? 100 : maxLunSessions;

        final StringBuilder info = new StringBuilder();
        info.append("=== TN3270 LUN Session Information ===\n");
        info.append(String.format("Active LUN Count: %d\n", activeCount));
        info.append(String.format("Max LUN Sessions: %d (effective: %d)\n",
                maxLunSessions, effectiveMax));
        info.append(String.format("Free IP Position: %d\n", getFreeIpPosition()));
        info.append(String.format("Make LUN Unique: %s\n", isMakeLunUnique()));

        // With no names, a fixed line replaces the list so the report never ends with an empty
        // heading.
        if (activeCount == 0) {
            info.append("\nNo active LUN sessions.\n");
        } else {
            info.append(String.format("\nActive LUNs (%d):\n", activeCount));
            activeLuns.stream()
                    .sorted()
                    .forEach(lunName -> info.append("  - ").append(lunName).append("\n"));
        }

        return info.toString();
    }

    @Override
    public boolean isLunActive(final String lunName) {
        // Null or blank names are treated as inactive rather than rejected.
        if (lunName == null || lunName.trim().isEmpty()) {
            return false;
        }
        // The lookup uses the trimmed name, matching how forceLunDisconnect trims its argument.
        return IACHandler.getKnownLuSnapshot().contains(lunName.trim());
    }
}
