package com.welbenex.ecc;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 Creates the RAC security interface named by the <code>rac.class</code> and <code>rac.classpath</code> settings.
 */
public class RACFactory {
    /**
     @param className Class implementing {@link IRAC}; <code>null</code> or empty for {@link RAC}
     @param classPath Where to load that class from (entries separated by the path separator or a comma);
     <code>null</code> or empty for the class path of this class
     @return The security interface, or <code>null</code> if the class could not be created
     */
    public static IRAC getRAC(String className, String classPath) {
        if (className == null || className.trim().isEmpty()) return new RAC();
        try {
            ClassLoader loader = RACFactory.class.getClassLoader();
            if (classPath != null && !classPath.trim().isEmpty()) {
                List<URL> urls = new ArrayList<>();
                // Entries are split on the platform path separator or a comma, and blank ones are
                // skipped. For example, "a.jar:b.jar,,c.jar" on Unix gives three URLs.
                for (String entry : classPath.split("[" + File.pathSeparator + ",]")) {
                    if (!entry.trim().isEmpty()) urls.add(new File(entry.trim()).toURI().toURL());
                }
                // The parent is this class's loader, so IRAC resolves to the same interface and
                // the cast below holds for the loaded class.
                loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
            }
            Class<?> cls = Class.forName(className.trim(), true, loader);
            return (IRAC) cls.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            Logger.getLogger("RAC").log(Level.SEVERE, "Cannot create the security interface " + className, e);
            return null;
        }
    }
}
