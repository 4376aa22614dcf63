package com.welbenex.persistence;

import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The batch platform's job store: job tables, dataset catalog (DCB) entries and DD history, kept in a
 * SQL database. The database is given by system properties:
 * <ul>
 *   <li>{@code ebp.db.url} - JDBC URL; a {@code jdbc:oracle:} URL selects the Oracle dialect,
 *       any other the generic (PostgreSQL) one</li>
 *   <li>{@code ebp.db.user}, {@code ebp.db.password} - login</li>
 *   <li>{@code ebp.db.driver} - optional JDBC driver class to load before connecting</li>
 * </ul>
 * Nothing connects until the store is first used.
 */
public abstract class JobPersistenceDB {
  public static final String URL_PROPERTY = "ebp.db.url";
  public static final String USER_PROPERTY = "ebp.db.user";
  public static final String PASSWORD_PROPERTY = "ebp.db.password";
  public static final String DRIVER_PROPERTY = "ebp.db.driver";

  /**
   * Set once by getInstance, then shared by the whole process.
   */
  static JobPersistenceDB instance;

  /**
   * Read when the store is made, so later changes to these system properties are not seen.
   */
  private final String url = System.getProperty(URL_PROPERTY);
  private final String user = System.getProperty(USER_PROPERTY);
  private final String password = System.getProperty(PASSWORD_PROPERTY);
  private final String driver = System.getProperty(DRIVER_PROPERTY);

  /**
   * @return the store of this process, in the dialect that the JDBC URL names
   */
  public static synchronized JobPersistenceDB getInstance () {
    if (instance == null) {
      String url = System.getProperty(URL_PROPERTY, "");
      // The dialect is chosen on the first call only; an unset URL gives the generic store, which
      // then fails on connecting.
      instance = url.startsWith("jdbc:oracle:") ? new JobPersistenceDBOracle() : new JobPersistenceDBGeneric();
    }
    return instance;
  }

  protected Connection getConnection () throws SQLException, ClassNotFoundException {
    // Checked here rather than in getInstance, so a missing URL fails each use of the store with
    // this message.
    if (url == null || url.isEmpty())
      throw new SQLException("No job database: set the system property " + URL_PROPERTY);
    if (driver != null && !driver.isEmpty())
      Class.forName(driver);
    return DriverManager.getConnection(url, user, password);
  }

  public abstract List<DCBDBPersistenceDTO> loadAllDCB (CatalogListFilter filter);

  public abstract int getAllDCBUnpaginatedCount (CatalogListFilter filter);

  public abstract void renameDCB (String oldDSName, String newDSName, Boolean isTape);

  public abstract void storeJobDDHistoryEntries (List<JobDDHistoryDTO> entries);

  public abstract List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId (int jobId);

  /**
   * @return the return codes of the steps of job jobId's output, by step name in the order they ran;
   * null when the store holds no output of the job
   */
  public abstract Map<String, Integer> getStepNamesWithRC (int jobId);

  /**
   * Records a dataset's DCB attributes (lrecl, recfm, dsorg, orientation, protocol, keys, charset) in the catalog.
   */
  public abstract void storeDCB (String dsName, boolean isTape, Properties attributes);

  public abstract void deleteDCB (String dsName, boolean isTape);
}
