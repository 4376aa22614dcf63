/*
 * Carries the catalog list filter as the JSON request gives it. CatalogService.getCatalogs takes
 * it as input, and CatalogListFilter copies it into its own fields.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Which page of the catalog to list (see CatalogListFilter); null fields keep the defaults.
 */
public class CatalogListFilterDTO {
  @JsonProperty("dsName")
  private String dsName;

  @JsonProperty("sortBy")
  private String sortBy;

  @JsonProperty("sortDirection")
  private String sortDirection;

  /**
   * Boxed, so a request that leaves it out reads as null; CatalogListFilter turns that null into
   * page 0.
   */
  @JsonProperty("pageIndex")
  private Integer pageIndex;

  /**
   * A null here becomes a page size of 0 in CatalogListFilter, so the whole catalog comes back as
   * one page.
   */
  @JsonProperty("pageSize")
  private Integer pageSize;

  public String getDsName() {
    return dsName;
  }

  public void setDsName(String dsName) {
    this.dsName = dsName;
  }

  public String getSortBy() {
    return sortBy;
  }

  public void setSortBy(String sortBy) {
    this.sortBy = sortBy;
  }

  public String getSortDirection() {
    return sortDirection;
  }

  public void setSortDirection(String sortDirection) {
    this.sortDirection = sortDirection;
  }

  public Integer getPageIndex() {
    return pageIndex;
  }

  public void setPageIndex(Integer pageIndex) {
    this.pageIndex = pageIndex;
  }

  public Integer getPageSize() {
    return pageSize;
  }

  public void setPageSize(Integer pageSize) {
    this.pageSize = pageSize;
  }
}
