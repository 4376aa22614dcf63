/*
 * Oracle-specific variant of the generic job persistence layer. It supplies CREATE TABLE and ALTER
 * TABLE scripts for the job tables, a paged root GDG query, the query used to acquire a job unique
 * id, and a mapping of booleans to Y/N strings. Field initializers build the scripts before the
 * constructor body runs. The constructor then registers them in LinkedHashMaps, and
 * checkAndUpdateDatabase hands both maps to the inherited executeMetadataScripts once per process.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Make changes to the SQL scripts
 * in here as needed to provide for database specific persistence functionality.
 */

public class JobPersistenceDBOracle extends JobPersistenceDBGeneric {
  /**
   * Insertion order matters because LinkedHashMap iterates in that order. The output table comes
   * after input, and the step assign and queue tables come after output, because their scripts
   * declare foreign keys to INPUT and OUTPUT.
   */
  protected JobPersistenceDBOracle () {
    tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
    tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
    tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
    tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
    tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
    tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
    tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
    // Constraint scripts are kept in their own map so they can be handed over separately from the
    // create scripts; this map stays null until this line runs.
    tablesAndTheirConstraintScripts = new LinkedHashMap<>();
    tablesAndTheirConstraintScripts.put (getJobInputTable(),CREATE_JOBINPUT_CONSTRAINT);
    tablesAndTheirConstraintScripts.put (getJobOutputTable(),CREATE_JOBOUTPUT_CONSTRAINT);
    // Picks a single row that is still available, oldest updateat first with id breaking ties. It
    // is assigned here because the field is a blank final built from the inherited table name.
    SELECT_JOB_UNIQUE_ID_QUERY =
      "select *  from " + getJobUniqueIdTable() +  " where isavailable = true  order by updateat asc, id asc  limit 1";
  }

  private final String CREATE_JOB_CLASS_SCRIPT =
    "CREATE TABLE " + getJobClassTable() + "(" +
      "id NUMBER(19) PRIMARY KEY, " +
      "          jobclass VARCHAR2(4000) NOT NULL, " +
      "   jobtype VARCHAR2(4000) NOT NULL, " +
      "    jobmaxcputime NUMBER(10), " +
      "           jobmaxmemorysize NUMBER(10), " +
      "        jobmaxnetworksize NUMBER(10), " +
      "       jobmaxfilesize NUMBER(10), " +
      "          jobmaxwalltime NUMBER(10), " +
      "          partitionname VARCHAR2(4000), " +
      "       created TIMESTAMP" +
      ");";

  private final String CREATE_DTRSETP_TABLE =
    "CREATE TABLE " + getDTRSETPTable() + "(" +
      "keyval VARCHAR2(4000) PRIMARY KEY," +
      "value VARCHAR2(4000)" +
      ");";

  private final String CREATE_JOB_INIT_SCRIPT =
    "CREATE TABLE " + getJobInitTable() + "( " +
      "id NUMBER(19) PRIMARY KEY, " +
      "initiatorid NUMBER(10) NOT NULL, " +
      "initiatorclass VARCHAR2(4000) NOT NULL, " +
      "initstartat TIMESTAMP, " +
      "initstopat TIMESTAMP, " +
      "state VARCHAR2(4000), " +
      "currentjobid NUMBER(10)" +
      ");";

  /**
   * CHAR(1) flag columns such as isspoolfilejob hold the Y/N strings written by setBoolean below.
   */
  private final String CREATE_JOB_INPUT_SCRIPT =
    "CREATE TABLE " + getJobInputTable() + "( " +
      "id NUMBER(19) PRIMARY KEY, " +
      "jobqid NUMBER(10), " +
      "jobqname VARCHAR2(4000), " +
      "jobqclass VARCHAR2(4000), " +
      "jobqtype VARCHAR2(4000), " +
      "jobqmsgclass VARCHAR2(4000), " +
      "jobqtime NUMBER(10), " +
      "jobqdataset VARCHAR2(4000), " +
      "status VARCHAR2(4000), " +
      "jobfileName VARCHAR2(4000), " +
      "isspoolfilejob CHAR(1), " +
      "jobdisposition VARCHAR2(4000), " +
      "jobdebugport NUMBER(10), " +
      "jobowneruser VARCHAR2(4000), " +
      "jobownergroups VARCHAR2(4000), " +
      "jobqsubmittimestamp TIMESTAMP, " +
      "jobqinitiatedtimestamp TIMESTAMP, " +
      "jobqcompletedtimestamp TIMESTAMP, " +
      "jobqlastmessage VARCHAR2(4000), " +
      "resources VARCHAR2(4000), " +
      "jobpriority NUMBER(10)" +
      ");";

  /**
   * ON DELETE CASCADE means deleting an input row also deletes the output rows whose refjobinputid
   * points to it.
   */
  private final String CREATE_JOB_OUTPUT_SCRIPT =
    "CREATE TABLE " + getJobOutputTable() + "( " +
      "id NUMBER(19) PRIMARY KEY, " +
      "jobqid NUMBER(10), " +
      "refjobinputid NUMBER(19), " +
      "outqname VARCHAR2(4000), " +
      "outqreturncode NUMBER(10), " +
      "outqmessageclass VARCHAR2(4000), " +
      "outqlastmessage VARCHAR2(4000), " +
      "status VARCHAR2(4000), " +
      "isspoolfile CHAR(1), " +
      "outqlastcompletedstep VARCHAR2(4000), " +
      "outqcreatetimestamp TIMESTAMP, " +
      "CONSTRAINT fk_input FOREIGN KEY (refjobinputid) " +
      "REFERENCES INPUT(id) " +
      "ON DELETE CASCADE" +
      ");";

