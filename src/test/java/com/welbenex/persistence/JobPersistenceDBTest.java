/*
 * Tests the JDBC job store on in-memory H2 databases in Oracle or PostgreSQL mode: table creation
 * by the Oracle and generic dialects, choice of dialect from the URL, reuse of freed job ids, the
 * DD history round trip, catalog listing with filter, paging, sorting and renaming, GDG
 * generations, and a failed store that keeps the old entry. Each test sets the store's URL through
 * a system property before building a store, a counter gives each test its own database, and the
 * property is cleared after each test.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.HashSet;
import java.util.stream.Collectors;

import static com.welbenex.api.dto.JobDDHistoryDTO.CatalogType.NORMAL;
import static com.welbenex.api.dto.JobDDHistoryDTO.CatalogType.TAPE;
import static com.welbenex.api.dto.JobDDHistoryDTO.Disposition.DELETE;
import static com.welbenex.api.dto.JobDDHistoryDTO.Disposition.NEW;
import static com.welbenex.api.dto.JobDDHistoryDTO.Disposition.SHR;
import static com.welbenex.api.dto.JobDDHistoryDTO.FileType.FLAT;
import static com.welbenex.api.dto.JobDDHistoryDTO.FileType.GDG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobPersistenceDBTest {
  /**
   * With DB_CLOSE_DELAY=-1, a reused name would bring back an earlier test's tables, so each test
   * takes the next number.
   */
  private static int databases;
  private String url;

  /** A fresh in-memory H2 database in the given mode, set as the job store's URL (VALUE is a keyword only in H2). */
  private void database(String mode) {
    url = "jdbc:h2:mem:jobs" + (++databases) + ";MODE=" + mode + ";NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
    System.setProperty(JobPersistenceDB.URL_PROPERTY, url);
  }

  private void postgreSQL() {
    // The extra setting rides inside the MODE value; DATABASE_TO_LOWER makes unquoted names lower
    // case, as in PostgreSQL.
    database("PostgreSQL;DATABASE_TO_LOWER=TRUE");
  }

  @AfterEach
  void clearUrl() {
    System.clearProperty(JobPersistenceDB.URL_PROPERTY);
  }

  private Set<String> tables() throws SQLException {
    Set<String> names = new HashSet<>();
    try (Connection con = DriverManager.getConnection(url);
         ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), "%", new String[] {"TABLE"})) {
      while (rs.next())
        names.add(rs.getString("TABLE_NAME").toLowerCase());
    }
    return names;
  }

  private void sql(String... statements) throws SQLException {
    // Opens a new connection per call, and each statement commits on its own under JDBC's default
    // auto-commit.
    try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
      for (String s : statements)
        st.execute(s);
    }
  }

  @Test
  void oracleDialectCreatesItsTablesOnH2InOracleMode() throws SQLException {
    database("Oracle");
    JobPersistenceDBOracle oracle = new JobPersistenceDBOracle();
    oracle.checkAndUpdateDatabase();
    assertTrue(oracle.hasCheckedForTables);
    // The Oracle dialect creates seven tables, while the generic one below adds jobuniqueid, dcb
    // and jobddhistory for ten.
    assertEquals(Set.of("jobclass", "jobinit", "input", "output", "stepassign", "quecard", "dtrsetp"), tables());
    // a second process finds the tables there and creates nothing
    JobPersistenceDBOracle again = new JobPersistenceDBOracle();
    again.checkAndUpdateDatabase();
    assertTrue(again.hasCheckedForTables);
    // the constraint scripts ran too: jobqid is unique
    sql("insert into input (id, jobqid, isspoolfilejob) values (1, 1, 'Y')");
    // The second insert repeats jobqid 1, so the unique constraint rejects it.
    assertThrows(SQLException.class, () -> sql("insert into input (id, jobqid) values (2, 1)"));
  }

  @Test
  void genericDialectCreatesTheTablesOnceOnH2InPostgreSQLMode() throws SQLException {
    postgreSQL();
    JobPersistenceDBGeneric store = new JobPersistenceDBGeneric();
    store.checkAndUpdateDatabase();
    assertTrue(store.hasCheckedForTables);
    assertEquals(Set.of("jobclass", "jobinit", "input", "output", "stepassign", "quecard", "dtrsetp",
      "jobuniqueid", "dcb", "jobddhistory"), tables());
    JobPersistenceDBGeneric again = new JobPersistenceDBGeneric();
    again.checkAndUpdateDatabase();
    assertTrue(again.hasCheckedForTables);
  }

  @Test
  void dialectFollowsTheUrlAndNothingConnectsBeforeUse() {
    // No database is reached here: the store is built for this URL without connecting.
    System.setProperty(JobPersistenceDB.URL_PROPERTY, "jdbc:oracle:thin:@localhost:1/none");
    try {
      JobPersistenceDB store = JobPersistenceDB.getInstance();
      // The jdbc:oracle prefix selects the Oracle dialect.
      assertInstanceOf(JobPersistenceDBOracle.class, store);
      assertSame(store, JobPersistenceDB.getInstance());
    } finally {
      // Reset in finally so that later tests build their store from their own URL.
      JobPersistenceDB.instance = null;
    }
  }

  @Test
  void acquiredJobIdsAreDistinctAndFreedOnesAreReused() throws SQLException {
    postgreSQL();
    JobPersistenceDBGeneric store = new JobPersistenceDBGeneric();
    // A fresh table hands out ids 1, 2 and 3 in order.
    assertEquals(List.of(1, 2, 3), List.of(store.acquireJobUniqueId().getId(), store.acquireJobUniqueId().getId(),
      store.acquireJobUniqueId().getId()));
    // Frees ids 1 and 3, and makes id 3 freed one hour earlier.
    sql("update jobuniqueid set isavailable = true where id in (1, 3)",
      "update jobuniqueid set updateat = updateat - interval '1' hour where id = 3");
    // the one free longest first, then the other, then a new one
    assertEquals(List.of(3, 1, 4), List.of(store.acquireJobUniqueId().getId(), store.acquireJobUniqueId().getId(),
      store.acquireJobUniqueId().getId()));
  }

  @Test
  void ddHistoryStoredForAJobComesBackForThatJob() {
    postgreSQL();
    JobPersistenceDBGeneric store = new JobPersistenceDBGeneric();
    // Rows of jobs 7 and 8 are stored in separate calls, and a file path may be null.
    store.storeJobDDHistoryEntries(List.of(
      new JobDDHistoryDTO(7, "STEP1", "OUT", "MY.GDG(+1)", "/data/MY.GDG/G0002V00", NORMAL, NEW, GDG),
      new JobDDHistoryDTO(7, "STEP1", "WORK", "MY.WORK", "/data/MY.WORK", TAPE, DELETE, FLAT)));
    store.storeJobDDHistoryEntries(List.of(new JobDDHistoryDTO(8, "STEP1", "IN", "MY.IN", "/data/MY.IN", NORMAL, SHR, FLAT)));
    store.storeJobDDHistoryEntries(List.of(new JobDDHistoryDTO(7, "STEP2", "IN", "MY.WORK", null, NORMAL, SHR, FLAT)));

    List<JobDDHistoryDTO> history = store.getJobDDHistoryEntriesByJobId(7);
    assertEquals(List.of("7 STEP1 OUT MY.GDG(+1) /data/MY.GDG/G0002V00 NORMAL NEW GDG",
        "7 STEP1 WORK MY.WORK /data/MY.WORK TAPE DELETE FLAT", "7 STEP2 IN MY.WORK null NORMAL SHR FLAT"),
      history.stream().map(h -> h.jobId + " " + h.stepName + " " + h.ddName + " " + h.ddDSN + " " + h.filePath + " "
        + h.catalogType + " " + h.disposition + " " + h.fileType).collect(Collectors.toList()));
    // An unknown job gives an empty list.
    assertEquals(List.of(), store.getJobDDHistoryEntriesByJobId(9));
  }

  @Test
  void catalogIsListedByPageAndRenamedInItsOwnCatalog() throws SQLException {
    postgreSQL();
    JobPersistenceDBGeneric store = new JobPersistenceDBGeneric();
    store.checkAndUpdateDatabase();
    sql("insert into dcb (dsname, recordlength, dsorg, recordformat, updatetime) values"
        + " ('A.PS', 80, 'PS', 'FB', timestamp '2024-01-03 00:00:00'),"
        + " ('B.PS', 133, 'PS', 'VB', timestamp '2024-01-01 00:00:00'),"
        + " ('C.PO', null, 'PO', null, timestamp '2024-01-02 00:00:00'),"
        + " ('MY.GDG', null, 'GDG', null, null)",
      "insert into dcb (dsname, istape, dsorg, gdglimit, updatetime) values ('A.PS', true, 'PS', null, timestamp '2023-12-31 00:00:00'),"
        + " ('MY.GDG.G0001V00', false, 'PS', null, timestamp '2024-02-01 00:00:00'),"
        + " ('MY.GDG.G0002V00', false, 'PS', null, timestamp '2024-02-02 00:00:00'),"
        + " ('MY.GDG.G0003V00', false, 'PS', null, timestamp '2024-02-03 00:00:00'),"
        + " ('MY.GDGX.G0001V00', false, 'PS', null, null)");

    CatalogListFilter filter = new CatalogListFilter();
    // ".ps" matches A.PS, B.PS and the tape A.PS whatever the case; newest first, page size 2
    // gives A.PS (Jan 3) and B.PS (Jan 1), and page 1 gives the tape A.PS (Dec 31).
    filter.setDsName(".ps");
    filter.setSortBy("updateTime");
    filter.setSortDirection("DESC");
    filter.setPageSize(2);
    List<DCBDBPersistenceDTO> page = store.loadAllDCB(filter);
    assertEquals(List.of("A.PS 80 FB", "B.PS 133 VB"),
      page.stream().map(d -> d.getDsName() + " " + d.getRecordLength() + " " + d.getRecordFormat()).collect(Collectors.toList()));
    filter.setPageIndex(1);
    assertEquals(List.of("A.PS null"), store.loadAllDCB(filter).stream()
      .map(d -> d.getDsName() + " " + d.getRecordLength()).collect(Collectors.toList()));
    // The count ignores paging: 3.
    assertEquals(3, store.getAllDCBUnpaginatedCount(filter));
    // an unknown sort column falls back to the name, not into the SQL
    filter.setDsName(null);
    filter.setSortBy("dsname; drop table dcb");
    filter.setPageIndex(0);
    filter.setPageSize(3);
    // The direction stays DESC, so names sort descending and MY.GDGX comes first, since X sorts
    // after the dot; the count covers all 9 rows.
    assertEquals(List.of("MY.GDGX.G0001V00", "MY.GDG.G0003V00", "MY.GDG.G0002V00"),
      store.loadAllDCB(filter).stream().map(DCBDBPersistenceDTO::getDsName).collect(Collectors.toList()));
    assertEquals(9, store.getAllDCBUnpaginatedCount(filter));

    // With null, only the disk entry of A.PS (length 80) is renamed; with true, the tape entry
    // follows, leaving no A.PS at all.
    store.renameDCB("A.PS", "Z.PS", null);
    filter.setDsName("Z.PS");
    assertEquals(List.of(80), store.loadAllDCB(filter).stream().map(DCBDBPersistenceDTO::getRecordLength).collect(Collectors.toList()));
    store.renameDCB("A.PS", "T.PS", true);
    filter.setDsName("A.PS");
    assertEquals(0, store.getAllDCBUnpaginatedCount(filter));

    // Only generations of MY.GDG are listed, not MY.GDGX; page size 2 gives G0003 and G0002, and
    // page 1 gives G0001.
    List<GDGDataDTO> generations = store.selectRootGDGdcbData("MY.GDG", 2, 0, "updatetime", "desc");
    assertEquals(List.of("MY.GDG.G0003V00", "MY.GDG.G0002V00"), generations.stream().map(GDGDataDTO::getDsName).collect(Collectors.toList()));
    assertEquals(List.of("MY.GDG.G0001V00"), store.selectRootGDGdcbData("MY.GDG", 2, 1, "updatetime", "desc").stream()
      .map(GDGDataDTO::getDsName).collect(Collectors.toList()));
    assertEquals(Timestamp.valueOf("2024-02-03 00:00:00"), generations.get(0).getUpdateTime());
  }

  @Test
  void failedRecatalogKeepsTheOldEntry() {
    postgreSQL();
    JobPersistenceDBGeneric store = new JobPersistenceDBGeneric();
    Properties dcb = new Properties();
    dcb.setProperty("lrecl", "80");
    dcb.setProperty("recfm", "FB");
    store.storeDCB("PAY.MASTER", false, dcb);
    dcb.setProperty("lrecl", "eighty");
    // "eighty" is not a number, so the store throws, and the entry keeps length 80.
    assertThrows(RuntimeException.class, () -> store.storeDCB("PAY.MASTER", false, dcb));
    CatalogListFilter filter = new CatalogListFilter();
    filter.setDsName("PAY.MASTER");
    assertEquals(List.of(80), store.loadAllDCB(filter).stream().map(DCBDBPersistenceDTO::getRecordLength).collect(Collectors.toList()));
  }
}
