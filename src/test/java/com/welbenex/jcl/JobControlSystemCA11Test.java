/*
 * Tests CA-11 restart handling: a first run records the DD history of each step of a three-step
 * job, and the test then leaves files and step return codes in the job store as that run would
 * have left them. A restart at STEP3 must print the earlier steps, leave the recorded history
 * unchanged, shift the relative generation of STEP3 by the generations it skips, and delete the
 * half-written report. It also checks the generation arithmetic and the wall-time check of
 * exceededResources. Each test gets its own in-memory job store and datalib directory through
 * system properties, and the store singleton is reset afterwards.
 */
package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.JobPersistenceDB;

/**
 * CA-11 restart as JobInterpreter drives it: DD history of a first run, then a restart at STEP3.
 */
class JobControlSystemCA11Test {
	/**
	 * Counter that gives each test a new database name, so it never sees an earlier test's
	 * database.
	 */
	private static int databases;
	private String jobStore;

	@TempDir
	Path datalib;

	@BeforeEach
	void settings() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
		// store and the test's own connections see the same data; NON_KEYWORDS=VALUE allows a
		// column named VALUE.
		jobStore = "jdbc:h2:mem:ca11_" + (++databases) + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		System.setProperty(JobPersistenceDB.URL_PROPERTY, jobStore);
		// Dataset files resolve under this directory, which is where the test plants and checks
		// PAY.GDG and PAY.REPORT.
		System.setProperty("datalib", datalib.toString());
	}

	@AfterEach
	void clear() throws ReflectiveOperationException {
		System.clearProperty(JobPersistenceDB.URL_PROPERTY);
		System.clearProperty("datalib");
		Field store = JobPersistenceDB.class.getDeclaredField("instance");   // the next test's store is its own
		store.setAccessible(true);
		store.set(null, null);
	}

	/** The job control system of an interpreter of the job. */
	private static JobControlSystem controlSystem(JobInput input) {
		// The abstract members are stubbed only to reach the jobControlSystem that the constructor
		// chooses for the input.
		return new JobInterpreter(".", input, new JobOutput(Map.of())) {
			public boolean scan() { return true; }
			public int execute() { return 0; }
			public void finish() { }
			public void pleaseStop() { }
			public void pleaseCheckpoint() { }
			public Integer getReturnCode() { return 0; }
			public Map<String, Map<String, String>> outputDirectives() { return Map.of(); }
		}.jobControlSystem;
	}

	private static DDCard dd(String name, String dsn, String gdg, DDCard.Disp... disp) {
		DDCard dd = new DDCard();
		dd.ddName = name;
		dd.ddDSN = dsn;
		dd.ddGDGorPDS = gdg;
		// At least one disposition is required; the normal and abnormal dispositions stay null
		// unless given.
		dd.ddDispStatus = disp[0];
		dd.ddDispNormal = disp.length > 1 ? disp[1] : null;
		dd.ddDispAbnormal = disp.length > 2 ? disp[2] : null;
		dd.ddDCB = DCBFactory.getInstance(dsn, dd.getAbsolutePath(), false, null);
		return dd;
	}

	/** STEP1 makes a generation, STEP2 reads it, STEP3 reads it again and writes a report. */
	private static JobCard payJob() {
		JobCard job = new JobCard();
		for (String name : List.of("STEP1", "STEP2", "STEP3"))
			job.jobSteps.add(new StepCard(name));
		// STEP1 creates generation +1, catalogs it on normal end and deletes it on abnormal end.
		job.jobSteps.get(0).stepDDs.add(dd("OUT", "PAY.GDG", "+1", DDCard.Disp.NEW, DDCard.Disp.CATLG, DDCard.Disp.DELETE));
		job.jobSteps.get(1).stepDDs.add(dd("IN", "PAY.GDG", "+1", DDCard.Disp.SHR));
		job.jobSteps.get(2).stepDDs.add(dd("IN", "PAY.GDG", "+1", DDCard.Disp.SHR));
		job.jobSteps.get(2).stepDDs.add(dd("RPT", "PAY.REPORT", null, DDCard.Disp.NEW, DDCard.Disp.CATLG, DDCard.Disp.CATLG));
		return job;
	}

	@Test
	void restartAtStep3ShiftsTheGenerationAndDeletesTheLeftOverReport() throws Exception {
		JobInput first = new JobInput(101, "PAYJOB", null);
		first.currentJobControlType = JobInput.JobControlType.JOBCONTROL;
		JobControlSystem ca11 = controlSystem(first);
		assertInstanceOf(JobControlSystemCA11.class, ca11);
		// Records the four DDs of all three steps under job 101.
		for (StepCard step : payJob().jobSteps)
			ca11.saveJobDDHistory(first, step);
		// the first run made generation 1 and a report, then STEP3 failed; the batch server kept its output
		Files.createDirectories(datalib.resolve("PAY.GDG"));
		Files.writeString(datalib.resolve("PAY.GDG/G0001V00"), "gen 1");
		Files.writeString(datalib.resolve("PAY.REPORT"), "half a report");
		try (Connection con = DriverManager.getConnection(jobStore); Statement st = con.createStatement()) {
			// The output row of job 101 and its step return codes, with STEP3 ending at 12.
			st.execute("insert into output (id, jobqid) values (1, 101)");
			st.execute("insert into stepassign (id, refjoboutputid, stepname, steprc) values (1, 1, 'STEP1', 0),"
					+ " (2, 1, 'STEP2', 4), (3, 1, 'STEP3', 12)");
		}

		JobInput restart = new JobInput(102, "PAYJOB", null);
		restart.currentJobControlType = JobInput.JobControlType.JOBCONTROLRESTART;
		// restartedJobId ties the restart to job 101's history and step return codes.
		restart.restartedJobId = 101;
		restart.jobRestartStepname = "STEP3";
		ca11 = controlSystem(restart);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(log, true);
		ca11.printPreviousJobStepHistory(out, restart);
		ca11.saveJobDDHistory(restart, payJob().jobSteps.get(2));   // a restart records nothing
		// 4 = OUT of STEP1, IN of STEP2, and IN and RPT of STEP3, all recorded by the first run.
		assertEquals(4, ca11.getJobDDHistory(restart).size());

		JobCard job = payJob();
		StepCard step3 = job.jobSteps.get(2);
		// Given a fresh copy of the job, so the +1 values can be compared before and after.
		ca11.fixFilesOfStep(out, restart, job, step3);

		// STEP1 created one generation that the restart does not make again, so +1 minus 1 gives
		// 0, the existing G0001V00.
		assertEquals("0", step3.stepDDs.get(0).ddGDGorPDS);
		assertEquals("+1", job.jobSteps.get(1).stepDDs.get(0).ddGDGorPDS);   // only the current step is mended
		// The report that STEP3 creates as NEW is deleted, while the generation read by STEP3 is
		// kept.
		assertFalse(Files.exists(datalib.resolve("PAY.REPORT")));
		assertTrue(Files.exists(datalib.resolve("PAY.GDG/G0001V00")));
		String text = log.toString();
		assertTrue(text.contains("HCI001D Step with name:STEP2 was executed with RC 4"), text);
		assertTrue(text.contains("HCI001D Replacing the PAY.GDG generation number GDG (+1) in step STEP3 with new one (0)"), text);
		assertTrue(text.contains("HCI001D CA-11 - Deleted file PAY.REPORT"), text);
	}

	@Test
	void relativeGenerationsGoBackByTheGenerationsSkipped() {
		// Worked cases: +1 minus 1 is 0, 0 minus 1 is -1, +3 minus 1 is +2, -1 minus 2 is -3;
		// positive results keep their plus sign.
		assertEquals("0", JobControlSystemCA11.subtractFromGDGVersion("+1", 1));
		assertEquals("-1", JobControlSystemCA11.subtractFromGDGVersion("0", 1));
		assertEquals("+2", JobControlSystemCA11.subtractFromGDGVersion("+3", 1));
		assertEquals("-3", JobControlSystemCA11.subtractFromGDGVersion("-1", 2));
	}

	@Test
	void wallTimeStopsAJobOnlyWhenItsTimeIsUp() {
		// An array so the anonymous class can record the call.
		boolean[] stopped = { false };
		JobInterpreter job = new JobInterpreter(".", new JobInput(103, "LONGJOB", new JobClass(60, null)), new JobOutput(Map.of())) {
			public boolean scan() { return true; }
			public int execute() { return 0; }
			public void finish() { }
			public void pleaseStop() { stopped[0] = true; }
			public void pleaseCheckpoint() { }
			public Integer getReturnCode() { return 0; }
			public Map<String, Map<String, String>> outputDirectives() { return Map.of(); }
		};
		// A time a minute ahead neither counts as exceeded nor stops the job; a time a second past
		// returns true and calls pleaseStop.
		assertFalse(job.exceededResources(new Date(System.currentTimeMillis() + 60_000)));
		assertFalse(stopped[0]);
		assertTrue(job.exceededResources(new Date(System.currentTimeMillis() - 1_000)));
		assertTrue(stopped[0]);
	}
}
