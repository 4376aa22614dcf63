/*
 * Implements the job store in PostgreSQL-style SQL over plain JDBC, opening a new connection
 * through getConnection for each operation. Each store operation first calls
 * checkAndUpdateDatabase, which creates the missing tables in dependency order the first time it
 * succeeds. The flag hasCheckedForTables keeps later calls from checking again. Job table names
 * and boolean binding go through overridable methods so a dialect subclass can change them, while
 * the catalog and DD history tables keep fixed names. SQL and driver errors of the operations come
 * back as IllegalStateException built by failure; errors while creating tables are only printed.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The job store in PostgreSQL SQL. Database specific dialects extend this class and override
 * the table scripts, the queries that differ and the way booleans are stored.
 */
public class JobPersistenceDBGeneric extends JobPersistenceDB {
  /**
   * Plain constants rather than overridable getters, so every dialect reads and writes the catalog
   * and the DD history under these names.
   */
  private static final String DCB_TABLE = "dcb";
  private static final String JOB_DD_HISTORY_TABLE = "jobddhistory";
  /**
   * Whitelist for orderBy: a caller's sort column is put into the SQL text only when its
   * lower-cased form is one of these names.
   */
  private static final Set<String> DCB_COLUMNS = Set.of("dsname", "istape", "recordlength", "dsorg", "orientation",
    "prototype", "recordformat", "keylen", "keyoff", "altkeylens", "altkeyoffs", "altkeygroups", "altkeydups",
    "charset", "gdglimit", "updateuser", "updatetime");
  /** Paging clause; its parameters are the offset, then the page size. */
  private static final String PAGE = " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

  /** Set once the tables have been checked (and created where missing) in this process. */
  protected boolean hasCheckedForTables;

  /**
   * Protected, so outside this package the store is obtained through JobPersistenceDB.getInstance
   * or built as a dialect subclass.
   */
  protected JobPersistenceDBGeneric () {
  }

  /**
   * Job table names that a dialect may override; the create scripts, the constraint scripts and
   * the queries all read them through these getters.
   */
  protected String getJobClassTable () { return "jobclass"; }
  protected String getJobInitTable () { return "jobinit"; }
  protected String getJobInputTable () { return "input"; }
  protected String getJobOutputTable () { return "output"; }
  protected String getJobStepAssignTable () { return "stepassign"; }
  protected String getJobQueueTable () { return "quecard"; }
  protected String getDTRSETPTable () { return "dtrsetp"; }
  protected String getJobUniqueIdTable () { return "jobuniqueid"; }

