package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

/**
 * Core of the ECD plug-in: the folders of a COBOL project (kept as persistent properties of the project,
 * each with a default name), the COBOL project nature, the plug-in's settings, log and debug trace.
 */
public class CobolCore {
	public static final String PLUGIN_ID = "com.welbenex.ecd.core";
	public static final String NATURE_ID = PLUGIN_ID + ".cobolnature";

	// Persistent project properties naming the project's folders (project relative, "" is the project itself).
	private static final String LISTING_FOLDER = "listingFolder";
	private static final String COPYLIB_FOLDER = "copylibFolder";
	private static final String RESOURCES_FOLDER = "resourcesFolder";
	private static final String WORKING_DIR_FOLDER = "workingDirFolder";
	private static final String COBOL_SOURCE_FOLDER = "cobolSourceFolder";
	private static final String JAVA_SOURCE_FOLDER = "javaSourceFolder";
	private static final String BUILD_INTERMEDIATE_FOLDER = "buildIntermediateFolder";

	// Workspace preference: quote path names since they may hold spaces.
	private static final String SPACES_ALLOWED_IN_PATH = "spacesAllowedInPath";

	// Trace option <plugin id>/debug of the .options file (-debug).
	public static boolean debugMode = "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/debug"));

	public static void debug(String message) {
		System.out.println("[" + PLUGIN_ID + "] " + message);
	}

	public static void log(Throwable e) {
		// A CoreException already carries its own status and is logged as it is. Any other
		// throwable is wrapped as an ERROR, and String.valueOf turns a null message into "null".
		IStatus status = e instanceof CoreException ? ((CoreException)e).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
		Platform.getLog(CobolCore.class).log(status);
	}

	public static boolean isCobolProject(IProject project) {
		try {
			// A CoreException from hasNature counts as not a COBOL project.
			return project != null && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	public static boolean spacesAllowedInPath() {
		// With no preference set this is true, so %QUOTE% becomes a double quote.
		return Platform.getPreferencesService().getBoolean(PLUGIN_ID, SPACES_ALLOWED_IN_PATH, true, null);
	}

	// The folder (a handle: it may not exist yet) of a project relative path; "" is the project.
	public static IResource getFolderResource(IProject project, String folder) {
		if ( project == null || folder == null )
			return null;
		// The empty name is how a folder setting names the project itself, which is the working
		// directory default.
		if ( folder.isEmpty() )
			return project;
		return project.getFolder(folder);
	}

	public static String getListingFolder(IProject project) {
		return getFolder(project, LISTING_FOLDER, "listings");
	}

	public static String getCopylibFolder(IProject project) {
		return getFolder(project, COPYLIB_FOLDER, "copylibs");
	}

	public static String getResourcesFolder(IProject project) {
		return getFolder(project, RESOURCES_FOLDER, "resources");
	}

	// Programs run in the project directory (as the launches do) unless set otherwise.
	public static String getWorkingDirFolder(IProject project) {
		return getFolder(project, WORKING_DIR_FOLDER, "");
	}

	public static String getCobolSourceFolder(IProject project) {
		return getFolder(project, COBOL_SOURCE_FOLDER, "CobolResources");
	}

	public static String getJavaSourceFolder(IProject project) {
		return getFolder(project, JAVA_SOURCE_FOLDER, "JavaResources");
	}

	public static String getBuildIntermediateFolder(IProject project) {
		return getFolder(project, BUILD_INTERMEDIATE_FOLDER, "intermediate");
	}

	private static String getFolder(IProject project, String key, String defaultFolder) {
		String folder = null;
		try {
			folder = project.getPersistentProperty(new QualifiedName(PLUGIN_ID, key));
		} catch (CoreException e) {
			log(e);
		}
		// A stored "" is kept and means the project. Only an unset property or a failed read gives
		// the default name.
		return folder == null ? defaultFolder : folder;
	}
}
