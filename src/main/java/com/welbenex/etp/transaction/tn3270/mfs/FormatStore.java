package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Descriptions of MFS Formats from source MFS
 *
 */
public class FormatStore {

    /**
     * Each array has one slot per entry in folders, at the same index. A filled lower slot takes
     * precedence in lookups.
     */
    private Map<String, Format[]> maps; ///< refers to a list with a format array for one list object out of the format store
    private List<String> folders; ///< roots of the MFS folders
    private Logger logger; ///< logger instance
    private MfsFolderwatcher folderWatcher = new MfsFolderwatcher(); ///< folder watcher instance

    /**
     * default constructor
     *
     * @param folders the MFS folders
     * @param maps the formats by output message name
     */
    public FormatStore(List<String> folders, Map<String, Format[]> maps) {
        this.folders = folders;
        this.maps = maps;
    }

    /**
     * starts watching the MFS folders for changes.
     */
    public void startMfsFolderMonitoring() {
        folderWatcher.start(folders);
    }

    /**
     * stops watching the MFS folders.
     */
    public void stopMfsFolderMonitoring() {
        folderWatcher.stop();
    }

    private static class PathKey {

        public Path path;
        public WatchKey key;

        public PathKey(Path path) {
            this.path = path;
        }

        public void register(WatchService watcher) throws IOException {
            key = path.register(watcher, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        }
    }

    private class MfsFolderwatcher implements Runnable {

        private WatchService watcher;
        private List<PathKey> pathKeys = new ArrayList<PathKey>();
        private boolean doRun;
        private Thread thread;

        public synchronized void start(List<String> folders) {
            // A second start while the thread runs, or a start with no folders, does nothing.
            if (thread == null && !folders.isEmpty()) {
                doRun = true;
                for (String folderName : folders) {
                    pathKeys.add(new PathKey(FileSystems.getDefault()
                            .getPath(folderName)));
                }
                thread = new Thread(this, "mfs-folders");
                thread.start();
            }
        }

        public synchronized void stop() {
            try {
                doRun = false;
                if (watcher != null) {
                    // Closing the service makes a waiting poll throw ClosedWatchServiceException,
                    // which ends run. join then waits for the thread to finish.
                    watcher.close();
                }
                if (thread != null) {
                    thread.join();
                }
            } catch (Exception e) {
                getLogger().log(Level.INFO, "MfsFolderwatcher.stop", e);
            }
        }

