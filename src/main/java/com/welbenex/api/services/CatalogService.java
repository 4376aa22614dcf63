package com.welbenex.api.services;

import com.welbenex.api.dto.catalogs.AddPDSMemberRequestDTO;
import com.welbenex.api.dto.catalogs.AllocateRequestDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilterDTO;
import com.welbenex.api.dto.catalogs.DeleteCatalogRequestDTO;
import com.welbenex.api.dto.catalogs.GetCatalogsResponseDTO;
import com.welbenex.api.dto.catalogs.RenameCatalogRequestDTO;

import java.io.IOException;

/**
 * The dataset catalog of the data library: list, allocate, add PDS members, rename and delete datasets.
 */
public interface CatalogService {
  GetCatalogsResponseDTO getCatalogs(CatalogListFilterDTO filterDto) throws IOException;

  /**
   * allocate, addMember, rename and delete return nothing, so an IOException is their only
   * declared way to report failure.
   */
  void allocate(AllocateRequestDTO request) throws IOException;

  void addMember(AddPDSMemberRequestDTO request) throws IOException;

  void rename(RenameCatalogRequestDTO request) throws IOException;

  void delete(DeleteCatalogRequestDTO request) throws IOException;

  /** @return the dataset's path relative to the data library, or "" when it is not there */
  String getFilePathToCatalog(String dsname) throws IOException;
}