  /**
   * A LinkedHashMap, because executeMetadataScripts creates tables in iteration order. Output
   * references input, and stepassign and quecard reference output, so each referenced table must
   * be created first.
   */
  private Map<String, String> createScripts () {
    Map<String, String> scripts = new LinkedHashMap<>();
    scripts.put(getJobClassTable(), "create table " + getJobClassTable() + " (id bigint primary key,"
      + " jobclass varchar(4000) not null, jobtype varchar(4000) not null, jobmaxcputime integer,"
      + " jobmaxmemorysize integer, jobmaxnetworksize integer, jobmaxfilesize integer, jobmaxwalltime integer,"
      + " partitionname varchar(4000), created timestamp)");
    scripts.put(getJobInitTable(), "create table " + getJobInitTable() + " (id bigint primary key,"
      + " initiatorid integer not null, initiatorclass varchar(4000) not null, initstartat timestamp,"
      + " initstopat timestamp, state varchar(4000), currentjobid integer)");
    scripts.put(getJobInputTable(), "create table " + getJobInputTable() + " (id bigint primary key, jobqid integer,"
      + " jobqname varchar(4000), jobqclass varchar(4000), jobqtype varchar(4000), jobqmsgclass varchar(4000),"
      + " jobqtime integer, jobqdataset varchar(4000), status varchar(4000), jobfilename varchar(4000),"
      + " isspoolfilejob boolean, jobdisposition varchar(4000), jobdebugport integer, jobowneruser varchar(4000),"
      + " jobownergroups varchar(4000), jobqsubmittimestamp timestamp, jobqinitiatedtimestamp timestamp,"
      + " jobqcompletedtimestamp timestamp, jobqlastmessage varchar(4000), resources varchar(4000), jobpriority integer)");
    // With on delete cascade, deleting an input row removes its output rows, and those in turn
    // remove their stepassign and quecard rows.
    scripts.put(getJobOutputTable(), "create table " + getJobOutputTable() + " (id bigint primary key, jobqid integer,"
      + " refjobinputid bigint references " + getJobInputTable() + "(id) on delete cascade, outqname varchar(4000),"
      + " outqreturncode integer, outqmessageclass varchar(4000), outqlastmessage varchar(4000), status varchar(4000),"
      + " isspoolfile boolean, outqlastcompletedstep varchar(4000), outqcreatetimestamp timestamp)");
    scripts.put(getJobStepAssignTable(), "create table " + getJobStepAssignTable() + " (id bigint primary key,"
      + " refjoboutputid bigint references " + getJobOutputTable() + "(id) on delete cascade, failure boolean,"
      + " stepinput boolean, stepappend boolean, stepclean boolean, stepname varchar(4000), stepdname varchar(4000),"
      + " stepmsgclass varchar(4000), stepwriter varchar(4000), steprc integer, stepdatasetname varchar(4000),"
      + " stepform varchar(4000), stepcommentname varchar(4000), stepstartdate timestamp, stependdate timestamp)");
    scripts.put(getJobQueueTable(), "create table " + getJobQueueTable() + " (id bigint primary key,"
      + " refjoboutputid bigint references " + getJobOutputTable() + "(id) on delete cascade, jobqid integer,"
      + " type varchar(4000), msgclass varchar(4000), disposition varchar(4000), destination varchar(4000),"
      + " jnm varchar(4000), fno varchar(4000), lst varchar(4000), priority integer, stepname varchar(4000),"
      + " isdefaultcard boolean, isinheritedcard boolean)");
    scripts.put(getDTRSETPTable(), "create table " + getDTRSETPTable()
      + " (keyval varchar(4000) primary key, value varchar(4000))");
    scripts.put(getJobUniqueIdTable(), "create table " + getJobUniqueIdTable()
      + " (id integer primary key, isavailable boolean not null, updateat timestamp)");
    // The key is name plus medium, so one name can be cataloged once on disk and once on tape;
    // every DCB query below matches on both columns.
    scripts.put(DCB_TABLE, "create table " + DCB_TABLE + " (dsname varchar(255) not null,"
      + " istape boolean default false not null, recordlength integer, dsorg varchar(8), orientation varchar(32),"
      + " prototype varchar(255), recordformat varchar(8), keylen integer, keyoff integer, altkeylens varchar(4000),"
      + " altkeyoffs varchar(4000), altkeygroups varchar(4000), altkeydups varchar(4000), charset varchar(64),"
      + " gdglimit integer, updateuser varchar(255), updatetime timestamp, primary key (dsname, istape))");
    // bigserial gives each history row an increasing id, which getJobDDHistoryEntriesByJobId sorts
    // on to return the rows in the order they were inserted.
    scripts.put(JOB_DD_HISTORY_TABLE, "create table " + JOB_DD_HISTORY_TABLE + " (id bigserial primary key,"
      + " jobid integer not null, stepname varchar(255), ddname varchar(255), dsn varchar(4000), path varchar(4000),"
      + " catalogtype varchar(16), disposition varchar(16), filetype varchar(16))");
    return scripts;
  }

  /**
   * Looked up by table name only, so the unordered Map.of does no harm. A constraint is added only
   * right after its table is created, so an existing table is left as it stands.
   */
  private Map<String, String> constraintScripts () {
    // the unique jobqid of the input and output tables
    return Map.of(
      getJobInputTable(), "alter table " + getJobInputTable() + " add constraint ji_unique_id_constraint unique (jobqid)",
      getJobOutputTable(), "alter table " + getJobOutputTable() + " add constraint jo_unique_id_constraint unique (jobqid)");
  }

  /**
   * Creates the tables that are missing, once per process.
   */
  public void checkAndUpdateDatabase () {
    // The flag is set only after success, so a failed check is tried again on the next call.
    if (hasCheckedForTables)
      return;
    try {
      // One transaction here, because PostgreSQL DDL is transactional: a failure rolls back every
      // table created in this pass.
      executeMetadataScripts(true, createScripts(), constraintScripts());
      hasCheckedForTables = true;
    } catch (SQLException | ClassNotFoundException e) {
      // Only printed: the calling operation goes on and meets any database error itself, where
      // failure wraps it.
      e.printStackTrace();
    }
  }

