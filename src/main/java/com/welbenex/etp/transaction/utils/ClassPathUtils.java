/*
 * Collects the upper-case names of BMS map sets from every class path entry. Folders are walked
 * recursively and jar entries are scanned, and both feed names through one suffix check into a
 * shared sorted set. The TreeSet keeps names ordered and drops duplicates, so a map set found in
 * several entries is listed once.
 */
package com.welbenex.etp.transaction.utils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds resources on the class path.
 */
public final class ClassPathUtils
{
    private static final String BMS_SUFFIX = ".bms";

    private ClassPathUtils()
    {
    }

    /**
     * @return the names (without extension, upper case) of the BMS map sets on the class path: every
     *         {@code <MAPSET>.bms} in its folders and jars
     */
    public static SortedSet<String> getBMSMapList()
    {
        SortedSet<String> maps = new TreeSet<>();
        // Entries that are neither a directory nor a file ending in ".jar", such as paths that do
        // not exist, add nothing.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
        {
            File file = new File(entry);
            if (file.isDirectory())
            {
                addBMSMaps(file, maps);
            }
            else if (file.isFile() && entry.endsWith(".jar"))
            {
                try (JarFile jar = new JarFile(file))
                {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
                    {
                        addBMSMap(entries.nextElement().getName(), maps);
                    }
                }
                catch (IOException e)
                {
                    // not a readable jar: no maps in it
                }
            }
        }
        return maps;
    }

    private static void addBMSMaps(File folder, SortedSet<String> maps)
    {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder cannot be read, so that folder adds no names.
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                addBMSMaps(file, maps);
            }
            else
            {
                addBMSMap(file.getName(), maps);
            }
        }
    }

    private static void addBMSMap(String path, SortedSet<String> maps)
    {
        if (path.toLowerCase().endsWith(BMS_SUFFIX))
        {
            // Jar entry names separate folders with '/', so only the last segment is kept, as
            // "maps/acct01.Bms" gives "acct01.Bms" and then "ACCT01". A bare file name has no '/',
            // so lastIndexOf gives -1 and the whole name is kept.
            String name = path.substring(path.lastIndexOf('/') + 1);
            maps.add(name.substring(0, name.length() - BMS_SUFFIX.length()).toUpperCase());
        }
    }
}
