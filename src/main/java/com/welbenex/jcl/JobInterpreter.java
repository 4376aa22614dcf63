/*
 * Abstract base class for the interpreters of each job dialect. It holds the job's input and
 * output, its working directory and its process state, and picks a job control system when it is
 * built. Subclasses implement scanning, execution, finishing, stop and checkpoint requests.
 * exceededResources checks the job class's wall-time and CPU limits. When a limit is exceeded it
 * calls pleaseStop and stores the logged message on both the input and the output. The static
 * helpers map type strings to dialects and scan message lists for error lines.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import jersey.repackaged.com.google.common.base.Objects;

public abstract class JobInterpreter {

	protected Dialects Dialect;
	public JobInput jobInput;
	public JobOutput jobOutput;
	protected String workingDirectory;
	protected Integer exitValue;
	protected ProcessBuilder theProcessBuilder;
	protected PrintStream msgPrintStream;
	protected Process theProcess;
	protected String jobName;
	protected String stepName;
	protected boolean emptyJob;
	/**
	 * Static, so one value is shared by every interpreter instance.
	 */
	protected static String ebpstartcommand;
	protected static final int MSG = 0;
	protected JobControlSystem jobControlSystem;

	public enum Dialects {
		MVS, MVT, OSVS, ZOS, VSE, JEC, JAR, SH, BASH, CSH, KSH, PYTHON2, PYTHON3
	}

	public JobInterpreter(String workingdirectory, JobInput jobinput,
			JobOutput joboutput) {
		workingDirectory = workingdirectory;
		msgPrintStream = null;
		this.jobInput = jobinput;
		this.jobOutput = joboutput;
		exitValue = null;
		stepName = "";
		jobName = "";
		theProcessBuilder = null;
		theProcess = null;
		emptyJob = false;
		Dialect = null;
		// getControlSystem can be overridden and is called here, so a subclass override runs
		// before that subclass's own field initializers have run.
		jobControlSystem = getControlSystem();
	}

	protected JobControlSystem getControlSystem() {
		// Both branches build JobControlSystemCA11, so any configured value, including null, gives
		// the CA-11 system.
		if (Objects.equal(EBPConfig.getJobControlSystem(), "CA11")) {
			return new JobControlSystemCA11();
		} else {
			return new JobControlSystemCA11();
		}
	}

	public boolean isEmpty() {
		return emptyJob;
	}

	public abstract boolean scan();

	public void analyze() {
	}
	
	public int getJobId() {
	    return jobInput.getJobId();
	}
	
	
	public String getLastStep() {
		return stepName;
	}
	
	public abstract int execute();

	public abstract void finish();

	public abstract void pleaseStop();

	public abstract void pleaseCheckpoint();

	public abstract Integer getReturnCode();

	public abstract Map<String, Map<String, String>> outputDirectives();

	public int getCpuTime() {
		int time = 0;
		if (theProcess == null) {
			return 0;
		}

		try {
			time = 0;
		} catch (Exception e) {

		}

		return time;
	}

	/**
	 * Limit the job based on the max wall time and max CPU time of its job class
	 * 
	 * @param expireTime
	 * @return
	 */
	public boolean exceededResources(Date expireTime) {
		
		// The wall-time limit applies only when the job class sets a positive maximum and a
		// non-null expireTime has already passed. It is checked first, so when both limits are
		// exceeded only HCI114E is logged.
		if (this.jobInput.getJobClass()!=null && this.jobInput.getJobClass().getMaxWallTime()!=null && this.jobInput.getJobClass().getMaxWallTime()>0
				&& expireTime!=null && new Date().after(expireTime)) {
			pleaseStop();
			String msg = EBP.log(true, msgPrintStream, "HCI114E", this.jobInput.getJobId(), this.jobInput.getJobName(), this.jobInput.getJobClass().getMaxWallTime());
			this.jobInput.setLastMessage(msg);
			this.jobOutput.setLastMessage(msg);
			return true;
		}
		
		//this will limit CPU through getCpuTime
		if (this.jobInput.getJobClass()!=null && this.jobInput.getJobClass().getMaxCPUTime()!=null && getCpuTime()>this.jobInput.getJobClass().getMaxCPUTime()) {
			pleaseStop();
			String msg = EBP.log(true, msgPrintStream, "HCI150E", this.jobInput.getJobId(), this.jobInput.getJobName(), this.jobInput.getJobClass().getMaxCPUTime());
			this.jobInput.setLastMessage(msg);
			this.jobOutput.setLastMessage(msg);
			return true;
		}

		return false;
	}

	public void setDialect(Dialects dialect) {
		this.Dialect = dialect;
	}

	public Dialects getDialect() {
		return this.Dialect;
	}

	/**
	 * Returns true at the first message holding "$HASP", three digits, one character from the
	 * class [E|S] and a space. For example, "x $HASP123E y" matches and "$HASP123I ..." does not.
	 * A null list gives false.
	 */
	public static boolean anyErrors(LinkedList<String> list) {
		if (list != null) {
			for (String aMsg : list) {
				if (aMsg.matches(".*\\$HASP\\d\\d\\d[E|S] .*")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matching ignores case. JCL maps to ZOS, JCS to VSE, and COBOL or JAVA to JAR. Any unknown
	 * value, including null, falls through to ZOS.
	 */
	public static Dialects getDialect(String type) {
		if ("ZOS".equalsIgnoreCase(type) || "JCL".equalsIgnoreCase(type)) {
			return Dialects.ZOS;
		}
		if ("VSE".equalsIgnoreCase(type) || "JCS".equalsIgnoreCase(type)) {
			return Dialects.VSE;
		}
		if ("JEC".equalsIgnoreCase(type)) {
			return Dialects.JEC;
		}
		if ("JAR".equalsIgnoreCase(type) || "COBOL".equalsIgnoreCase(type)
				|| "JAVA".equalsIgnoreCase(type)) {
			return Dialects.JAR;
		}
		if ("MVT".equalsIgnoreCase(type)) {
			return Dialects.MVT;
		}
		if ("MVS".equalsIgnoreCase(type)) {
			return Dialects.MVS;
		}
		if ("SH".equalsIgnoreCase(type)) {
			return Dialects.SH;
		}
		if ("BASH".equalsIgnoreCase(type)) {
			return Dialects.BASH;
		}
		if ("CSH".equalsIgnoreCase(type)) {
			return Dialects.CSH;
		}
		if ("KSH".equalsIgnoreCase(type)) {
			return Dialects.KSH;
		}
		if ("PYTHON2".equalsIgnoreCase(type)) {
			return Dialects.PYTHON2;
		}
		if ("PYTHON3".equalsIgnoreCase(type)) {
			return Dialects.PYTHON3;
		}


		return Dialects.ZOS;
	}

}