  /**
   * Runs the CREATE TABLE script of each table that does not exist yet, each followed by the table's
   * constraint script if it has one. A trailing ';' of a script is left off.
   *
   * @param inOneTransaction run all scripts in one transaction (for databases where DDL is transactional)
   * @param createScripts table name to its CREATE TABLE script, in the order to run them
   * @param constraintScripts table name to the script that adds its constraints
   */
  protected void executeMetadataScripts (boolean inOneTransaction, Map<String, String> createScripts,
                                         Map<String, String> constraintScripts) throws SQLException, ClassNotFoundException {
    try (Connection con = getConnection(); Statement st = con.createStatement()) {
      // With autocommit on (inOneTransaction false), each CREATE or ALTER commits as soon as it
      // runs.
      con.setAutoCommit(!inOneTransaction);
      try {
        DatabaseMetaData md = con.getMetaData();
        for (Map.Entry<String, String> table : createScripts.entrySet()) {
          // The metadata lookup matches names as the database stores them, so the key is cased to
          // match. For example, "jobclass" is looked up as "JOBCLASS" on a database that stores
          // unquoted identifiers in upper case.
          String name = md.storesUpperCaseIdentifiers() ? table.getKey().toUpperCase()
            : md.storesLowerCaseIdentifiers() ? table.getKey().toLowerCase() : table.getKey();
          // Only the connection's current schema is searched, so a table of the same name in
          // another schema does not count as present.
          try (ResultSet rs = md.getTables(null, con.getSchema(), name, new String[] {"TABLE"})) {
            // An existing table is skipped entirely: neither its create script nor its constraint
            // script runs.
            if (rs.next())
              continue;
          }
          st.execute(withoutSemicolon(table.getValue()));
          // Looked up by the uncased key, the same key that the create scripts use.
          if (constraintScripts != null && constraintScripts.containsKey(table.getKey()))
            st.execute(withoutSemicolon(constraintScripts.get(table.getKey())));
        }
        if (inOneTransaction)
          con.commit();
      } catch (SQLException e) {
        // In autocommit mode there is nothing to roll back, so tables created before the failure
        // remain and are skipped on the next attempt.
        if (inOneTransaction)
          con.rollback();
        throw e;
      }
    }
  }

  /**
   * The script is trimmed first and one trailing ';' is cut. For example, "create table t (a int);
   * " becomes "create table t (a int)".
   */
  private static String withoutSemicolon (String script) {
    String sql = script.trim();
    return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
  }

  /**
   * For example, sortBy "RecordLength" with "DESC" gives " order by recordlength desc, dsname",
   * while an unknown or null column falls back to dsname. The trailing dsname keeps rows with
   * equal sort values in a fixed order from page to page.
   */
  private static String orderBy (String sortBy, String sortDirection) {
    String column = sortBy != null && DCB_COLUMNS.contains(sortBy.toLowerCase()) ? sortBy.toLowerCase() : "dsname";
    return " order by " + column + ("desc".equalsIgnoreCase(sortDirection) ? " desc" : " asc") + ", dsname";
  }

  /**
   * The query has one placeholder, the LIKE pattern; the paging clause appended later adds the
   * offset and the page size.
   */
  protected StringBuilder prepareRootGdgDcbQuery (String gdgName, String sortBy, String sortDirection) {
    // the generations of the GDG, named <gdgName>.GnnnnVnn; the name is bound by executeSelectRootGDGdcbQuery
    return new StringBuilder("select dsname, updatetime from " + DCB_TABLE + " where dsname like ?")
      .append(orderBy(sortBy, sortDirection));
  }

