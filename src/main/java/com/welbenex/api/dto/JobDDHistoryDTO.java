package com.welbenex.api.dto;

/**
 * One DD of a job step as it ran: kept so that a restarted job can fix its GDG generations and flat files.
 */
public class JobDDHistoryDTO {
  public enum CatalogType { NORMAL, TAPE }

  public enum FileType { FLAT, GDG }

  /** NEW: the step created the dataset; SHR: it used an existing one; DELETE: a new flat file to delete on restart. */
  public enum Disposition { NEW, SHR, DELETE }

  /**
   * All fields are public and final, so they can be read directly but never changed after
   * construction.
   */
  public final int jobId;
  public final String stepName;
  public final String ddName;
  public final String ddDSN;
  public final String filePath;
  public final CatalogType catalogType;
  public final Disposition disposition;
  public final FileType fileType;

  /**
   * Arguments are stored as given; none is checked for null.
   */
  public JobDDHistoryDTO(int jobId, String stepName, String ddName, String ddDSN, String filePath,
                         CatalogType catalogType, Disposition disposition, FileType fileType) {
    this.jobId = jobId;
    this.stepName = stepName;
    this.ddName = ddName;
    this.ddDSN = ddDSN;
    this.filePath = filePath;
    this.catalogType = catalogType;
    this.disposition = disposition;
    this.fileType = fileType;
  }
}
