/*
 * Shows a modal SWT dialog that asks whether to continue a full build or build only modified
 * sources, and whether to remember that choice. open() builds the widgets, centers the shell over
 * the parent shell, then runs the event loop until the shell is disposed. The OK handler copies
 * the radio and checkbox states into doFullBuild and rememberMe before closing, so callers read
 * isFullBuild() and rememberMe() after open() returns.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BuildDialog extends Dialog { 

	protected Object result;
	protected Shell shlEcBuildenforcer;
	/**
	 * Both flags start false and are set only by the OK handler, so they stay false if the shell
	 * closes any other way.
	 */
	boolean doFullBuild=false;
	boolean rememberMe=false;	
	protected Shell pShell; 
	
	public BuildDialog(Shell parent, int style) {
		super(parent, style);
		// Kept so createContents can center the dialog over this shell.
		pShell = parent; 
		setText("BuildEnforcer");
	}

	/**
	 * Blocks the caller, sleeping whenever the event queue is empty, until the shell is disposed
	 * (OK closes it), then returns result.
	 */
	public Object open() {
		createContents();
		shlEcBuildenforcer.open();
		shlEcBuildenforcer.layout();
		Display display = getParent().getDisplay();
		while (!shlEcBuildenforcer.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	public boolean isFullBuild() {
		return doFullBuild;
	}
	
	public boolean rememberMe() {
		return rememberMe;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlEcBuildenforcer = new Shell(getParent(), SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shlEcBuildenforcer.setSize(533, 297);
		shlEcBuildenforcer.setText("EC BuildEnforcer");
		shlEcBuildenforcer.setLayout(new GridLayout(1, false));
		
        // Bounds are read after setSize so the fixed 533x297 size is used; for a parent at x=100
        // with width 1000, x = 100 + (1000 - 533) / 2 = 333.
        Rectangle parentBounds = pShell.getBounds();
        Rectangle shellBounds = shlEcBuildenforcer.getBounds();
        int x = parentBounds.x + ( ( parentBounds.width - shellBounds.width ) / 2 );
		int y = parentBounds.y + ( ( parentBounds.height - shellBounds.height ) / 2 );
		shlEcBuildenforcer.setLocation( new Point( x, y ) );          
		
		Label label = new Label(shlEcBuildenforcer, SWT.WRAP);
		GridData gd_label = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_label.heightHint = 39;
		label.setLayoutData(gd_label);
		label.setText("Automatic Full Build detected. Select from the options below to proceed:");
		
		Composite composite_1 = new Composite(shlEcBuildenforcer, SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_composite_1.heightHint = 90;
		composite_1.setLayoutData(gd_composite_1);
		
		Label label_1 = new Label(composite_1, SWT.NONE);
		// Spacer in column one spanning four rows, indenting the radio group by 24 pixels.
		GridData gd_label_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 4);
		gd_label_1.widthHint = 24;
		label_1.setLayoutData(gd_label_1);
		
		final Button fullBldBttn = new Button(composite_1, SWT.RADIO);
		// Full build is preselected, so pressing OK without changes reports a full build; the
		// radios share a composite and so exclude each other.
		fullBldBttn.setSelection(true);
		fullBldBttn.setText("Continue with full build");
		
		// With column one held by the spacer, each widget here takes column two on its own row;
		// this empty label leaves a blank row between the radios.
		new Label(composite_1, SWT.NONE); 
		final Button partialBldBttn = new Button(composite_1, SWT.RADIO);
		partialBldBttn.setText("Build modified/requested sources only ");
		
		Label label_2 = new Label(composite_1, SWT.NONE);
		GridData gd_label_2 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		label_2.setLayoutData(gd_label_2);
		label_2.setText("     This may result in uncompiled sources /out of sync compile units ");
				
		Composite composite = new Composite(shlEcBuildenforcer, SWT.NONE); 
		composite.setLayout(new GridLayout(2, false));
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_composite.heightHint = 74;
		composite.setLayoutData(gd_composite);
		
		final Button remBttn = new Button(composite, SWT.CHECK); 
		remBttn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		
		Label label_4 = new Label(composite, SWT.WRAP);
		GridData gd_label_4 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_label_4.widthHint = 491;
		gd_label_4.heightHint = 53;
		label_4.setLayoutData(gd_label_4);
		label_4.setText("Remember settings for next time. This can be modified later in Workspace preferences. Use the menu option Window/Preferences/Elastic COBOL/Misc.");
		
		Composite composite_2 = new Composite(shlEcBuildenforcer, SWT.NONE);
		composite_2.setLayout(new FillLayout(SWT.HORIZONTAL));
		composite_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		
		Button btnNewButton = new Button(composite_2, SWT.CENTER);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Widget state is read before close() because closing disposes the widgets;
				// choosing the partial radio leaves fullBldBttn unselected, giving false.
				doFullBuild=fullBldBttn.getSelection(); 
				rememberMe=remBttn.getSelection(); 
				shlEcBuildenforcer.close();
			}
		});
		btnNewButton.setText("OK");
		
		// Adds an empty trailing row to the shell's one-column grid.
		new Label(shlEcBuildenforcer, SWT.NONE);

	}
}
