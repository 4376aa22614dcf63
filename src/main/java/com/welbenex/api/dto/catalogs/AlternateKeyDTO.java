package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An alternate key of an indexed dataset: offset and length in the record, duplicates allowed.
 */
public class AlternateKeyDTO {
  /**
   * All fields are boxed and may be null. allocate copies them unchanged into the DCB's
   * alternate-key arrays, at this key's index.
   */
  @JsonProperty("offset")
  private Integer offset;

  @JsonProperty("length")
  private Integer length;

  @JsonProperty("duplicates")
  private Boolean duplicates;

  public Integer getOffset() {
    return offset;
  }

  public void setOffset(Integer offset) {
    this.offset = offset;
  }

  public Integer getLength() {
    return length;
  }

  public void setLength(Integer length) {
    this.length = length;
  }

  public Boolean getDuplicates() {
    return duplicates;
  }

  public void setDuplicates(Boolean duplicates) {
    this.duplicates = duplicates;
  }
}
