/*
 * Holds the fields of a dataset allocation request, bound by Jackson to JSON properties of the
 * same names and read by CatalogServiceImpl.allocate, which copies each given value onto a DCB.
 * Every field uses a wrapper type, so a property missing from the JSON stays null and allocate
 * skips it; dsname is the only field whose absence allocate rejects.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AllocateRequestDTO {
  /**
   * Resolved as a relative path under the data library; allocate rejects a name that would lead
   * outside that library.
   */
  @JsonProperty("dsname")
  private String dsname;
  
  /**
   * Null or zero leaves the DCB record length unset in allocate.
   */
  @JsonProperty("recordLength")
  private Integer recordLength;
  
  @JsonProperty("protocol")
  private String protocol;
  
  @JsonProperty("orientation")
  private String orientation;
  
  @JsonProperty("recordFormat")
  private String recordFormat;
  
  /**
   * As with recordMaximum and recordAverage, null or zero leaves the value unset.
   */
  @JsonProperty("recordMinimum")
  private Integer recordMinimum;
  
  @JsonProperty("recordMaximum")
  private Integer recordMaximum;
  
  @JsonProperty("recordAverage")
  private Integer recordAverage;
  
  /**
   * The value "PO" makes allocate create a directory instead of a plain file.
   */
  @JsonProperty("organization")
  private String organization;
  
  /**
   * allocate rejects a name the JVM's Charset does not support with IllegalArgumentException.
   */
  @JsonProperty("charset")
  private String charset;
  
  /**
   * allocate wraps it in a one-element array and, unlike the record sizes, applies it even when
   * zero.
   */
  @JsonProperty("keylen")
  private Integer keylen;
  
  @JsonProperty("keyoff")
  private Integer keyoff;
  
  /**
   * allocate copies each entry's length, offset and duplicates flag into three parallel arrays at
   * the same index; an empty list is skipped.
   */
  @JsonProperty("altkeyList")
  private List<AlternateKeyDTO> altkeyList;
  
  /**
   * Passed unchanged to DCBFactory.getInstance.
   */
  @JsonProperty("isTape")
  private Boolean isTape;


  public String getDsname() {
    return dsname;
  }

  public void setDsname(String dsname) {
    this.dsname = dsname;
  }

  public Integer getRecordLength() {
    return recordLength;
  }

  public void setRecordLength(Integer recordLength) {
    this.recordLength = recordLength;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getOrientation() {
    return orientation;
  }

  public void setOrientation(String orientation) {
    this.orientation = orientation;
  }

  public String getRecordFormat() {
    return recordFormat;
  }

  public void setRecordFormat(String recordFormat) {
    this.recordFormat = recordFormat;
  }

  public Integer getRecordMinimum() {
    return recordMinimum;
  }

  public void setRecordMinimum(Integer recordMinimum) {
    this.recordMinimum = recordMinimum;
  }

  public Integer getRecordMaximum() {
    return recordMaximum;
  }

  public void setRecordMaximum(Integer recordMaximum) {
    this.recordMaximum = recordMaximum;
  }

  public Integer getRecordAverage() {
    return recordAverage;
  }

  public void setRecordAverage(Integer recordAverage) {
    this.recordAverage = recordAverage;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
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

  public List<AlternateKeyDTO> getAltkeyList() {
    return altkeyList;
  }

  public void setAltkeyList(List<AlternateKeyDTO> altkeyList) {
    this.altkeyList = altkeyList;
  }

  public Boolean getIsTape() {
    return isTape;
  }

  public void setIsTape(Boolean isTape) {
    this.isTape = isTape;
  }
}
