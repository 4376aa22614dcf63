package com.welbenex.ebp;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The batch platform: its security interface, where datasets stand in the data library, its messages and
 * the outputs of the jobs it ran.
 */
public class EBP {
  /** The security interface; the server sets it up with its rac.* settings (Setup) before use. */
  public static IRAC OurRAC = RACFactory.getRAC(null, null);

  /**
   * Only these ids have patterns; log() writes any other id with its arguments joined by spaces.
   */
  private static final Map<String, String> MESSAGES = Map.of(
    "HCI114E", "Job {0} ({1}) exceeded the maximum wall time of its class ({2}) and is stopped",
    "HCI150E", "Job {0} ({1}) exceeded the maximum CPU time of its class ({2}) and is stopped");

  /**
   * The paths, relative to a data library, where a dataset may stand: the name itself and with its qualifiers
   * as directories; a PDS member "A.B(M)" is the file M in the PDS directory; a GDG generation "A.B.G0001V00"
   * stands first in the GDG's directory as "A.B/G0001V00".
   *
   * @param lowerCase also give each path in lower case
   */
  public static Iterable<String> alternativeDSNPaths(String dsn, boolean lowerCase) {
    String name = dsn.trim();
    String member = null;
    // A member is split off only when '(' is not the first character and the name ends with ')'.
    // For example, "A.B(M)" gives the name "A.B" and the member "M".
    int open = name.indexOf('(');
    if (open > 0 && name.endsWith(")")) {
      member = name.substring(open + 1, name.length() - 1).trim();
      name = name.substring(0, open).trim();
    }
    Set<String> paths = new LinkedHashSet<>();
    // The dotted form is tried first, then the directory form. The set keeps one copy when they
    // are equal, as for a name with no dots.
    for (String form : new String[] {name, name.replace('.', File.separatorChar)}) {
      if (member != null) {
        paths.add(form + File.separator + member);
        // A member path never gets the GDG form.
        continue;
      }
      int dot = form.lastIndexOf('.');
      // For example, "A.B.G0001V00" adds "A.B" + separator + "G0001V00" ahead of the name itself.
      // The directory form has no dot left, so it gets no GDG entry.
      if (dot > 0 && form.substring(dot + 1).matches("G\\d{4}V\\d{2}"))
        paths.add(form.substring(0, dot) + File.separator + form.substring(dot + 1));
      paths.add(form);
    }
    if (lowerCase)
      paths.addAll(paths.stream().map(String::toLowerCase).collect(Collectors.toList()));
    return paths;
  }

  /**
   * Writes the message "msgId text" to the job's message stream and logs it.
   *
   * @param always false to log it in the server log only when debugging
   * @param out the job's message stream, or null
   * @param args the inserts of the message msgId, or its text
   * @return the message
   */
  public static String log(boolean always, PrintStream out, String msgId, Object... args) {
    // A null insert becomes the text "null".
    String[] inserts = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
    String pattern = MESSAGES.get(msgId);
    // With an unknown id the inserts are joined by spaces, so a caller may pass the message text
    // itself.
    String text = pattern != null ? MessageFormat.format(pattern, (Object[]) inserts) : String.join(" ", inserts);
    if (out != null)
      out.println(msgId + " " + text);
    Utils.log(always, msgId, new Object[] {text});
    return msgId + " " + text;
  }

  /**
   * @return the output of the job, with the return codes of its steps, from the job store
   * @throws IllegalArgumentException when the store holds no output of the job
   */
  public static JobOutput getJobOutputByJobId(int jobId) {
    Map<String, Integer> steps = JobPersistenceDB.getInstance().getStepNamesWithRC(jobId);
    // Only null means no output. An empty map gives an output with no steps.
    if (steps == null)
      throw new IllegalArgumentException("No output of job " + jobId);
    return new JobOutput(steps);
  }
}