  /**
   * @param selectQuery the query of prepareRootGdgDcbQuery followed by a paging clause (offset, page size)
   */
  protected List<GDGDataDTO> executeSelectRootGDGdcbQuery (String gdgName, int pageSize, int pageIndex, String selectQuery) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(selectQuery)) {
      // In LIKE, '_' matches exactly one character, so for gdgName "A.B" the pattern
      // "A.B.G____V__" matches "A.B.G0001V00" but not a name with a different number of characters
      // after G or V.
      ps.setString(1, gdgName + ".G____V__");
      // Pages count from 0: pageIndex 2 with pageSize 25 skips 50 rows and fetches the next 25.
      ps.setInt(2, pageIndex * pageSize);
      ps.setInt(3, pageSize);
      List<GDGDataDTO> generations = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          generations.add(new GDGDataDTO(rs.getString("dsname"), rs.getTimestamp("updatetime")));
      }
      return generations;
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not read the generations of " + gdgName, e);
    }
  }

  /**
   * @return one page of the generations of GDG gdgName
   */
  public synchronized List<GDGDataDTO> selectRootGDGdcbData (String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {
    StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
    // The paging clause goes last, after the order by that prepareRootGdgDcbQuery built, which
    // matches the parameter order bound in executeSelectRootGDGdcbQuery.
    sb.append(PAGE);
    return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, sb.toString());
  }

  /**
   * Takes the job id that has been free longest (selectQuery reads it), or the next new one if none is free,
   * and marks it in use.
   */
  protected JobUniqueIdDTO executeSelectAcquireJobUniqueIdQuery (String selectQuery) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection()) {
      // The read and the write commit together, and any SQL error rolls both back.
      con.setAutoCommit(false);
      try {
        Integer id = null;
        // Only the first row is used, and selectQuery must return it in a column named id.
        try (PreparedStatement ps = con.prepareStatement(selectQuery); ResultSet rs = ps.executeQuery()) {
          if (rs.next())
            id = rs.getInt("id");
        }
        String write = "update " + getJobUniqueIdTable() + " set isavailable = ?, updateat = ? where id = ?";
        // When no id is free, the next id is the largest plus one. An empty table gives
        // coalesce(null, 0) + 1 = 1; ids 1 to 5 all in use give 6, which is inserted as a new row.
        if (id == null) {
          try (PreparedStatement ps = con.prepareStatement("select coalesce(max(id), 0) + 1 from " + getJobUniqueIdTable());
               ResultSet rs = ps.executeQuery()) {
            rs.next();
            id = rs.getInt(1);
          }
          // The insert lists its columns in the same order as the update's parameters
          // (isavailable, updateat, id), so the binding below serves both statements.
          write = "insert into " + getJobUniqueIdTable() + " (isavailable, updateat, id) values (?, ?, ?)";
        }
        try (PreparedStatement ps = con.prepareStatement(write)) {
          // False marks the id as in use; updateat records when it was taken.
          setBoolean(ps, 1, false);
          ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
          ps.setInt(3, id);
          ps.executeUpdate();
        }
        con.commit();
        return new JobUniqueIdDTO(id);
      } catch (SQLException e) {
        con.rollback();
        throw e;
      }
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not acquire a job id", e);
    }
  }

  /**
   * synchronized keeps two threads of this process from taking the same free id between the read
   * and the write. The oldest updateat comes first, with id breaking ties.
   */
  public synchronized JobUniqueIdDTO acquireJobUniqueId () {
    return executeSelectAcquireJobUniqueIdQuery("select id from " + getJobUniqueIdTable()
      + " where isavailable = true order by updateat, id limit 1");
  }

  /**
   * A null or empty name means no where clause at all, so every row is counted or listed.
   */
  private static String dsNameFilter (CatalogListFilter filter) {
    return filter.getDsName() == null || filter.getDsName().isEmpty() ? "" : " where upper(dsname) like ?";
  }

  /**
   * Returns the index of the next free parameter: 1 without a filter, 2 after the pattern. A
   * filter of "abc" binds "%ABC%" against upper(dsname), giving a case-insensitive substring
   * match.
   */
  private static int bindDsNameFilter (PreparedStatement ps, CatalogListFilter filter) throws SQLException {
    if (dsNameFilter(filter).isEmpty())
      return 1;
    ps.setString(1, "%" + filter.getDsName().toUpperCase() + "%");
    return 2;
  }

  @Override
  public List<DCBDBPersistenceDTO> loadAllDCB (CatalogListFilter filter) {
    checkAndUpdateDatabase();
    // a page size of 0 (the filter's default) lists them all
    boolean paged = filter.getPageSize() > 0;
    String query = "select * from " + DCB_TABLE + dsNameFilter(filter)
      + orderBy(filter.getSortBy(), filter.getSortDirection()) + (paged ? PAGE : "");
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
      // The paging parameters follow the name pattern when there is one, hence the index that
      // bindDsNameFilter returns.
      int index = bindDsNameFilter(ps, filter);
      if (paged) {
        ps.setInt(index, filter.getPageIndex() * filter.getPageSize());
        ps.setInt(index + 1, filter.getPageSize());
      }
      List<DCBDBPersistenceDTO> dcbs = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          dcbs.add(new DCBDBPersistenceDTO(rs));
      }
      return dcbs;
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not read the catalog", e);
    }
  }

  @Override
  public int getAllDCBUnpaginatedCount (CatalogListFilter filter) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement("select count(*) from " + DCB_TABLE + dsNameFilter(filter))) {
      // Its return value is not needed because no paging parameters follow; the count ignores
      // paging so callers get the total across all pages.
      bindDsNameFilter(ps, filter);
      try (ResultSet rs = ps.executeQuery()) {
        // A count query always yields exactly one row.
        rs.next();
        return rs.getInt(1);
      }
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not count the catalog", e);
    }
  }

  @Override
  public void renameDCB (String oldDSName, String newDSName, Boolean isTape) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(
      "update " + DCB_TABLE + " set dsname = ?, updatetime = ? where dsname = ? and istape = ?")) {
      ps.setString(1, newDSName);
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setString(3, oldDSName);
      // A null isTape counts as disk. If no row matches both name and medium, nothing changes and
      // no error is raised.
      setBoolean(ps, 4, Boolean.TRUE.equals(isTape));
      ps.executeUpdate();
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not rename " + oldDSName + " to " + newDSName, e);
    }
  }

  @Override
  public void storeJobDDHistoryEntries (List<JobDDHistoryDTO> entries) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement("insert into " + JOB_DD_HISTORY_TABLE
      + " (jobid, stepname, ddname, dsn, path, catalogtype, disposition, filetype) values (?, ?, ?, ?, ?, ?, ?, ?)")) {
      // The batch commits as one unit; an empty list runs an empty batch and commits nothing.
      con.setAutoCommit(false);
      for (JobDDHistoryDTO entry : entries) {
        ps.setInt(1, entry.jobId);
        ps.setString(2, entry.stepName);
        ps.setString(3, entry.ddName);
        ps.setString(4, entry.ddDSN);
        ps.setString(5, entry.filePath);
        // Enums are stored by name and read back with valueOf, so renaming an enum constant makes
        // rows already stored unreadable.
        ps.setString(6, entry.catalogType.name());
        ps.setString(7, entry.disposition.name());
        ps.setString(8, entry.fileType.name());
        ps.addBatch();
      }
      ps.executeBatch();
      con.commit();
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not store the DD history", e);
    }
  }

  @Override
  public List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId (int jobId) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(
      "select * from " + JOB_DD_HISTORY_TABLE + " where jobid = ? order by id")) {
      ps.setInt(1, jobId);
      List<JobDDHistoryDTO> entries = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          entries.add(new JobDDHistoryDTO(jobId, rs.getString("stepname"), rs.getString("ddname"), rs.getString("dsn"),
            rs.getString("path"), JobDDHistoryDTO.CatalogType.valueOf(rs.getString("catalogtype")),
            JobDDHistoryDTO.Disposition.valueOf(rs.getString("disposition")),
            JobDDHistoryDTO.FileType.valueOf(rs.getString("filetype"))));
      }
      return entries;
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not read the DD history of job " + jobId, e);
    }
  }

  @Override
  public Map<String, Integer> getStepNamesWithRC (int jobId) {
    checkAndUpdateDatabase();
    // The left join still returns a row when the output has no steps, with a null step name. This
    // lets the result tell "no output" (null) apart from "output without steps" (an empty map).
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement("select s.stepname, s.steprc from "
      + getJobOutputTable() + " o left join " + getJobStepAssignTable() + " s on s.refjoboutputid = o.id"
      + " where o.jobqid = ? order by s.stepstartdate, s.id")) {
      ps.setInt(1, jobId);
      Map<String, Integer> steps = null;
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          // The map is created on the first row, so a job with no output row returns null.
          if (steps == null)
            steps = new LinkedHashMap<>();
          // A null step name from the left join is skipped. putIfAbsent keeps the first return
          // code in start order when a step name repeats, and getObject keeps a null return code
          // null instead of 0.
          if (rs.getString(1) != null)
            steps.putIfAbsent(rs.getString(1), rs.getObject(2, Integer.class));
        }
      }
      return steps;
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not read the output of job " + jobId, e);
    }
  }

  @Override
  public void storeDCB (String dsName, boolean isTape, Properties attributes) {
    checkAndUpdateDatabase();
    // A delete followed by an insert in one transaction replaces any existing entry without
    // dialect-specific merge syntax. Columns that are not listed, altkeygroups and gdglimit, are
    // null on the new row.
    try (Connection con = getConnection();
         PreparedStatement del = con.prepareStatement("delete from " + DCB_TABLE + " where dsname = ? and istape = ?");
         PreparedStatement ps = con.prepareStatement("insert into " + DCB_TABLE
      + " (dsname, istape, recordlength, dsorg, orientation, prototype, recordformat, keylen, keyoff, altkeylens,"
      + " altkeyoffs, altkeydups, charset, updateuser, updatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      con.setAutoCommit(false);
      try {
      del.setString(1, dsName);
      setBoolean(del, 2, isTape);
      del.executeUpdate();
      ps.setString(1, dsName);
      setBoolean(ps, 2, isTape);
      // Only the first number of a list is stored: an lrecl of "80,120" stores 80.
      ps.setObject(3, firstNumber(attributes.getProperty("lrecl")), java.sql.Types.INTEGER);
      ps.setString(4, attributes.getProperty("dsorg"));
      ps.setString(5, attributes.getProperty("orientation"));
      // The attribute "protocol" is written to the column prototype, and the singular alt key
      // properties go to the plural columns.
      ps.setString(6, attributes.getProperty("protocol"));
      ps.setString(7, attributes.getProperty("recfm"));
      ps.setObject(8, firstNumber(attributes.getProperty("keylen")), java.sql.Types.INTEGER);
      ps.setObject(9, firstNumber(attributes.getProperty("keyoff")), java.sql.Types.INTEGER);
      ps.setString(10, attributes.getProperty("altkeylen"));
      ps.setString(11, attributes.getProperty("altkeyoff"));
      ps.setString(12, attributes.getProperty("altkeydup"));
      ps.setString(13, attributes.getProperty("charset"));
      // The update user is the operating system account of this JVM, not a job's owner.
      ps.setString(14, System.getProperty("user.name"));
      ps.setTimestamp(15, new Timestamp(System.currentTimeMillis()));
      ps.executeUpdate();
      con.commit();
      } catch (SQLException | RuntimeException e) {
        con.rollback();
        throw e;
      }
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not catalog " + dsName, e);
    }
  }

  /** The first of comma separated numbers (a split key's first part), or null. */
  private static Integer firstNumber (String numbers) {
    // For example, "  7 , 9" splits into "  7 " and " 9", giving 7. A blank string such as " "
    // trims to "" and throws NumberFormatException.
    return numbers == null || numbers.isEmpty() ? null : Integer.valueOf(numbers.split(",")[0].trim());
  }

  @Override
  public void deleteDCB (String dsName, boolean isTape) {
    checkAndUpdateDatabase();
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement("delete from " + DCB_TABLE + " where dsname = ? and istape = ?")) {
      ps.setString(1, dsName);
      setBoolean(ps, 2, isTape);
      // Deleting an entry that is not cataloged affects no rows and raises no error.
      ps.executeUpdate();
    } catch (SQLException | ClassNotFoundException e) {
      throw failure("Could not uncatalog " + dsName, e);
    }
  }

  private static IllegalStateException failure (String what, Exception cause) {
    // The cause's message goes into the text and the cause itself is kept for its stack trace.
    return new IllegalStateException(what + ": " + cause.getMessage(), cause);
  }

  /**
   * Overridable hooks for dialects that store booleans in another column type; every boolean this
   * class binds goes through setBoolean.
   */
  protected void setBoolean (PreparedStatement ps, int parameterIndex, boolean value) throws SQLException {
    ps.setBoolean(parameterIndex, value);
  }

  protected boolean getBoolean (ResultSet set, int index) throws SQLException {
    return set.getBoolean(index);
  }

  protected boolean getBoolean (ResultSet set, String column) throws SQLException {
    return set.getBoolean(column);
  }
}
