package com.welbenex.ebp;

import java.util.Map;

/**
 * The output of a job: the return codes of the steps it ran, in their order.
 */
public class JobOutput {
  private final Map<String, Integer> stepNamesWithRC;
  private String lastMessage;

  /**
   * The map is kept as given, not copied. The step order is therefore whatever order the caller's
   * map iterates in.
   */
  public JobOutput(Map<String, Integer> stepNamesWithRC) {
    this.stepNamesWithRC = stepNamesWithRC;
  }

  public Map<String, Integer> getStepNamesWithRC() {
    return stepNamesWithRC;
  }

  public void setLastMessage(String lastMessage) {
    this.lastMessage = lastMessage;
  }
}
