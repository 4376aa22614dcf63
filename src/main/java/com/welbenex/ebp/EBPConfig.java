package com.welbenex.ebp;

/**
 * Settings of the batch platform, from system properties:
 * <ul>
 *   <li>{@code ebp.dbobjectstore} - true to keep the dataset catalog in the job store (default false)</li>
 *   <li>{@code ebp.jobcontrolsystem} - the job control system that restarts jobs (default CA11)</li>
 * </ul>
 */
public class EBPConfig {
  /**
   * A missing property, or any value other than "true" in any case, gives false.
   */
  public static boolean isDBObjectStoreEnabled() {
    return Boolean.parseBoolean(System.getProperty("ebp.dbobjectstore"));
  }

  public static String getJobControlSystem() {
    // Read on every call, so a changed property takes effect at once.
    return System.getProperty("ebp.jobcontrolsystem", "CA11");
  }
}
