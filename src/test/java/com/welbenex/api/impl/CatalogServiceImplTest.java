/*
 * Tests the catalog service against a data library in a fresh temporary directory, with each
 * test's settings passed through system properties. Before each test, settings points "datalib" at
 * that directory, selects an in-memory H2 database in PostgreSQL mode for the job store and sets
 * "ebp.dbobjectstore". Afterwards, clear removes those properties and nulls the static instance
 * field of JobPersistenceDB by reflection. The first test takes datasets through allocate, add
 * member, listing, reallocation, rename and delete, checking the files, the .dcb files beside them
 * and the catalog listing. The second checks that a name reaching outside the library is refused.
 */
package com.welbenex.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.api.dto.catalogs.AddPDSMemberRequestDTO;
import com.welbenex.api.dto.catalogs.AllocateRequestDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilterDTO;
import com.welbenex.api.dto.catalogs.DeleteCatalogRequestDTO;
import com.welbenex.api.dto.catalogs.GetCatalogsResponseDTO;
import com.welbenex.api.dto.catalogs.RenameCatalogRequestDTO;
import com.welbenex.api.services.CatalogService;
import com.welbenex.persistence.JobPersistenceDB;

/**
 * The catalog service on a temporary data library, with the catalog kept in an H2 job store.
 */
class CatalogServiceImplTest {
  /**
   * JUnit injects a new empty directory for each test, and settings hands it to the service
   * through "datalib", so no test sees another's datasets.
   */
  @TempDir
  Path datalib;

  private final CatalogService catalog = new CatalogServiceImpl();

