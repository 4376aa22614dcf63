/*
 * Checks the plug-in descriptors in the directory that holds the handler's compiled classes. The
 * test compares the manifest's Bundle-SymbolicName with CobolCore.PLUGIN_ID, then parses
 * plugin.xml and loads every class it names. Finally it checks the wiring of the command, its menu
 * item and the launch configuration type.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welbenex.ecd.core.CobolCore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Eclipse finds the plug-in only through META-INF/MANIFEST.MF and plugin.xml beside its classes. */
class PluginRegistrationTest
{
    @Test
    void pluginXmlRegistersTheHandlerAndTheLaunchType() throws Exception
    {
        // The code source location of a class loaded from a directory is that directory, and the
        // descriptors are read from files inside it.
        Path classes = Path.of(RunAbendAnalyserHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (InputStream in = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"))) {
            String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
            // The symbolic name may carry directives after a semicolon, so only the part before
            // the first ";" is compared.
            assertEquals(CobolCore.PLUGIN_ID, name.split(";")[0].trim());
        }
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(classes.resolve("plugin.xml").toFile());

        // every class named is in the build (or the Eclipse bundles it requires)
        NodeList all = plugin.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            for (String attribute : new String[] { "class", "defaultHandler", "delegate" }) {
                if (e.hasAttribute(attribute)) {
                    // Passing false loads the class without running its static initializers. A
                    // class that cannot be found throws ClassNotFoundException, which is what
                    // fails the test.
                    assertNotNull(Class.forName(e.getAttribute(attribute), false, getClass().getClassLoader()));
                }
            }
        }

        Element command = (Element) plugin.getElementsByTagName("command").item(0);
        assertEquals(RunAbendAnalyserHandler.class.getName(), command.getAttribute("defaultHandler"));
        // The second "command" element is the menu contribution, and it must point at the first
        // command's id through commandId.
        Element menuItem = (Element) plugin.getElementsByTagName("command").item(1);
        assertEquals(command.getAttribute("id"), menuItem.getAttribute("commandId"));

        Element launchType = (Element) plugin.getElementsByTagName("launchConfigurationType").item(0);
        assertEquals(RunAbendAnalyserHandler.LAUNCHER_ID, launchType.getAttribute("id"));
        // The modes text is compared exactly, comma and space included.
        assertEquals("run, debug", launchType.getAttribute("modes"));
    }
}
