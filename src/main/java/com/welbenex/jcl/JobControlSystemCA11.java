package com.welbenex.jcl;

import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This class implements job control system compatible with CA-11 scheduler. This system implements history of the job datasets (DSN,
 * DISP, file path etc.). The history is used when a job is restarted to fix GDG generations and to delete flat files left over from the
 * previous run.
 */
public class JobControlSystemCA11 implements JobControlSystem {
	private final JobPersistenceDB persistence = JobPersistenceDB.getInstance();


	/**
	 * Check if restart is requested and print info about job to be restarted
	 * 
	 * @param printStream
	 * @param jobInput
	 */
	@Override
	public void printPreviousJobStepHistory(PrintStream printStream, JobInput jobInput) {
		if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) {
			return;
		}

		// Any failure, such as missing output of the previous job, is swallowed so the restart
		// still goes on.
		try {
			JobOutput jobOutput = EBP.getJobOutputByJobId(jobInput.restartedJobId);
			Map<String, Integer> steps = jobOutput.getStepNamesWithRC();
			EBP.log(false, printStream, "HCI001D", "Previous job had executed these steps:");
			for (Map.Entry<String, Integer> entry : steps.entrySet()) {
				EBP.log(false, printStream, "HCI001D", "Step with name:" + entry.getKey() + " was executed with RC "
						+ entry.getValue());
			}
		} catch (Exception e) {
			// TODO: can we make output from previous job not mandatory
		}
	}

	/**
	 * Save disposition, GDG details of each dataset for the job Note: only datasets covered with DD card datasets will be stored -
	 * Dynamic allocated datasets don't have DD card, so we will not store their info for now
	 * 
	 * @param jobInput
	 * @param stepCard
	 */
	@Override
	public void saveJobDDHistory(JobInput jobInput, StepCard stepCard) {
		// History is recorded only in normal runs. Restart runs read the history of restartedJobId
		// instead.
		if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROL) {
			return;
		}
		List<JobDDHistoryDTO> historyDTOs = new ArrayList<>();

		for (DDCard dd : stepCard.stepDDs) {
			int jobId = jobInput.getJobId();
			String stepName = stepCard.stepName;
			String ddName = dd.ddName;
			String dsn = dd.ddDSN;
			String path = dd.getAbsolutePath();
			JobDDHistoryDTO.CatalogType type = dd.ddDCB.isTapeDCB() ? JobDDHistoryDTO.CatalogType.TAPE
					: JobDDHistoryDTO.CatalogType.NORMAL;
			JobDDHistoryDTO.FileType fileType = dd.hasGDG() ? JobDDHistoryDTO.FileType.GDG : JobDDHistoryDTO.FileType.FLAT;
			// This initial value is always replaced by one of the branches below.
			JobDDHistoryDTO.Disposition disposition = JobDDHistoryDTO.Disposition.SHR;
			if (fileType == JobDDHistoryDTO.FileType.FLAT) {
				disposition = dd.ddDispStatus == DDCard.Disp.NEW ? JobDDHistoryDTO.Disposition.NEW
						: JobDDHistoryDTO.Disposition.SHR;
				// A flat file created NEW and cataloged on both normal and abnormal end is still
				// there after a failed run. DELETE marks it for removal by fixFlatFileStep on
				// restart.
				if (dd.ddDispNormal != null && dd.ddDispNormal == DDCard.Disp.CATLG && dd.ddDispStatus == DDCard.Disp.NEW
						&& dd.ddDispAbnormal != null && dd.ddDispAbnormal == DDCard.Disp.CATLG) {
					disposition = JobDDHistoryDTO.Disposition.DELETE;
				}
			} else {
				// for GDG files keep just status each time
				disposition = dd.ddDispStatus == DDCard.Disp.NEW ? JobDDHistoryDTO.Disposition.NEW
						: JobDDHistoryDTO.Disposition.SHR;
			}

			JobDDHistoryDTO dto = new JobDDHistoryDTO(jobId, stepName, ddName, dsn, path, type, disposition, fileType);
			historyDTOs.add(dto);
		}

		// Steps without DD cards cause no store call.
		if (!historyDTOs.isEmpty()) {
			persistence.storeJobDDHistoryEntries(historyDTOs);
		}
	}

	/**
	 * Get DD history for given job (used in restart case)
	 * 
	 * @param jobInput
	 * @return
	 */
	@Override
	public List<JobDDHistoryDTO> getJobDDHistory(JobInput jobInput) {
		// Outside a restart there is no previous job, so the history is empty.
		if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) {
			return Collections.emptyList();
		}
		return persistence.getJobDDHistoryEntriesByJobId(jobInput.restartedJobId);
		
	}

	/**
	 * Fix GDG generations and flat files before step execution
	 * 
	 * @param printStream
	 * @param jobInput
	 * @param jobCard
	 * @param currentStep
	 */
	@Override
	public void fixFilesOfStep(PrintStream printStream, JobInput jobInput, JobCard jobCard, StepCard currentStep) {
		if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) {
			return;
		}
		List<JobDDHistoryDTO> jobHistory = getJobDDHistory(jobInput);

		// GDG and FLAT entries are split so each fixer sees only its own kind of history.
		List<JobDDHistoryDTO> gdgJobHistory = jobHistory.stream().filter(j -> (j.fileType == JobDDHistoryDTO.FileType.GDG))
				.collect(Collectors.toList());

		List<JobDDHistoryDTO> flatJobHistory = jobHistory.stream().filter(j -> (j.fileType == JobDDHistoryDTO.FileType.FLAT))
				.collect(Collectors.toList());

		fixGDGGenerationsofStep(printStream, jobInput.jobRestartStepname, jobCard, currentStep, gdgJobHistory);

		fixFlatFileStep(printStream, jobCard, currentStep, flatJobHistory);

	}

	/**
	 * Fix existing files: delete flat files of the current step which were recorded with DISP=(NEW,CATLG,CATLG) in the previous run
	 * 
	 * @param printStream
	 * @param jobCard
	 * @param currentStep
	 * @param flatJobHistory
	 */
	private void fixFlatFileStep(PrintStream printStream, JobCard jobCard, StepCard currentStep,
			List<JobDDHistoryDTO> flatJobHistory) {
		if (flatJobHistory.isEmpty()) {
			return;
		}
		for (StepCard sc : jobCard.jobSteps) {
			if (!sc.stepName.equalsIgnoreCase(currentStep.stepName)) {
				continue;
			}
			// find only non GDG files
			List<DDCard> flatFiles = sc.stepDDs.stream().filter(dd -> !dd.hasGDG()).collect(Collectors.toList());
			for (DDCard dd : flatFiles) {
				// Matches by DSN and step name, ignoring case. Only entries marked DELETE lead to
				// removal.
				JobDDHistoryDTO jobHistory = flatJobHistory.stream().filter(dto -> dto.ddDSN.equalsIgnoreCase(dd.ddDSN)
						&& dto.stepName.equalsIgnoreCase(currentStep.stepName)
						&& dto.disposition == JobDDHistoryDTO.Disposition.DELETE)
						.findAny().orElse(null);

				if (jobHistory != null) {
					// TODO: center place where datasets are managed (and one can check if the file
					// exist and is is in certain state: er "dataset manager")
					// review dataset pooling here
					try {
						File f = new File(jobHistory.filePath);
						f.delete();
						EBP.log(false, printStream, "HCI001D", "CA-11 - Deleted file " + jobHistory.ddDSN
								+ " with file path" + jobHistory.filePath);
					} catch (Exception e) {
						// TODO: better handling
						EBP.log(false, printStream, "HCI001D", "Failed to delete file " + jobHistory.ddDSN
								+ " with file path" + jobHistory.filePath + " due to " + e.getMessage());
					}
				}
			}
			// Only the first step whose name matches the current step is processed.
			break;
		}

	}

	/**
	 * Fix all GDG files of given step by calculating the difference in GDG version
	 * 
	 * @param printStream
	 * @param restartStep
	 * @param jobCard
	 * @param currentStep
	 * @param history
	 */
	public void fixGDGGenerationsofStep(PrintStream printStream, String restartStep, JobCard jobCard,
			StepCard currentStep, List<JobDDHistoryDTO> history) {
		if (history.isEmpty()) {
			return;
		}

		// These are the names of the steps before the restart step, in job order. If no step name
		// equals restartStep exactly, every step is counted as skipped.
		List<String> result = IntStream.range(0, jobCard.jobSteps.size())
				.takeWhile(i -> !jobCard.jobSteps.get(i).stepName.equals(restartStep)).mapToObj(i -> jobCard.jobSteps.get(i))
				.map(s -> s.stepName).collect(Collectors.toList());

		for (StepCard sc : jobCard.jobSteps) {
			// we can skip all steps except the current one
			if (!sc.stepName.equalsIgnoreCase(currentStep.stepName)) {
				continue;
			}

			List<DDCard> gdgDDs = sc.stepDDs.stream().filter(dd -> dd.hasGDG()).collect(Collectors.toList());

			// we can skip Step without GDG files
			if (gdgDDs.isEmpty()) {
				continue;
			}

			// if we are here, we have the current step with GDG files
			for (DDCard dd : gdgDDs) {
				// Counts only NEW entries for this DSN in the skipped steps. Generations those
				// steps created already exist, so relative references shift down by this count.
				int count = numberOfTimesDispNewInHistory(dd.ddDSN, result, history);
				String oldGdg = dd.ddGDGorPDS;
				// The DD card is changed in place, so calling this again for the same step
				// subtracts the count a second time.
				dd.ddGDGorPDS = subtractFromGDGVersion(dd.ddGDGorPDS, count);
				String newGDG = dd.ddGDGorPDS;
				// log the changed generation
				EBP.log(false, printStream, "HCI001D", "Replacing the " + dd.ddDSN + " generation number GDG (" + oldGdg
						+ ") in step " + sc.stepName + " with new one (" + newGDG + ")");
			}
			// Only the first step whose name matches the current step is processed.
			break;
		}

	}

	/**
	 * Subtract value to string GDG version
	 * 
	 * @param input
	 * @param toSubtract
	 * @return
	 */
	public static String subtractFromGDGVersion(String input, int toSubtract) {
		// Input must be "0", a signed integer or an unsigned integer. Anything else throws
		// NumberFormatException.
		if (input.equals("0")) {
			input = "+0";
		}

		int original;
		if (input.startsWith("+")) {
			original = Integer.parseInt(input.substring(1)); // Remove '+' before parsing
		} else if (input.startsWith("-")) {
			original = Integer.parseInt(input); // Keep '-' as it's a negative number
		} else {
			original = Integer.parseInt(input); // Just parse normally if no sign
		}

		// Worked example: the step that first created a generation wrote it as +1 and the next
		// step as +2. On restart at the second step the first generation already exists, so
		// toSubtract is 1 and "+2" becomes "+1". A zero result is returned as "0", never "+0".
		int result = original - toSubtract;

		// Format result back to string with proper sign handling
		if (result > 0) {
			return "+" + result;
		} else if (result < 0) {
			return String.valueOf(result); // No need for '+', since minus sign is included
		} else {
			return "0"; // Result is zero
		}
	}

	/**
	 * This method finds how many times dataset was created in the skipped steps of the job history
	 * 
	 * @param ddDSN
	 * @param skippedSteps
	 * @param history
	 * @return
	 */
	private int numberOfTimesDispNewInHistory(String ddDSN, List<String> skippedSteps, List<JobDDHistoryDTO> history) {
		int skippedNewDisp = 0;

		for (String step : skippedSteps) {
			skippedNewDisp += history.stream().filter(dto -> dto.ddDSN.equalsIgnoreCase(ddDSN)
					&& dto.stepName.equalsIgnoreCase(step) && dto.disposition == JobDDHistoryDTO.Disposition.NEW)
					.collect(Collectors.toList()).size();
		}

		return skippedNewDisp;
	}

}
