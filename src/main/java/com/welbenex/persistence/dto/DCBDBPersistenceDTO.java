/*
 * Holds one row of the job store's catalog table as final values, read once in the constructor
 * from a ResultSet and returned unchanged by the getters. The numeric columns are read as Integer
 * so that a SQL null stays null; the istape column is not read.
 */
package com.welbenex.persistence.dto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A dataset's DCB as the job store's catalog keeps it. The alternate key columns hold comma separated lists.
 */
public class DCBDBPersistenceDTO {
  private final String dsName;
  private final Integer recordLength;
  private final String dsOrg;
  private final String orientation;
  private final String prototype;
  private final String recordFormat;
  private final Integer keylen;
  private final Integer keyoff;
  private final String altkeylens;
  private final String altkeyoffs;
  private final String altkeygroups;
  private final String altkeydups;
  private final String charset;
  private final Integer gdgLimit;
  private final String updateUser;
  private final Timestamp updateTime;

  /**
   * @param rs positioned on a row of the catalog table
   */
  public DCBDBPersistenceDTO(ResultSet rs) throws SQLException {
    // Columns are read by name, so the query must select all of them, as loadAllDCB's select *
    // does; a missing column makes the constructor throw SQLException.
    dsName = rs.getString("dsname");
    // getObject with Integer.class keeps a SQL null as null, where getInt would return 0.
    recordLength = rs.getObject("recordlength", Integer.class);
    dsOrg = rs.getString("dsorg");
    orientation = rs.getString("orientation");
    prototype = rs.getString("prototype");
    recordFormat = rs.getString("recordformat");
    keylen = rs.getObject("keylen", Integer.class);
    keyoff = rs.getObject("keyoff", Integer.class);
    // The alternate key columns stay as the stored text, for example "10,20", without being split
    // into numbers.
    altkeylens = rs.getString("altkeylens");
    altkeyoffs = rs.getString("altkeyoffs");
    altkeygroups = rs.getString("altkeygroups");
    altkeydups = rs.getString("altkeydups");
    charset = rs.getString("charset");
    // storeDCB does not write gdglimit or altkeygroups, so after a store these two fields read
    // null.
    gdgLimit = rs.getObject("gdglimit", Integer.class);
    updateUser = rs.getString("updateuser");
    // updatetime is the time of the last store or rename, and updateuser is the account that
    // stored the entry.
    updateTime = rs.getTimestamp("updatetime");
  }

  public String getDsName() {
    return dsName;
  }

  public Integer getRecordLength() {
    return recordLength;
  }

  public String getDsOrg() {
    return dsOrg;
  }

  public String getOrientation() {
    return orientation;
  }

  public String getPrototype() {
    return prototype;
  }

  public String getRecordFormat() {
    return recordFormat;
  }

  public Integer getKeylen() {
    return keylen;
  }

  public Integer getKeyoff() {
    return keyoff;
  }

  public String getAltkeylens() {
    return altkeylens;
  }

  public String getAltkeyoffs() {
    return altkeyoffs;
  }

  public String getAltkeygroups() {
    return altkeygroups;
  }

  public String getAltkeydups() {
    return altkeydups;
  }

  public String getCharset() {
    return charset;
  }

  public Integer getGdgLimit() {
    return gdgLimit;
  }

  public String getUpdateUser() {
    return updateUser;
  }

  public Timestamp getUpdateTime() {
    return updateTime;
  }
}
