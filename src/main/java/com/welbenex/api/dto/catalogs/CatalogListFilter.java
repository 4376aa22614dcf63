package com.welbenex.api.dto.catalogs;

/**
 * Which page of the catalog to list: dataset names containing dsName (any case), sorted by the column
 * sortBy ("asc" or "desc"), page pageIndex (from 0) of pageSize entries; a page size of 0 lists all entries.
 */
public class CatalogListFilter {
  private String dsName;
  private String sortBy;
  private String sortDirection;
  /**
   * Unlike the DTO, these are primitives, so they are never null and default to 0 (the first page,
   * all entries).
   */
  private int pageIndex;
  private int pageSize;

  public CatalogListFilter() {
  }

  /**
   * @param dto the filter as the caller gives it; fields it leaves null keep their defaults
   */
  public CatalogListFilter(CatalogListFilterDTO dto) {
    // A null dto leaves every default in place: null strings, page 0, and a page size of 0, which
    // lists all entries.
    if (dto == null)
      return;
    dsName = dto.getDsName();
    sortBy = dto.getSortBy();
    sortDirection = dto.getSortDirection();
    // A missing index or size becomes 0.
    pageIndex = dto.getPageIndex() == null ? 0 : dto.getPageIndex();
    pageSize = dto.getPageSize() == null ? 0 : dto.getPageSize();
  }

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

  public int getPageIndex() {
    return pageIndex;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }
}
