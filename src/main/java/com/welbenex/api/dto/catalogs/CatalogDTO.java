/*
 * Holds one catalog entry as a JSON-mapped bean. Jackson reads and writes each field under the
 * name in its @JsonProperty, and the getters and setters pass values through unchanged. Every
 * field is a String or a boxed type, so any property missing from the JSON stays null.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;

/**
 * A dataset of the catalog with its DCB; isDirectory for a PDS, GDG or other directory.
 */
public class CatalogDTO {
  @JsonProperty("dsName")
  private String dsName;

  @JsonProperty("recordLength")
  private Integer recordLength;

  @JsonProperty("dsOrg")
  private String dsOrg;

  @JsonProperty("orientation")
  private String orientation;

  @JsonProperty("prototype")
  private String prototype;

  @JsonProperty("recordFormat")
  private String recordFormat;

  /**
   * The key's length and offset within the record are boxed, so either one is null when the JSON
   * omits it, which is different from zero.
   */
  @JsonProperty("keylen")
  private Integer keylen;

  @JsonProperty("keyoff")
  private Integer keyoff;

  /**
   * Alternate-key lengths, offsets, groups and duplicate flags are each kept as a single String,
   * not as AlternateKeyDTO objects. This class does not parse or check their format, and nothing
   * here keeps the four strings consistent with one another.
   */
  @JsonProperty("altkeylens")
  private String altkeylens;

  @JsonProperty("altkeyoffs")
  private String altkeyoffs;

  @JsonProperty("altkeygroups")
  private String altkeygroups;

  @JsonProperty("altkeydups")
  private String altkeydups;

  @JsonProperty("charset")
  private String charset;

  /**
   * A boxed Integer, so a missing limit reads as null and not as zero.
   */
  @JsonProperty("gdgLimit")
  private Integer gdgLimit;

  @JsonProperty("updateUser")
  private String updateUser;

  /**
   * Timestamp is a java.util.Date, so by default Jackson writes it as epoch milliseconds unless
   * the ObjectMapper is configured otherwise.
   */
  @JsonProperty("updateTime")
  private Timestamp updateTime;

  /**
   * A boxed Boolean, so null and false differ, and testing it directly in a condition unboxes it
   * and throws when it is null.
   */
  @JsonProperty("isDirectory")
  private Boolean isDirectory;

  public String getDsName() {
    return dsName;
  }

  public void setDsName(String dsName) {
    this.dsName = dsName;
  }

  public Integer getRecordLength() {
    return recordLength;
  }

  public void setRecordLength(Integer recordLength) {
    this.recordLength = recordLength;
  }

  public String getDsOrg() {
    return dsOrg;
  }

  public void setDsOrg(String dsOrg) {
    this.dsOrg = dsOrg;
  }

  public String getOrientation() {
    return orientation;
  }

  public void setOrientation(String orientation) {
    this.orientation = orientation;
  }

  public String getPrototype() {
    return prototype;
  }

  public void setPrototype(String prototype) {
    this.prototype = prototype;
  }

  public String getRecordFormat() {
    return recordFormat;
  }

  public void setRecordFormat(String recordFormat) {
    this.recordFormat = recordFormat;
  }

  public Integer getKeylen() {
    return keylen;
  }

  public void setKeylen(Integer keylen) {
    this.keylen = keylen;
  }

  public Integer getKeyoff() {
    return keyoff;
  }

  public void setKeyoff(Integer keyoff) {
    this.keyoff = keyoff;
  }

  public String getAltkeylens() {
    return altkeylens;
  }

  public void setAltkeylens(String altkeylens) {
    this.altkeylens = altkeylens;
  }

  public String getAltkeyoffs() {
    return altkeyoffs;
  }

  public void setAltkeyoffs(String altkeyoffs) {
    this.altkeyoffs = altkeyoffs;
  }

  public String getAltkeygroups() {
    return altkeygroups;
  }

  public void setAltkeygroups(String altkeygroups) {
    this.altkeygroups = altkeygroups;
  }

  public String getAltkeydups() {
    return altkeydups;
  }

  public void setAltkeydups(String altkeydups) {
    this.altkeydups = altkeydups;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public Integer getGdgLimit() {
    return gdgLimit;
  }

  public void setGdgLimit(Integer gdgLimit) {
    this.gdgLimit = gdgLimit;
  }

  public String getUpdateUser() {
    return updateUser;
  }

  public void setUpdateUser(String updateUser) {
    this.updateUser = updateUser;
  }

  public Timestamp getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Timestamp updateTime) {
    this.updateTime = updateTime;
  }

  public Boolean getIsDirectory() {
    return isDirectory;
  }

  public void setIsDirectory(Boolean isDirectory) {
    this.isDirectory = isDirectory;
  }
}