  @BeforeEach
  void settings() {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, and
    // NON_KEYWORDS=VALUE lets VALUE be used as an identifier in this H2 mode.
    System.setProperty(JobPersistenceDB.URL_PROPERTY,
      "jdbc:h2:mem:catalog;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
    System.setProperty("ebp.dbobjectstore", "true");
    System.setProperty("datalib", datalib.toString());
  }

  @AfterEach
  void clear() throws ReflectiveOperationException {
    System.clearProperty(JobPersistenceDB.URL_PROPERTY);
    System.clearProperty("ebp.dbobjectstore");
    System.clearProperty("datalib");
    Field store = JobPersistenceDB.class.getDeclaredField("instance");   // the next test's store is its own
    store.setAccessible(true);
    store.set(null, null);
  }

  /**
   * Null lrecl or recfm are passed through unchanged, as the PO allocation below does.
   */
  private static AllocateRequestDTO allocation(String dsname, String organization, Integer lrecl, String recfm) {
    AllocateRequestDTO request = new AllocateRequestDTO();
    request.setDsname(dsname);
    request.setOrganization(organization);
    request.setRecordLength(lrecl);
    request.setRecordFormat(recfm);
    return request;
  }

  /**
   * Each dataset or member has a properties file named after it plus ".dcb" in the library, with
   * keys such as lrecl, recfm, dsorg and recmax. Reading a missing one throws.
   */
  private Properties dcb(String file) throws Exception {
    Properties p = new Properties();
    try (Reader r = Files.newBufferedReader(datalib.resolve(file + ".dcb"))) {
      p.load(r);
    }
    return p;
  }

  /**
   * Each entry becomes "name lrecl recfm dsorg", plus " dir" for directories, with unset values
   * printed as "null". For example, a member added without attributes shows as "PGM1 null null
   * null".
   */
  private List<String> listing() throws Exception {
    GetCatalogsResponseDTO page = catalog.getCatalogs(new CatalogListFilterDTO());
    return page.getCatalogs().stream().map(c -> c.getDsName() + " " + c.getRecordLength() + " " + c.getRecordFormat()
      + " " + c.getDsOrg() + (Boolean.TRUE.equals(c.getIsDirectory()) ? " dir" : "")).collect(Collectors.toList());
  }

  @Test
  void allocateAddMemberRenameAndDeleteActOnTheLibraryAndTheCatalog() throws Exception {
    // A PS allocation creates a plain file, and its .dcb records the requested 80 and FB with
    // dsorg PS.
    catalog.allocate(allocation("PAY.MASTER", "PS", 80, "FB"));
    assertTrue(Files.isRegularFile(datalib.resolve("PAY.MASTER")));
    Properties master = dcb("PAY.MASTER");
    assertEquals(List.of("80", "FB", "PS"), List.of(master.getProperty("lrecl"), master.getProperty("recfm"), master.getProperty("dsorg")));

    // A PO allocation creates a directory, and its members become files inside it.
    catalog.allocate(allocation("PAY.SRC", "PO", null, null));
    assertTrue(Files.isDirectory(datalib.resolve("PAY.SRC")));
    AddPDSMemberRequestDTO member = new AddPDSMemberRequestDTO();
    member.setPdsPath("PAY.SRC");
    member.setMemberName("PGM1");
    catalog.addMember(member);
    assertTrue(Files.isRegularFile(datalib.resolve("PAY.SRC/PGM1")));
    // The member request gives no record size, so 16384 is the value the service chooses itself.
    assertEquals("16384", dcb("PAY.SRC/PGM1").getProperty("recmax"));
    // The member notation DSN(MEMBER) maps to the relative path DSN/MEMBER inside the library.
    assertEquals("PAY.SRC/PGM1", catalog.getFilePathToCatalog("PAY.SRC(PGM1)"));

    // a filter left at its defaults lists every entry
    assertEquals(List.of("PAY.MASTER 80 FB PS", "PAY.SRC null null PO dir", "PGM1 null null null"), listing());
    assertEquals(3, catalog.getCatalogs(new CatalogListFilterDTO()).getUnpaginatedRowsCount());

    // allocating an existing dataset again keeps its data and describes it anew
    Files.writeString(datalib.resolve("PAY.MASTER"), "record");
    // The file was just given content, and the lrecl changes from 80 to 100, so both the kept data
    // and the rewritten .dcb can be told apart.
    catalog.allocate(allocation("PAY.MASTER", "PS", 100, "FB"));
    assertEquals("record", Files.readString(datalib.resolve("PAY.MASTER")));
    assertEquals("100", dcb("PAY.MASTER").getProperty("lrecl"));

    RenameCatalogRequestDTO rename = new RenameCatalogRequestDTO();
    rename.setOldDSName("PAY.MASTER");
    rename.setNewDSName("PAY.SRC");
    // PAY.SRC already exists, so the rename is refused before anything moves.
    IllegalArgumentException taken = assertThrows(IllegalArgumentException.class, () -> catalog.rename(rename));
    assertTrue(taken.getMessage().startsWith("There is already a file named"), taken.getMessage());
    rename.setNewDSName("PAY.OLDMAST");
    catalog.rename(rename);
    assertFalse(Files.exists(datalib.resolve("PAY.MASTER")));
    assertEquals("record", Files.readString(datalib.resolve("PAY.OLDMAST")));
    // The renamed entry keeps its attributes and lists first, ahead of PAY.SRC.
    assertEquals("PAY.OLDMAST 100 FB PS", listing().get(0));
    assertEquals(List.of("100", "FB"), List.of(dcb("PAY.OLDMAST").getProperty("lrecl"), dcb("PAY.OLDMAST").getProperty("recfm")));
    // The .dcb moves with the file and is not left behind under the old name.
    assertFalse(Files.exists(datalib.resolve("PAY.MASTER.dcb")));

    DeleteCatalogRequestDTO delete = new DeleteCatalogRequestDTO();
    delete.setDsnameList(List.of("PAY.OLDMAST"));
    catalog.delete(delete);
    assertFalse(Files.exists(datalib.resolve("PAY.OLDMAST")));
    assertEquals(List.of("PAY.SRC null null PO dir", "PGM1 null null null"), listing());
    // A second delete of the same name fails because the dataset no longer exists.
    assertThrows(IllegalArgumentException.class, () -> catalog.delete(delete));
  }

  @Test
  void namesOutsideTheLibraryAreRefused() {
    // "../ESCAPE" resolves to a sibling of the library directory, and the following check confirms
    // that nothing was created there.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
      () -> catalog.allocate(allocation("../ESCAPE", null, null, null)));
    assertTrue(e.getMessage().startsWith("Illegal file path"), e.getMessage());
    assertFalse(Files.exists(datalib.resolveSibling("ESCAPE")));
  }
}
