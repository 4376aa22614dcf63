package com.welbenex.api.dto;

import java.sql.Timestamp;

/**
 * A generation of a GDG as the catalog lists it.
 */
public class GDGDataDTO {
  /**
   * Both values are fixed at construction and cannot change.
   */
  private final String dsName;
  private final Timestamp updateTime;

  public GDGDataDTO(String dsName, Timestamp updateTime) {
    this.dsName = dsName;
    this.updateTime = updateTime;
  }

  public String getDsName() {
    return dsName;
  }

  public Timestamp getUpdateTime() {
    return updateTime;
  }
}
