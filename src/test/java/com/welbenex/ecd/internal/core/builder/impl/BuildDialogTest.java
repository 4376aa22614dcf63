/*
 * Drives a real BuildDialog on an SWT display and reads back the choices the user made. open
 * blocks until the dialog closes, so before each open the test queues, through asyncExec, a
 * runnable that the dialog's event loop later runs. That runnable finds the dialog's buttons, sets
 * their selections and sends a Selection event to OK, after which open returns and isFullBuild and
 * rememberMe are checked. The test is skipped when DISPLAY is unset.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/** Needs an X display (xvfb-run); skipped without one. */
class BuildDialogTest
{
    @Test
    @Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD) // a dialog left open never returns
    void choiceMadeAndOkGiveTheBuildOptions()
    {
        String x = System.getenv("DISPLAY");
        assumeTrue(x != null && !x.isEmpty(), "no DISPLAY: run under xvfb-run");
        // The Display is created on the test's own thread, which becomes its UI thread, and so the
        // thread that runs the queued runnables.
        Display display = new Display();
        try {
            Shell parent = new Shell(display);
            parent.setBounds(0, 0, 800, 600);

            // OK straight away keeps the defaults: full build, not remembered
            BuildDialog dialog = new BuildDialog(parent, SWT.NONE);
            // Queued before open, this runs only once open's event loop dispatches events, by
            // which time the dialog's shell and buttons exist.
            display.asyncExec(() -> click(buttons(display), "OK"));
            dialog.open();
            assertTrue(dialog.isFullBuild());
            assertFalse(dialog.rememberMe());

            // the second radio and the checkbox, then OK
            dialog = new BuildDialog(parent, SWT.NONE);
            display.asyncExec(() -> {
                List<Button> buttons = buttons(display);
                // Setting a radio button's selection from code does not clear its sibling, so both
                // radios are set explicitly.
                buttons.get(0).setSelection(false);
                buttons.get(1).setSelection(true);
                buttons.get(2).setSelection(true);
                click(buttons, "OK");
            });
            dialog.open();
            assertFalse(dialog.isFullBuild());
            assertTrue(dialog.rememberMe());
        } finally {
            display.dispose();
        }
    }

    // The dialog's buttons in order: full build, partial build, remember, OK.
    private static List<Button> buttons(Display display)
    {
        List<Button> buttons = new ArrayList<>();
        // Only undisposed shells titled "EC BuildEnforcer" are searched, which leaves out the
        // parent shell and a dialog already closed.
        for (Shell shell : display.getShells())
            if ("EC BuildEnforcer".equals(shell.getText()) && !shell.isDisposed())
                collect(shell, buttons);
        return buttons;
    }

    private static void collect(Composite composite, List<Button> buttons)
    {
        // Walks children in order, depth first, which gives the button order the method above
        // relies on.
        for (Control control : composite.getChildren()) {
            if (control instanceof Button)
                buttons.add((Button) control);
            else if (control instanceof Composite)
                collect((Composite) control, buttons);
        }
    }

    private static void click(List<Button> buttons, String text)
    {
        // notifyListeners runs the Selection listeners of every button with this text without
        // changing any selection state itself.
        for (Button button : buttons)
            if (text.equals(button.getText()))
                button.notifyListeners(SWT.Selection, new Event());
    }
}
