/*
 * Holds the JSON body that names a PDS path, a member name and a tape flag. Jackson binds each
 * field by its @JsonProperty name, and callers read the values through the getters, which do no
 * checks.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Adds the member memberName to the PDS at pdsPath (relative to the data library).
 */
public class AddPDSMemberRequestDTO {
  @JsonProperty("pdsPath")
  private String pdsPath;

  @JsonProperty("memberName")
  private String memberName;

  /**
   * A boxed Boolean, so a body that omits isTape leaves it null rather than false, and unboxing it
   * without a null check throws.
   */
  @JsonProperty("isTape")
  private Boolean isTape;

  public String getPdsPath() {
    return pdsPath;
  }

  public void setPdsPath(String pdsPath) {
    this.pdsPath = pdsPath;
  }

  public String getMemberName() {
    return memberName;
  }

  public void setMemberName(String memberName) {
    this.memberName = memberName;
  }

  public Boolean getIsTape() {
    return isTape;
  }

  public void setIsTape(Boolean isTape) {
    this.isTape = isTape;
  }
}