        @Override
        public void run() {
            WatchKey key;
            List<WatchEvent<?>> events;
            try {
                while (doRun) {
                    synchronized (this) {
                        if (!doRun) {
                            return;
                        }
                        if (watcher != null) {
                            watcher.close();
                        }
                        // A fresh watch service is created and every folder is registered again on
                        // each pass. This lets the next poll see new events even though the
                        // processed key is never reset.
                        watcher = FileSystems.getDefault().newWatchService();
                        for (PathKey pk : pathKeys) {
                            pk.register(watcher);
                        }
                    }
                    // wait for changes in the watched folders
                    key = watcher.poll(30, TimeUnit.DAYS);
                    // A poll timeout only restarts the loop.
                    if (key == null) {
                        continue;
                    }

                    // i is the index of the folder that reported the key. It selects the slot in
                    // each format array.
                    int i = 0;
                    PathKey pathKey = null;
                    for (i = 0; i < pathKeys.size(); i++) {
                        pathKey = pathKeys.get(i);
                        if (pathKey.key == key) {
                            break;
                        }
                    }

                    events = key.pollEvents();
                    for (WatchEvent<?> we : events) {
                        Path p = (Path) we.context();
                        if (we.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                            getLogger().log(
                                    Level.FINE,
                                    p.toFile().getAbsolutePath().toString()
                                    + " removed");
                            fileRemoved(p.toString(), i);
                        } else {
                            try {
                                File file = pathKey.path.resolve(p).toFile();
                                getLogger().log(Level.FINE,
                                        file.getAbsolutePath() + " changed");
                                fileChanged(file, i);
                            } catch (Exception e) {
                                getLogger().log(
                                        Level.WARNING,
                                        pathKey.path.resolve(p).toString(), e);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                getLogger().log(Level.WARNING,
                        "MfsFolderwatcher interrupted", e);
            } catch (IOException e) {
                getLogger().log(Level.WARNING,
                        "MfsFolderwatcher i/o error", e);
            } catch (ClosedWatchServiceException e) {
                getLogger()
                        .log(Level.FINE, "MfsFolderwatcher close", e);
            } finally {
                // Clearing thread lets a later start launch a new watcher.
                thread = null;
            }
        }
    }

    /**
     * lookup a format with the output message name
     *
     * @param name the name of one of the output messages of the format
     * @return the format object
     */
    public Format getFormatByOutputMsg(String name) throws FormatNotFoundException {
        Format[] formats = maps.get(name);
        if (formats == null) {
            throw new FormatNotFoundException(name);
        }
        // The first non-null slot wins, so a format from an earlier folder hides one with the same
        // output message in a later folder.
        for ( int i = 0; i < formats.length; i++ ) {
            if ( formats[i] != null ) {
                // return a clone so the stored format stays unchanged
                return formats[i].getClone();
            }
        }
        // An entry whose slots were all cleared by deletions counts as not found.
        throw new FormatNotFoundException(name);
    }

    /**
     * browse through the onload loaded maps and get the referenced map
     * by its name.
     * @param name is in the declaration of the MSGMAP or IMSMAP name
     * @return the token of the format if found
     */
    public Format getFormatByName(String name) throws FormatNotFoundException {
        // only the first loaded format of each entry is compared
        for ( Format[] formats : maps.values() ) {
            for ( int i = 0; i < formats.length; i++ ) {
                if ( formats[i] != null ) {
                    if ( formats[i].getName().equals(name) ) {
                        // Unlike getFormatByOutputMsg, this returns the stored instance itself.
                        // Changes to it affect every later lookup and clone.
                        return formats[i];
                    }
                    break;
                }
            }
        }
        throw new FormatNotFoundException(name);
    }

    private void fileRemoved(String fileName, int index) {
        for ( Format[] formats : maps.values() ) {
            if ( formats.length > index ) {
                Format format = formats[index];
                // Only the slot of the folder that reported the deletion is cleared, and only in
                // the first entry whose format came from that file name.
                if ( format != null && fileName.equals(format.getFileName()) ) {
                    formats[index] = null;
                    break;
                }
            }
        }
    }

    private void fileChanged(File file, int index) throws IOException {
        Format format = MFSUtil.readMFSDescription(file);
        if (format == null) {
            getLogger().log(Level.WARNING, "unable to parse " + file.toString());
            return;
        }
        if (format.getOutputMsg() == null) {
            getLogger().log(Level.WARNING,
                    format.getName() + " in folder " + folders.get(index) + " don't have a MSG of type OUTPUT it will be discarded");
            return;
        }
        // The old format from this file is removed first. If the file's output message label
        // changed, the file then no longer stays under its old label.
        fileRemoved(format.getFileName(), index);
        Format[] formats = maps.get(format.getOutputMsg().getLabel());
        if (formats == null) {
            // A new label gets one slot per folder, so the index of any watched folder fits.
            formats = new Format[folders.size()];
            maps.put(format.getOutputMsg().getLabel(), formats);
        }
        // The parsed format replaces whatever this folder held for the label.
        formats[index] = format;
    }

    /**
     * return the start format which shows a page of a command maybe to log into
     * the terminal session
     *
     * @return the format with the output message SPGTMOUT
     */
    public Format getStartFormat() throws FormatNotFoundException {
        return getFormatByOutputMsg("SPGTMOUT");
    }

    /**
     * used to sign on and to detect the end of an OLTP
     *
     * @return the format with the SIGNON OLTP
     */
    public Format getLoginFormat() throws FormatNotFoundException {
        return getFormatByOutputMsg("STMLINOUT");
    }
    
    public List<String> getFormatNames() {
    	return new ArrayList<String>(maps.keySet());
    }

    private Logger getLogger() {
        if (logger == null) {
            // The logger is created on first use and named after the package.
            logger = Logger.getLogger(getClass().getPackage().getName());
        }
        return logger;
    }
    
    protected void addFormatToCurrentStore(String name, Format format) {
    	// Both names map to single-slot arrays holding the same format object, so a lookup by
    	// either name finds it.
    	maps.put(name + "I", new Format[] { format });
    	maps.put(name + "O", new Format[] { format });
    }
}
