/*
 * Runs a list of command lines through one shell process, cmd on Windows and sh -v elsewhere, and
 * returns everything the shell prints as a list of lines. It copies selected system properties
 * into the child's environment, writes each command to the shell's standard input, and closes that
 * input so the shell ends. A single-thread executor reads the merged output while commands are
 * written, and the caller waits up to thirty minutes for it. A null command list or any I/O,
 * interrupt, execution or timeout failure gives an empty list.
 */
package com.welbenex.ecd.ui.handlers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class ProcessTask implements Callable<List<String>> {

	/**
	 * Read once at class load; a missing os.name becomes "", which selects sh.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	/**
	 * Each entry is written as one line of shell input.
	 */
	private List<String> cmds;

	public ProcessTask(List<String> cmds) {
		setCmds(cmds);
	}

	@Override
	public List<String> call() {
		List<String> empty = new ArrayList<>();
		// Created before the null check so the finally block shuts it down on the early return
		// too.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			if (getCmds() == null)
				return empty;
			Process p = null;
			ProcessBuilder pb;
			// Any OS name containing "win" picks cmd; all others run sh with -v, which echoes each
			// input line as it is read.
			if (OS.indexOf("win") >= 0)
				pb = new ProcessBuilder("cmd");
			else
				pb = new ProcessBuilder("sh", "-v");
			
			// The map starts as a copy of this process's environment; putIfAbsent keeps an
			// inherited value, so if WRKDIR is set both there and as a system property, the
			// inherited one wins.
			Map<String, String> map = pb.environment();
			if (System.getProperty("LISTDIR")!=null)
				map.putIfAbsent("LISTDIR", System.getProperty("LISTDIR"));			
			if (System.getProperty("COPYLIB")!=null)
				map.putIfAbsent("COPYLIB", System.getProperty("COPYLIB"));			
			if (System.getProperty("RESRC")!=null)
				map.putIfAbsent("RESRC", System.getProperty("RESRC"));			
			if (System.getProperty("WRKDIR")!=null)
				map.putIfAbsent("WRKDIR", System.getProperty("WRKDIR"));			
			if (System.getProperty("PROJ")!=null)
				map.putIfAbsent("PROJ", System.getProperty("PROJ"));			
			if (System.getProperty("WORKSPACE_LOC")!=null)
				map.putIfAbsent("WORKSPACE_LOC", System.getProperty("WORKSPACE_LOC"));			
			if (System.getProperty("CBLSRC")!=null)
				map.putIfAbsent("CBLSRC", System.getProperty("CBLSRC"));			
			if (System.getProperty("JAVASRC")!=null)
				map.putIfAbsent("JAVASRC", System.getProperty("JAVASRC"));			
			if (System.getProperty("INTR")!=null)
				map.putIfAbsent("INTR", System.getProperty("INTR"));			
			if (System.getProperty("COPYLIBS")!=null)
				map.putIfAbsent("COPYLIBS", System.getProperty("COPYLIBS"));			
			if (System.getProperty("RESRCS")!=null)
				map.putIfAbsent("RESRCS", System.getProperty("RESRCS"));			
			// Merging stderr into stdout lets the single reader drain both, so neither pipe can
			// fill and stall the shell.
			pb.redirectErrorStream(true);
			p = pb.start();
			// Reading starts before any command is written, so output the shell produces while
			// input is still being sent is drained instead of blocking it.
			Future<List<String>> future = executor.submit(new ProcessStreamTask(p.getInputStream()));
			// Closing the writer at the end of this block closes the shell's input; the shell then
			// exits, which ends the reader's stream.
			try (BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()))) {
				for (String s : getCmds()) {
					// Parentheses group each command on its own line.
					outputWriter.write("(" + s + ")" + System.lineSeparator());
				}
				// Appends a last command that prints --EOF--, so the captured output ends with
				// that marker when the shell reaches it.
				outputWriter.write("(echo --EOF--) || echo --EOF--\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns the lines once the reader finishes; on timeout or failure control falls
			// through to the empty result.
			return future.get(30, TimeUnit.MINUTES);
		} catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		} finally {
			executor.shutdown();
		}
		return empty;
	}

	public List<String> getCmds() {
		return cmds;
	}

	public void setCmds(List<String> cmds) {
		this.cmds = cmds;
	}

	private static class ProcessStreamTask implements Callable<List<String>> {
		
		private InputStream inputStream;

		public ProcessStreamTask(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public List<String> call() {
			// Blocks until the stream ends, decoding with the platform default charset and
			// collecting every line in order.
			return new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.toList());
		}
	}
}
