/*
 * Tests ResourceOptions through a minimal subclass, CompilerOptions, which reads its options file
 * from a directory held in a static field that each test sets before constructing it. The first
 * test copies /ecd/compiler.properties from the test resources into a temporary directory and
 * checks category order, options, types and descriptions. The second checks what a directory
 * without that file gives. The third checks getEclipseEnv with a project, workspace and folders
 * faked by dynamic proxies, which answer only the calls listed for them.
 */
package com.welbenex.ecd.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.QualifiedName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceOptionsTest
{
    /**
     * The file read is compiler.properties in location, as the copy in the first test shows.
     * location is static and must be set before an instance is built.
     */
    static class CompilerOptions extends ResourceOptions
    {
        static Path location;

        protected String getOptionsLocation() { return location.toString(); }
        protected String getOptionsFilename() { return "compiler"; }
        public String getResourceOptionType() { return "compiler"; }
    }

    @Test
    void optionsFileGivesCategoriesAndOptionsInOrder(@TempDir Path dir) throws Exception
    {
        // Files.copy fails if the target exists, which the fresh temporary directory rules out.
        Files.copy(ResourceOptionsTest.class.getResourceAsStream("/ecd/compiler.properties"),
                dir.resolve("compiler.properties"));
        CompilerOptions.location = dir;
        CompilerOptions options = new CompilerOptions();

        // "run" orders before "compile"; the disabled category and the COMMAND option are left out
        assertArrayEquals(new String[] { "run", "compile" }, options.getCategories());
        assertArrayEquals(new String[] { "trace" }, options.getOptions("run"));
        assertArrayEquals(new String[] { "listing", "copylib", "dialect" }, options.getOptions("compile"));
        assertEquals("Compile", options.getCategoryShortDescription("compile"));
        assertTrue(options.isOptionOfType("compile", "dialect", ResourceOptions.TYPE_TEXT));
        assertTrue(options.isOptionOfPrefixType("compile", "dialect", ResourceOptions.TYPE_PREFIX_LIMITED));
        assertEquals("IBM", options.getValueFromValueList("IBM COBOL", 1, 2));
        // The description is built with the platform's file separator, so the expected text uses
        // File.separator too.
        assertEquals("-listing " + java.io.File.separator + "tmp", options.getOptionParameterDescription("compile", "listing"));
        assertFalse(options.isCategoryEnabled("old"));
    }

    @Test
    void optionsDirectoryWithoutTheFileGivesNoCategories(@TempDir Path dir)
    {
        CompilerOptions.location = dir;
        // With no options file, getCategories returns null rather than an empty array.
        assertNull(new CompilerOptions().getCategories());
    }

    @Test
    void environmentNamesTheProjectFoldersSetOnTheProjectOrByDefault()
    {
        IWorkspaceRoot root = proxy(IWorkspaceRoot.class, Map.of("getLocationURI", URI.create("file:/ws")));
        IWorkspace workspace = proxy(IWorkspace.class, Map.of("getRoot", root));
        URI location = URI.create("file:/ws/acct");
        // The project reports that it exists, its location, the workspace and no referenced
        // projects. getFolder returns a folder under the project location, and any other call
        // throws, so the test fails if getEclipseEnv needs more.
        IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(),
                new Class<?>[] { IProject.class }, (p, m, args) -> switch (m.getName()) {
                    case "exists" -> true;
                    case "getLocationURI" -> location;
                    case "getWorkspace" -> workspace;
                    case "getReferencedProjects" -> new IProject[0];
                    // Map.get returns null for every key but listingFolder, so every other folder
                    // property reads as unset and its default applies.
                    case "getPersistentProperty" -> Map.of(new QualifiedName(CobolCore.PLUGIN_ID, "listingFolder"), "out/lst")
                            .get(args[0]);
                    case "getFolder" -> proxy(IFolder.class, Map.of("getLocationURI", URI.create(location + "/" + args[0])));
                    default -> throw new UnsupportedOperationException(m.getName());
                });

        List<String> env = Arrays.asList(ResourceOptions.getEclipseEnv(project));
        // LISTDIR comes from the project property "out/lst", while COPYLIB, COPYLIBS and CBLSRC
        // fall back to default folders under /ws/acct. containsAll allows the environment to hold
        // further entries.
        assertTrue(env.containsAll(List.of("LISTDIR=/ws/acct/out/lst", "COPYLIB=/ws/acct/copylibs", "WRKDIR=/ws/acct",
                "PROJ=/ws/acct", "WORKSPACE_LOC=/ws", "CBLSRC=/ws/acct/CobolResources", "COPYLIBS=/ws/acct/copylibs")), env.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers)
    {
        // Each method returns the value mapped to its name, or null for any name not in the map.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> answers.get(m.getName()));
    }
}
