/*
 * Manages catalogued datasets stored as files and directories under the first configured data
 * library, each described by a DCB that DCBFactory loads or creates. Listing reads DCB rows from
 * the database store and pairs each with the file found on disk; allocate, addMember, rename and
 * delete change the files and then save, move or delete the matching DCB. Every path is resolved
 * against getDataLib, and the new paths that allocate, addMember and rename build from request
 * names must pass isSecurePath before anything is created or moved. getFilePathToCatalog maps a
 * dataset name to its first readable alternative path, or "" when there is none.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.catalogs.AddPDSMemberRequestDTO;
import com.welbenex.api.dto.catalogs.AllocateRequestDTO;
import com.welbenex.api.dto.catalogs.AlternateKeyDTO;
import com.welbenex.api.dto.catalogs.CatalogDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilterDTO;
import com.welbenex.api.dto.catalogs.DeleteCatalogRequestDTO;
import com.welbenex.api.dto.catalogs.GetCatalogsResponseDTO;
import com.welbenex.api.dto.catalogs.RenameCatalogRequestDTO;
import com.welbenex.api.services.CatalogService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

public class CatalogServiceImpl implements CatalogService {
  /**
   * Returns an empty response unless the database object store is enabled; otherwise the filter
   * selects one page of DCB rows, and the unpaginated count, page size and page index are returned
   * with it so callers can page.
   */
  @Override
  public GetCatalogsResponseDTO getCatalogs(CatalogListFilterDTO filterDto) throws IOException {
    CatalogListFilter filter = new CatalogListFilter(filterDto);
    GetCatalogsResponseDTO response = new GetCatalogsResponseDTO();
    String dataLib = getDataLib();
    if (EBPConfig.isDBObjectStoreEnabled()) {
      JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
      List<DCBDBPersistenceDTO> allDCB = dbPersistence.loadAllDCB(filter);
      int unpaginatedRowsCount = dbPersistence.getAllDCBUnpaginatedCount(filter);
      List<CatalogDTO> dtoList = new ArrayList<CatalogDTO>();
      for (DCBDBPersistenceDTO dcbdbPersistenceDTO : allDCB) {
        CatalogDTO dto = new CatalogDTO();
        dto.setDsName(dcbdbPersistenceDTO.getDsName());
        dto.setRecordLength(dcbdbPersistenceDTO.getRecordLength());
        dto.setDsOrg(dcbdbPersistenceDTO.getDsOrg());
        dto.setOrientation(dcbdbPersistenceDTO.getOrientation());
        // Colons are stripped from the prototype for display, so "A:B" becomes "AB".
        String displayableProto = (dcbdbPersistenceDTO.getPrototype() == null ? null : dcbdbPersistenceDTO.getPrototype().replace(":", ""));
        dto.setPrototype(displayableProto);
        dto.setRecordFormat(dcbdbPersistenceDTO.getRecordFormat());
        dto.setKeylen(dcbdbPersistenceDTO.getKeylen());
        dto.setKeyoff(dcbdbPersistenceDTO.getKeyoff());
        dto.setAltkeylens(dcbdbPersistenceDTO.getAltkeylens());
        dto.setAltkeyoffs(dcbdbPersistenceDTO.getAltkeyoffs());
        dto.setAltkeygroups(dcbdbPersistenceDTO.getAltkeygroups());
        dto.setAltkeydups(dcbdbPersistenceDTO.getAltkeydups());
        dto.setCharset(dcbdbPersistenceDTO.getCharset());
        dto.setGdgLimit(dcbdbPersistenceDTO.getGdgLimit());
        dto.setUpdateUser(dcbdbPersistenceDTO.getUpdateUser());
        dto.setUpdateTime(dcbdbPersistenceDTO.getUpdateTime());

        // An empty result means no readable file was found, and isDirectory is then left unset
        // even for a PO or GDG dataset.
        String filePath = getFilePathToCatalog(dcbdbPersistenceDTO.getDsName());
        if(filePath != "") {
          Path newFile = Paths.get(dataLib, filePath);
          // A dataset counts as a directory when its file is a directory on disk or its
          // organization is PO or GDG.
          if((Files.exists(newFile) && Files.isDirectory(newFile)) || 
                    "PO".equals(dcbdbPersistenceDTO.getDsOrg()) || 
                    "GDG".equals(dcbdbPersistenceDTO.getDsOrg())) {
            dto.setIsDirectory(true);
          }
        }
        dtoList.add(dto);

      }
      response.setCatalogs(dtoList);
      response.setUnpaginatedRowsCount(unpaginatedRowsCount);
      response.setPageSize(filter.getPageSize());
      response.setPageIndex(filter.getPageIndex());
    }
    return response;
  }

  @Override
  public void allocate(AllocateRequestDTO request) throws IOException {
    if(request.getDsname() == null || request.getDsname() == "") {
      throw new IllegalArgumentException("Dsname is mandatory");
    }
    String dataLib = getDataLib();
    Path newFile = Paths.get(dataLib, request.getDsname());
    // The check runs before any directory or file is created, so a rejected name leaves the data
    // library untouched.
    if (!isSecurePath(newFile)) {
      throw new IllegalArgumentException("Illegal file path " + newFile);
    }

    // Parent directories must exist before createFile, which fails otherwise; for example, dsname
    // "LIB/DATA" creates LIB first.
    Files.createDirectories(newFile.getParent());
    if (!Files.exists(newFile)) {
      // partitioned datasets are stored as directories
      if(request.getOrganization() != null && "PO".equals(request.getOrganization())) 
      {
        Files.createDirectories(newFile);
      }
      else {
        Files.createFile(newFile);
      }
    }
    // The modification time is set whether the file was just created or already existed.
    FileTime now = FileTime.fromMillis(System.currentTimeMillis());
    Files.setLastModifiedTime(newFile, now);

    // The dataset name given to the DCB may include the parent directory name; see getDsnFromPath.
    String dsn = getDsnFromPath(newFile, dataLib);

    DCB newDCB = DCBFactory.getInstance(dsn, newFile.toString(), true, request.getIsTape());
    try {
      if(newFile.getFileName() != null) {
        newDCB.setDatasetNamePath(newFile.getFileName().toString());
      }
      if(request.getProtocol() != null && request.getProtocol() != "") {
        newDCB.addProtocol(request.getProtocol());
      }
      if(request.getRecordLength() != null && request.getRecordLength() !=0) {
        newDCB.setLrecl(request.getRecordLength());
      }
      if(request.getOrientation() != null && request.getOrientation() != "") {
        newDCB.setOrientation(request.getOrientation());
      }
      if(request.getOrganization() != null && request.getOrganization() != "") {
        newDCB.setOrganization(request.getOrganization());
      }
      if(request.getRecordFormat() != null && request.getRecordFormat() != "") {
        newDCB.setRecordFormat(request.getRecordFormat());
      }
      if(request.getCharset() != null && request.getCharset() != "") {
        // Charset.isSupported throws for a malformed name, so the catch turns both that case and
        // an unsupported name into the same IllegalArgumentException.
        try {
          if (!Charset.isSupported(request.getCharset())) {
            throw new IllegalArgumentException("Illegal charset: " + request.getCharset());
          }
        } catch (Exception e) {
          throw new IllegalArgumentException("Illegal charset: " + request.getCharset());
        }
        newDCB.setCharset(request.getCharset());
      }
      if(request.getRecordMinimum() != null && request.getRecordMinimum() !=0) {
        newDCB.setRecordMinimum(request.getRecordMinimum());
      }
      if(request.getRecordMaximum() != null && request.getRecordMaximum() !=0) {
        newDCB.setRecordMaximum(request.getRecordMaximum());
      }
      if(request.getRecordAverage() != null && request.getRecordAverage() !=0) {
        newDCB.setRecordAverage(request.getRecordAverage());
      }
      if(request.getKeylen() != null) {
        newDCB.setKeyLength(new Integer[] {request.getKeylen()});
      }
      if(request.getKeyoff() != null) {
        newDCB.setKeyOffset(new Integer[] {request.getKeyoff()});
      }
      // Alternate keys are split into three arrays of equal size, where index i of each describes
      // the i-th key in request order.
      if(request.getAltkeyList() != null && request.getAltkeyList().size() > 0) {
        List<AlternateKeyDTO> altkeyList = request.getAltkeyList();
        Integer size = altkeyList.size();
        Integer[] altkeylens = new Integer[size];
        Integer[] altkeyoffs = new Integer[size];
        Boolean[] altkeydups = new Boolean[size];
        for (int i=0; i<size; i++) {
          AlternateKeyDTO altkey = altkeyList.get(i);
          altkeylens[i] = altkey.getLength();
          altkeyoffs[i] = altkey.getOffset();
          altkeydups[i] = altkey.getDuplicates();
        }
        newDCB.setAltKeyLengths(altkeylens);
        newDCB.setAltKeyOffsets(altkeyoffs);
        newDCB.setAltKeyDuplicates(altkeydups);
      }
      newDCB.setPath(newFile.toString());
      // The DCB is saved with every attribute set above before unlockDCB is called.
      newDCB.saveDCB();
      newDCB.unlockDCB();
    } catch (DCB.InvalidDCBException e) {
      throw new IllegalArgumentException("Invalid DCB for catalog " + e.getLocalizedMessage());
    }

  }

  @Override
  public void addMember(AddPDSMemberRequestDTO request) throws IOException {
    if(request.getPdsPath() == null || request.getPdsPath() == "" || request.getMemberName() == null || request.getMemberName() == "") {
      throw new IllegalArgumentException("PDS path and member name fields are mandatory");
    }
    String dataLib = getDataLib();
    
    // Both parts are resolved under the data library; for example, pdsPath "LIB" and member "M1"
    // give "<dataLib>/LIB/M1".
    Path newFile = Paths.get(dataLib, request.getPdsPath(), request.getMemberName());
    if (!isSecurePath(newFile)) {
      throw new IllegalArgumentException("Illegal file path " + newFile);
    }
  
    Files.createDirectories(newFile.getParent());
    if (!Files.exists(newFile)) {
      Files.createFile(newFile);
    }
    FileTime now = FileTime.fromMillis(System.currentTimeMillis());
    Files.setLastModifiedTime(newFile, now);
  
    DCB newDCB = DCBFactory.getInstance(request.getMemberName(), newFile.toString(), false, request.getIsTape());
    // A DCB that already has a record maximum keeps it; only a missing one gets 16384.
    if(newDCB.getRecordMaximum() == null) {
      newDCB.setRecordMaximum(16384);
    }
    newDCB.saveDCB();
    newDCB.unlockDCB();

  }

  @Override
  public void rename(RenameCatalogRequestDTO request) throws IOException {
    if(request.getOldDSName() == null || request.getOldDSName() == "" || request.getNewDSName() == null || request.getNewDSName() == "") {
      throw new IllegalArgumentException("Old and new dataset name fields are mandatory");
    }
    String dataLib = getDataLib();
    // The old name is looked up through the alternative paths, while the new name is used directly
    // as a relative path.
    String relativePath = getFilePathToCatalog(request.getOldDSName());

    Path oldFile = Paths.get(dataLib, relativePath);
    Path newFile = Paths.get(dataLib, request.getNewDSName());

    if(relativePath == "" || !Files.exists(oldFile)) {
      throw new IllegalArgumentException("File could not be found " + oldFile);
    }

    // Files.move below is called without REPLACE_EXISTING and would throw on an existing target,
    // so this check reports the clash first with a clearer message.
    if (Files.exists(newFile)) {
      throw new IllegalArgumentException("There is already a file named " + newFile);
    }

    if (!isSecurePath(newFile)) {
      throw new IllegalArgumentException("Illegal new file path " + newFile);
    }

    Files.move(oldFile, newFile);
    // The companion is found by appending ".dcb" to the full data path, for example
    // "<dataLib>/LIB.DATA.dcb", and is moved only if present.
    Path oldDcb = Paths.get(oldFile + ".dcb");
    if (Files.exists(oldDcb)) { // the DCB moves with the data
      Files.move(oldDcb, Paths.get(newFile + ".dcb"), StandardCopyOption.REPLACE_EXISTING);
    }

    FileTime now = FileTime.fromMillis(System.currentTimeMillis());
    Files.setLastModifiedTime(newFile, now);
    JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
    // The database rename runs last, after both files have moved.
    dbPersistence.renameDCB(request.getOldDSName(), request.getNewDSName(), request.getIsTape());

  }

  @Override
  public void delete(DeleteCatalogRequestDTO request) throws IOException {
    if(request != null) {
      for (String dsname : request.getDsnameList()) {
        String dataLib = getDataLib();
        String relativePath = getFilePathToCatalog(dsname);
        Path oldFile = Paths.get(dataLib, relativePath);

        // A missing name stops the loop with an exception, and datasets earlier in the list stay
        // deleted.
        if(relativePath == "" || !Files.exists(oldFile)) {
          throw new IllegalArgumentException("File could not be found " + oldFile);
        }
        DCB newDCB = DCBFactory.getInstance(dsname, oldFile.toString(), false, request.getIsTape());
        // VSAM datasets are left in place
        if(newDCB.getOrganization() != DCB.Organization.VS) {
          newDCB.deleteDCB();
          // Files.delete throws DirectoryNotEmptyException for a directory that still holds
          // members.
          Files.delete(oldFile);
        }
      }
      
    }
  }

  @Override
  public String getFilePathToCatalog(String dsname) throws IOException {
    if(dsname == null || dsname.isEmpty()) {
      throw new IllegalArgumentException("Catalog name is null or empty");
    }
    String dataLib = getDataLib();
    // returns the first readable alternative path relative to the data library, or "" if none
    for(String alts: EBP.alternativeDSNPaths(dsname, false)) {
      String path = dataLib + File.separator + alts;
      File    file = new File(path);
      if (file.exists() && file.canRead()) {
        return alts;
      }
    }
    return "";
  }

  private String getDataLib()
  {
    String dataLib = null;
    String dataLibs[] = Utils.DataLib(true);
    if (dataLibs.length > 0) {
      dataLib = dataLibs[0];
    }
    
    if (dataLib == null) {
      throw new java.lang.IllegalArgumentException("Data library is not set in properties.");
    }
    return dataLib;
  }

  // checks that the path stays inside the data library and has no relative segments
  private boolean isSecurePath(Path filePath) throws IOException
  {
      // Both a lexical check on the normalized path and a check on the canonical path, which
      // resolves symbolic links, must pass; for example, with dataLib "/data", "/data/../etc/x"
      // normalizes to "/etc/x" and fails.
      Path normalizedPath = filePath.normalize();
      
      String dataLib = getDataLib();
      Path dataLibPath = Path.of(dataLib);
      String canonicalRequestedPath = filePath.toFile().getCanonicalPath();
      String canonicalBasePath = dataLibPath.toFile().getCanonicalPath();

      // Path.startsWith compares whole name elements, so "/data2/x" does not start with "/data",
      // though the string prefix test on canonical paths would accept it; the canonical path must
      // also be at most 255 characters long.
      return (normalizedPath.startsWith(dataLibPath) && 
              canonicalRequestedPath.startsWith(canonicalBasePath) &&
              canonicalRequestedPath.length() <= 255 &&
              !canonicalRequestedPath.contains("..") &&
              !canonicalRequestedPath.contains("./") &&
              !canonicalRequestedPath.contains(".\\"));
  }

  // in DB mode, a file below a subdirectory of the data library is named "<dir>.<file>"
  private String getDsnFromPath(Path path, String dataLib) {
    // For example, with dataLib "/data" in DB mode, "/data/LIB/MEM" gives "LIB.MEM" while
    // "/data/MEM" stays "MEM"; outside DB mode the file name is used alone.
    Path parentPath = path.getParent();
    String dsn = path.getFileName().toString();
    if(parentPath != null && !dataLib.equalsIgnoreCase(parentPath.toString()) 
      && DCBFactory.isModeDcbDB()) {
        String baseName = parentPath.getFileName().toString();
        if (baseName != null) {
          dsn = baseName + "." + dsn;
        }
    }
    return dsn;
  }
}
