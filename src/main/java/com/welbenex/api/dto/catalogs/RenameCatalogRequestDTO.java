/*
 * Request body for CatalogService.rename; Jackson binds it by the annotated names oldDSName,
 * newDSName and isTape.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Renames dataset oldDSName to newDSName.
 */
public class RenameCatalogRequestDTO {
  @JsonProperty("oldDSName")
  private String oldDSName;

  @JsonProperty("newDSName")
  private String newDSName;

  /**
   * Boxed, so it stays null when the request leaves isTape out.
   */
  @JsonProperty("isTape")
  private Boolean isTape;

  public String getOldDSName() {
    return oldDSName;
  }

  public void setOldDSName(String oldDSName) {
    this.oldDSName = oldDSName;
  }

  public String getNewDSName() {
    return newDSName;
  }

  public void setNewDSName(String newDSName) {
    this.newDSName = newDSName;
  }

  public Boolean getIsTape() {
    return isTape;
  }

  public void setIsTape(Boolean isTape) {
    this.isTape = isTape;
  }
}
