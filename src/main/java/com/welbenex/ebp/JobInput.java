package com.welbenex.ebp;

/**
 * A job as it was submitted: its id, name and class, and whether the job control system records it or restarts
 * an earlier run of it.
 */
public class JobInput {
  /** NONE: not under job control; JOBCONTROL: a run whose history is kept; JOBCONTROLRESTART: a restart. */
  public enum JobControlType { NONE, JOBCONTROL, JOBCONTROLRESTART }

  /**
   * Starts as NONE; callers set it and the restart fields after construction.
   */
  public JobControlType currentJobControlType = JobControlType.NONE;
  /** On a restart: the id of the run restarted, and the step it restarts at. */
  public int restartedJobId;
  /**
   * The restart fields matter only for JOBCONTROLRESTART; otherwise they stay 0 and null.
   */
  public String jobRestartStepname;

  private final int jobId;
  private final String jobName;
  private final JobClass jobClass;
  /**
   * Null until setLastMessage is called.
   */
  private String lastMessage;

  public JobInput(int jobId, String jobName, JobClass jobClass) {
    this.jobId = jobId;
    this.jobName = jobName;
    this.jobClass = jobClass;
  }

  public int getJobId() {
    return jobId;
  }

  public String getJobName() {
    return jobName;
  }

  public JobClass getJobClass() {
    return jobClass;
  }

  public void setLastMessage(String lastMessage) {
    this.lastMessage = lastMessage;
  }
}