  /**
   * Step assignment rows are removed along with the output row they reference through
   * refjoboutputid.
   */
  private final String CREATE_STEP_ASSIGN_SCRIPT =
    "CREATE TABLE " + getJobStepAssignTable() + "(" +
      "id NUMBER(19) PRIMARY KEY," +
      "refjoboutputid NUMBER(19)," +
      "failure CHAR(1)," +
      "stepinput CHAR(1)," +
      "stepappend CHAR(1)," +
      "stepclean CHAR(1)," +
      "stepname VARCHAR2(4000)," + //step Name
      "stepdname VARCHAR2(4000),"+
      "stepmsgclass VARCHAR2(4000),"+
      "stepwriter VARCHAR2(4000)," +
      "steprc NUMBER(10)," + //step RC
      "stepdatasetname VARCHAR2(4000)," + //step DSN
      "stepform VARCHAR2(4000)," +
      "stepcommentname VARCHAR2(4000)," +
      "stepstartdate TIMESTAMP,"+
      "stependdate TIMESTAMP,"+
      "CONSTRAINT fk_output FOREIGN KEY (refjoboutputid) " +
      "REFERENCES OUTPUT(id) " +
      "ON DELETE CASCADE" +
      ");";

  /**
   * Queue card rows also cascade from OUTPUT. The isDefaultCard and isInheritedCard flags use the
   * same Y/N encoding as other CHAR(1) columns.
   */
  private final String CREATE_QUECARD_SCRIPT =
    "CREATE TABLE " + getJobQueueTable() + "(" +
      "id NUMBER(19) PRIMARY KEY," +
      "refjoboutputid NUMBER(19)," +
      "jobqid NUMBER(10)," +
      "type VARCHAR2(4000)," +
      "msgclass VARCHAR2(4000)," +
      "disposition VARCHAR2(4000)," +
      "destination VARCHAR2(4000)," +
      "jnm VARCHAR2(4000)," + //job name
      "fno VARCHAR2(4000)," +
      "lst VARCHAR2(4000)," +
      "priority NUMBER(10)," +
      "stepname VARCHAR2(4000)," +
      "isDefaultCard CHAR(1)," +
      "isInheritedCard CHAR(1)," +
      "CONSTRAINT fk_quecard_output FOREIGN KEY (refjoboutputid) " +
      "REFERENCES OUTPUT(id) " +
      "ON DELETE CASCADE" +
      ");";

  // Add Constraints on the unique jobqid field on both Input and Output tables during the create table process

  private final String CREATE_JOBINPUT_CONSTRAINT =  "ALTER TABLE " + getJobInputTable() +" ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";
  /**
   * Together with the input constraint, this makes the database reject a second row carrying the
   * same jobqid in either table.
   */
  private final String CREATE_JOBOUTPUT_CONSTRAINT =  "ALTER TABLE " + getJobOutputTable() +" ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";


  /**
   *
   * Mapping of table names to the CREATE TABLE .. sql scripts.
   */
  Map<String, String> tablesAndTheirCreateScripts   = new LinkedHashMap<>();

  /**
   * Assigned in the constructor rather than at declaration; until then it is null.
   */
  Map<String,String> tablesAndTheirConstraintScripts;

  /**
   * The flag is set only after executeMetadataScripts returns normally. A failed attempt therefore
   * leaves it false, and the next call tries again. Both exception types are printed and not
   * rethrown, so callers see no failure.
   */
  @Override
  public void checkAndUpdateDatabase () {
    // Check to see if tables are present. If not, create one.
    if (hasCheckedForTables)
      return;  //only do once per process execution..
    // Passing false as the first argument is left to the inherited executor to interpret.
    try {
      executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts);
      hasCheckedForTables = true;
    } catch (java.sql.SQLException sqlEx) {
      sqlEx.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName,  int pageSize, int pageIndex, String sortBy, String sortDirection) {
    StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
    // The two placeholders follow the ORDER BY built by prepareRootGdgDcbQuery. The inherited
    // executor receives pageSize and pageIndex along with this text to fill them.
    sb.append(" OFFSET ? LIMIT ? ");
    String selectQuery = sb.toString ();
    return executeSelectRootGDGdcbQuery (gdgName, pageSize, pageIndex, selectQuery);
  }

  /**
   * Blank final; its only assignment is in the constructor.
   */
  private final String SELECT_JOB_UNIQUE_ID_QUERY;


  /**
   * synchronized, so calls on the same instance run one at a time through the select-and-acquire
   * step.
   */
  @Override
  public synchronized JobUniqueIdDTO acquireJobUniqueId () {
    return executeSelectAcquireJobUniqueIdQuery (SELECT_JOB_UNIQUE_ID_QUERY);
  }

  /**
   * Encodes true as "Y" and false as "N" in a string parameter, pairing with both getBoolean
   * overloads.
   */
  @Override
  protected void setBoolean (PreparedStatement ps, int parameterIndex, boolean value) throws SQLException {
    // In Oracle boolean is stored as Y or N
    ps.setString (parameterIndex, value ? "Y" : "N");
  }

  @Override
  protected boolean getBoolean (ResultSet set, int index) throws SQLException {
    // In Oracle boolean is stored as String Y or N. Anything else is FALSE.
    String value = set.getString (index);
    // A null column becomes "" and so reads as false. Matching ignores case, so "y" is true, and
    // values such as "N" or "1" are false.
    return Objects.toString(value,"").equalsIgnoreCase("Y");
  }

  @Override
  protected boolean getBoolean (ResultSet set, String column) throws SQLException {
    // In Oracle boolean is stored as String Y or N. Anything else is FALSE.
    String value = set.getString (column);
    // Same decoding as the index-based overload, looked up by column label instead.
    return Objects.toString(value,"").equalsIgnoreCase("Y");
  }

}
