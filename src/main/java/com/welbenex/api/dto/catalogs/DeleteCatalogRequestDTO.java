/*
 * Request body for CatalogService.delete, bound from JSON by Jackson under the annotated property
 * names.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Deletes the datasets named.
 */
public class DeleteCatalogRequestDTO {
  @JsonProperty("dsnameList")
  private List<String> dsnameList;

  /**
   * Boxed, so a request without isTape leaves it null rather than false.
   */
  @JsonProperty("isTape")
  private Boolean isTape;

  public List<String> getDsnameList() {
    return dsnameList;
  }

  public void setDsnameList(List<String> dsnameList) {
    this.dsnameList = dsnameList;
  }

  public Boolean getIsTape() {
    return isTape;
  }

  public void setIsTape(Boolean isTape) {
    this.isTape = isTape;
  }
}
