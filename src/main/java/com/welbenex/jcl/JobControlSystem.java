package com.welbenex.jcl;

import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.JobInput;

import java.io.PrintStream;
import java.util.List;

/**
 * A job control system (restart/rerun manager) that the job interpreter calls around a job and each step.
 */
public interface JobControlSystem {
	/** Before the job: on a restart, prints the steps of the run restarted and their return codes. */
	void printPreviousJobStepHistory(PrintStream printStream, JobInput jobInput);

	/** After a step: records the datasets of its DDs. */
	void saveJobDDHistory(JobInput jobInput, StepCard stepCard);

	/** @return on a restart, the DD history of the run restarted */
	List<JobDDHistoryDTO> getJobDDHistory(JobInput jobInput);

	/** Before a step: on a restart, mends its datasets for the steps skipped. */
	void fixFilesOfStep(PrintStream printStream, JobInput jobInput, JobCard jobCard, StepCard currentStep);
}
