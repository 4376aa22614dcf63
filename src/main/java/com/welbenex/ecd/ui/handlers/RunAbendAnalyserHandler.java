/*
 * Lets the user pick a dump file for the project selected in the workbench, reads the file as a
 * sequence of serialized records until a stack trace record, and starts a debug launch whose main
 * type and session list come from that trace. execute drives the flow and calls loadDumpfile,
 * which fills the instance fields sessionList and stacktrace; execute then reads those fields to
 * build the launch configuration, so the load must finish before they are used.
 */
package com.welbenex.ecd.ui.handlers;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.PlatformUI;

public class RunAbendAnalyserHandler extends AbstractHandler {

	public static final String LAUNCHER_ID = "com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher"; 
	
	/**
	 * Distinct program names taken from the stack trace, in first-seen order; cleared at the start
	 * of each load.
	 */
	ArrayList<String> sessionList = new ArrayList<String>();
	String stacktrace = "";
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		ISelectionService selectionService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();
		ISelection selection = selectionService.getSelection();

		if (selection instanceof IStructuredSelection) {
			Object firstElement = ((IStructuredSelection) selection).getFirstElement();
			// Any other selection leaves the handler without a dialog or launch.
			if (firstElement instanceof IProject) {

				FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						SWT.OPEN);
				fd.setText("Select abend dump file:");
				String fn = fd.open();
				if (fn == null || fn.isEmpty()) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"COBOL Abend Analyser", "Core Dump file is empty!");
					return null;
				}
				if (loadDumpfile(fn)) {
					if( sessionList.size() == 0 ) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"COBOL Abend Analyser", "Core Dump file is corrupt!");
						return null;					
					}
					
					// The last collected name becomes the main type and the rest are passed in
					// reverse order, e.g. [A, B, C] gives main type C and "-Dsessionlist=B,A,"
					// with a trailing comma.
					String mtype = sessionList.get(sessionList.size()-1);
					String sargs = "";	
					if( sessionList.size() > 1 ) {
						sargs = "-Dsessionlist=";
						for( int i = sessionList.size() - 2; i >= 0; i-- ) {
							sargs += sessionList.get(i)+",";
						}
					}
						
					ILaunchConfigurationType lct = DebugPlugin.getDefault().getLaunchManager()
							.getLaunchConfigurationType(LAUNCHER_ID);
					ILaunchConfigurationWorkingCopy lcwc = null;
					try {
						lcwc = lct.newInstance(null, "HC Abend Analyser");
						lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ((IProject) firstElement).getName());
						lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mtype);
						lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, false);						
						lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, "${workspace_loc:"+((IProject) firstElement).getName()+"}");						
						// The dump path is wrapped in quotes so a path containing spaces stays one
						// VM argument.
						lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Dsnapshot=\""+fn+"\" "+sargs);
						lcwc.setAttribute("ATTR_SNAP_TRACE",this.stacktrace);
						lcwc.launch("debug",null);

					} catch (CoreException e) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"COBOL Abend Analyser", e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads records with a small state machine: state 0 reads a record name, state 1 reads an int
	 * length and allocates the buffer, state 2 fills it and returns to state 0. "PGM:" records
	 * carry no payload and stay in state 0, while an "STK:" record ends the loop. Returns true
	 * once the trace is parsed.
	 */
	boolean loadDumpfile(String fileName) {
		try (FileInputStream fin = new FileInputStream(fileName);
				ObjectInputStream ois = new ObjectInputStream(fin);) {

			sessionList.clear();
			int state = 0;				
			int size = 0;
			byte[] buffer = null;

			try {
				while (true) {
					// read record name
					if (state == 0) {
						String recordName = ois.readUTF();
						if( recordName.startsWith("STK:") ) {
							String wrkstk = ois.readUTF();
							// Drops the first and last character of the trace string, e.g.
							// "[X_Prc_1, Y:5]" becomes "X_Prc_1, Y:5" and yields sessions X and Y.
							this.stacktrace = wrkstk.substring(1,wrkstk.length()-1);
							
							String[] wrk = this.stacktrace.split(", ");
							for (String session : wrk) {
								String em = "";
								// An entry containing neither "_Prc_" nor ":" makes substring
								// throw, which the outer catch turns into an error dialog and
								// false.
								if (session.indexOf("_Prc_")!= -1) {
									em = session.substring(0, session.indexOf("_Prc_"));
								} else {
									em = session.substring(0, session.indexOf(":"));
								}
								if (!sessionList.contains(em)) {
									sessionList.add(em);
								}
							}
							break;
						} else if( recordName.startsWith("PGM:") ) {
							continue;
						}
						
						size = 0;
						state = 1;

						// read buffer size
					} else if (state == 1) {
						size = ois.readInt(); // Length of the byte array
						buffer = new byte[size];
						state = 2;

						// read buffer bytes
					} else if (state == 2) {
						ois.readFully(buffer); // Read the byte array
						state = 0;
					}
				}
			} catch (EOFException e) {
				// End of stream is reached only when no "STK:" record was read, so the list is
				// still empty here and the load is reported as failed.
				if( sessionList.isEmpty() ) {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "HC Abend Analyser", e.getMessage());
					ois.close();
					fin.close();					
					return false;
				}
			}
			ois.close();
			fin.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(Display.getDefault().getActiveShell(), "HC Abend Analyser", e.getMessage());
			return false;
		}
	}

}
