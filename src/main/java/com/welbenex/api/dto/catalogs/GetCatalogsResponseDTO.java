/*
 * Response of CatalogService.getCatalogs, written as JSON by Jackson: one page of CatalogDTO
 * entries and the paging that cut it.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of the catalog and the number of entries on all pages.
 */
public class GetCatalogsResponseDTO {
  @JsonProperty("catalogs")
  private List<CatalogDTO> catalogs;

  /**
   * Counts the entries on all pages, so a client can work out the page count. For example, 45 rows
   * at pageSize 20 give three pages, 0 to 2.
   */
  @JsonProperty("unpaginatedRowsCount")
  private Integer unpaginatedRowsCount;

  @JsonProperty("pageSize")
  private Integer pageSize;

  @JsonProperty("pageIndex")
  private Integer pageIndex;

  public List<CatalogDTO> getCatalogs() {
    return catalogs;
  }

  public void setCatalogs(List<CatalogDTO> catalogs) {
    this.catalogs = catalogs;
  }

  public Integer getUnpaginatedRowsCount() {
    return unpaginatedRowsCount;
  }

  public void setUnpaginatedRowsCount(Integer unpaginatedRowsCount) {
    this.unpaginatedRowsCount = unpaginatedRowsCount;
  }

  public Integer getPageSize() {
    return pageSize;
  }

  public void setPageSize(Integer pageSize) {
    this.pageSize = pageSize;
  }

  public Integer getPageIndex() {
    return pageIndex;
  }

  public void setPageIndex(Integer pageIndex) {
    this.pageIndex = pageIndex;
  }
}
