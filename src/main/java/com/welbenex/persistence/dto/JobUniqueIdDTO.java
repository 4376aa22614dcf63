package com.welbenex.persistence.dto;

/**
 * A job id taken from the job store's pool of ids.
 */
public class JobUniqueIdDTO {
  /**
   * Set once by the constructor and never changed after that.
   */
  private final int id;

  public JobUniqueIdDTO(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
