/*
 * Drives the s3270 terminal emulator as a child process through its script commands: each command
 * is written as one line to its standard input, and its reply is read from standard output up to
 * the closing "ok" status line. enter, logon and await are all built on cmd, so every call shares
 * the one input and output pair and must finish reading its own reply before the next command is
 * written. close sends Quit() and waits for the process to end.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** s3270 driven by its script commands */
class S3270 implements AutoCloseable
{
    private final Process process;

    private final Writer in;

    private final BufferedReader out;

    S3270() throws IOException
    {
        // Standard error is merged into standard output so that any error text arrives among the
        // lines cmd reads, instead of filling a separate pipe that nothing drains.
        process = new ProcessBuilder("s3270", "-model", "3278-2").redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    static boolean isInstalled()
    {
        // True as soon as any PATH directory holds an executable file named s3270; the test class
        // uses this to skip its tests.
        return Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
            .anyMatch(dir -> new File(dir, "s3270").canExecute());
    }

    /** @return the data lines the command printed */
    String cmd(String command) throws IOException
    {
        in.write(command + "\n");
        in.flush();
        StringBuilder data = new StringBuilder();
        String line;
        // The loop stops at the "ok" status line or at the end of the stream; an "error" status
        // throws with the data lines gathered so far, and lines without the "data: " prefix are
        // skipped.
        while ((line = out.readLine()) != null && !line.equals("ok"))
        {
            if (line.equals("error"))
            {
                throw new IOException(command + " failed: " + data);
            }
            if (line.startsWith("data: "))
            {
                // substring(6) drops the six characters of "data: ", and each data line keeps its
                // own newline in the result.
                data.append(line.substring(6)).append('\n');
            }
        }
        return data.toString();
    }

    /** @return the screen after Enter */
    String enter() throws IOException
    {
        cmd("Enter()");
        // Waits up to 5 seconds for host output, so the Ascii() that follows reads the answer's
        // screen rather than the one shown before Enter.
        cmd("Wait(5,Output)");
        return cmd("Ascii()");
    }

    /** connects to the LU at host:port and logs the user in */
    void logon(String luAtHost, String user) throws IOException
    {
        cmd("Connect(" + luAtHost + ")");
        cmd("Wait(15,InputField)");
        cmd("String(\"" + user + "\")");
        enter();
    }

    /** @return the screen once it shows the text, or after 5 seconds */
    String await(String text) throws Exception
    {
        String screen = cmd("Ascii()");
        // At most 100 polls 50 ms apart, about 5 seconds; the last screen is returned even without
        // the text, so callers assert on its contents.
        for (int i = 0; i < 100 && !screen.contains(text); i++)
        {
            Thread.sleep(50);
            screen = cmd("Ascii()");
        }
        return screen;
    }

    @Override
    public void close() throws Exception
    {
        cmd("Quit()");
        process.waitFor();
    }
}
