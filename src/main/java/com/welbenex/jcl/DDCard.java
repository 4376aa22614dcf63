package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * A DD statement: DD name, dataset name with its GDG generation or PDS member, DISP=(status,normal,abnormal)
 * and DCB.
 */
public class DDCard {
	/** The values of DISP. */
	public enum Disp { NEW, OLD, SHR, MOD, DELETE, KEEP, PASS, CATLG, UNCATLG }

	public String ddName;
	public String ddDSN;
	/** The relative generation of a GDG ("+1", "0", "-1") or the member of a PDS, or null. */
	public String ddGDGorPDS;
	public Disp ddDispStatus;
	public Disp ddDispNormal;
	public Disp ddDispAbnormal;
	public DCB ddDCB;

	/** @return whether the DD names a generation of a GDG, DSN(+n), DSN(0) or DSN(-n) */
	public boolean hasGDG() {
		// Any other text, such as a name, is taken as a PDS member.
		return ddGDGorPDS != null && ddGDGorPDS.matches("[+-]?\\d+");
	}

	/**
	 * @return the dataset's file in the data library: where it stands, else where it is to be made in the first
	 *         library; a generation "+n" of a GDG is the n-th after the newest in the GDG's directory
	 */
	public String getAbsolutePath() {
		String[] libs = Utils.DataLib(true);
		String dsn = ddDSN;
		if (hasGDG())
			dsn = ddDSN + "." + generation(libs);
		else if (ddGDGorPDS != null && !ddGDGorPDS.isEmpty())
			dsn = ddDSN + "(" + ddGDGorPDS + ")";
		String first = null;
		for (String path : EBP.alternativeDSNPaths(dsn, false)) {
			// The first candidate path is kept so that a dataset found in no library is placed
			// under that name in the first one.
			first = first == null ? path : first;
			for (String lib : libs) {
				if (new File(lib, path).exists())
					return new File(lib, path).getAbsolutePath();
			}
		}
		// Without any data library the file is placed under the current directory.
		return new File(libs.length > 0 ? libs[0] : ".", first).getAbsolutePath();
	}

	/** The name GnnnnV00 of the generation ddGDGorPDS, counted from the newest one in the GDG's directory. */
	private String generation(String[] libs) {
		int newest = 0;
		for (String lib : libs) {
			Path gdg = Paths.get(lib, ddDSN);
			if (!Files.isDirectory(gdg))
				continue;
			try (Stream<Path> files = Files.list(gdg)) {
				// Only names of the form GnnnnVnn count; the highest number over all libraries
				// wins, 0 when there is none.
				newest = Math.max(newest, files.map(p -> p.getFileName().toString()).filter(n -> n.matches("G\\d{4}V\\d{2}"))
						.mapToInt(n -> Integer.parseInt(n.substring(1, 5))).max().orElse(0));
			} catch (java.io.IOException e) {
				// An unreadable GDG directory stops the lookup instead of yielding a generation
				// from the others.
				throw new IllegalStateException("Cannot list the generations of " + ddDSN + ": " + e.getMessage(), e);
			}
		}
		return String.format("G%04dV00", newest + Integer.parseInt(ddGDGorPDS.replace("+", "")));
	}
}
