/*
 * Checks that ProcessTask runs its commands through a shell and hands back their output lines, and
 * that null commands give an empty list.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessTaskTest
{
    @Test
    void runsTheCommandsInAShellAndHandsBackTheirOutput()
    {
        // $((6 * 7)) prints 42 only when a shell expands it, so finding "42" shows the commands
        // are not started as bare programs.
        List<String> output = new ProcessTask(List.of("echo hello", "echo $((6 * 7))")).call();
        assertTrue(output.contains("hello"), output.toString());
        assertTrue(output.contains("42"), output.toString());
        assertEquals("--EOF--", output.get(output.size() - 1));
    }

    @Test
    void noCommandsGiveNoOutput()
    {
        assertTrue(new ProcessTask(null).call().isEmpty());
    }
}
