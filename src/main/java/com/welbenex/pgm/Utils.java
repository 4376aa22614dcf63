package com.welbenex.pgm;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Helpers of the batch utility programs: the data library and their messages.
 */
public class Utils {

	private static final Logger LOGGER = Logger.getLogger("com.welbenex.pgm");

	/**
	 * @param absolute true to give the directories as absolute paths
	 * @return the data library directories: the system property "datalib", else the environment
	 *         variable DATALIB, several separated by the path separator; none when neither is set
	 */
	public static String[] DataLib(boolean absolute) {
		// The system property wins; DATALIB is read only as its default, and with neither set no
		// directory is returned.
		String libs = System.getProperty("datalib", System.getenv("DATALIB"));
		if (libs == null)
			return new String[0];
		// Blank entries are dropped, so "a::b" gives two directories; with absolute, relative
		// entries resolve against the working directory.
		return Arrays.stream(libs.split(File.pathSeparator))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.map(s -> absolute ? Paths.get(s).toAbsolutePath().normalize().toString() : s)
				.toArray(String[]::new);
	}

	/**
	 * Logs the message "msgId args..." at the level its id ends with (E severe, W warning, I info, else fine).
	 *
	 * @param always false to log it only when debugging (level fine)
	 */
	public static void log(boolean always, String msgId, Object[] args) {
		Level level = Level.FINE;
		// The id's last letter counts only when always is true; otherwise even an "E" message logs
		// at fine.
		if (always && msgId.endsWith("E"))
			level = Level.SEVERE;
		else if (always && msgId.endsWith("W"))
			level = Level.WARNING;
		else if (always && msgId.endsWith("I"))
			level = Level.INFO;
		// The level is tested before the text is joined, so skipped messages cost nothing; args
		// must not be null.
		if (LOGGER.isLoggable(level))
			LOGGER.log(level, msgId + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" ")));
	}
}
