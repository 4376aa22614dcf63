package com.welbenex.ebp;

/**
 * The limits of a job class; null when the class sets none.
 */
public class JobClass {
  private final Integer maxWallTime;
  private final Integer maxCPUTime;

  /**
   * Limits are kept as given; nothing here checks or clamps them.
   */
  public JobClass(Integer maxWallTime, Integer maxCPUTime) {
    this.maxWallTime = maxWallTime;
    this.maxCPUTime = maxCPUTime;
  }

  public Integer getMaxWallTime() {
    return maxWallTime;
  }

  public Integer getMaxCPUTime() {
    return maxCPUTime;
  }
}
