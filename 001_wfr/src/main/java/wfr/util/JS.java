/*
 * Maps script file paths to signature suffixes so that a file's URL changes when its content does.
 * The first load() call fills the map from a properties file, or else scans the configured
 * directory and hashes each matching file. getPath then appends the stored suffix to a URI,
 * computing a missing one from disk. Loading, hashing and saving all lock the same semaphore, and
 * load() must run before getPath to avoid hashing files one at a time.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import unnamed.a;

/**
 * Keeps hash signatures for script files so that each file gets a URL
 * that changes whenever its content changes.
 */
public class JS {

    /**
     * A flag used to determine if the signature files have been previously
     * loaded
     */
    private static boolean loaded = false;

    /**
     * Lock shared by load, loadFromFile, createFileHash and saveToFile, so the map is never
     * rebuilt and written out at the same time.
     */
    private static Object semaphore = new Object();

    private static Logger logger;

    /**
     * Keys compare case-insensitively, so "JS/App.js" and "js/app.js" share one entry;
     * createFileHash stores up to three key forms per file, all with the same value.
     */
    private static Map<String, String> paths = Collections.synchronizedMap(new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));

    static {
        logger = Logger.getLogger(JS.class);
    }

    /**
     * Reloads the hash signature of a file based on the file system
     * @param url
     */
    public static void reloadHash(String url) {
        // The file is located under WFRConfig.dir(), and its entries are recomputed whether or not
        // they already exist.
        File f = new File(Functions.fixPath(WFRConfig.dir() + File.separatorChar + url));
        createFileHash(f);
    }

    /**
     * Loads the hash signatures for the script files
     */
    public static void load() {
        // This check without the lock lets every call after the first return at once; the check is
        // repeated inside the lock so only one waiting thread does the work.
        if (loaded)
            return;
        synchronized (semaphore) {
            if (loaded)
                return;
            // The directory is scanned only when the cache file is missing or fails to read.
            if (!loadFromFile(new File(WFRConfig.dir() + a.a(""))))
            {
                logger.debug(a.a(""));
                List<File> files = new ArrayList<File>();
                getJSFiles(new File(WFRConfig.dir()), files);
                for (File file: files)
                    createFileHash(file);

                // The rebuilt map is written only when this path already exists; a missing file is
                // not created here.
                if (new File(WFRConfig.dir() + a.a("")).exists())
                    saveToFile(new File(WFRConfig.dir() + a.a("")));
            }
            // Set even when some files failed to hash, so later calls never rescan.
            loaded = true;
        }
    }

    /**
     * Loads properties file with sigs
     * @param file
     */
    private static boolean loadFromFile(File file) {
        // The semaphore is reentrant, so this nested lock does not block when load() already holds
        // it.
        synchronized (semaphore) {
            try {
                if (!file.exists())
                    return false;
                logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));
                Properties props = new Properties();
                FileInputStream fis = new FileInputStream(file);
                try {
                    props.load(fis);
                    for (Object key: props.keySet())
                        paths.put(key.toString().replace(a.a(""), WFRConfig.dir()).replace(a.a(""), a.a("")), props.get(key).toString());
                } finally {
                    fis.close();
                }
                return true;
            } catch (Exception e) {
                logger.error(e);
                return false;
            }
        }
    }

    /**
     * Creates a signature hash for a specific file
     * @param file
     */
    private static String createFileHash(File file) {
        String uuid = null;
        synchronized (semaphore) {
            // Starting from a random GUID keeps a value if the signature call throws; such a file
            // then gets a new suffix on every rehash.
            uuid = RandomGUID.newGUID();
            try {
                uuid = Functions.getSignatureFromFile(file);
            } catch (Exception e)
            {
                logger.error("", "", e);
            }
            if (uuid.length() == 0)
                uuid = RandomGUID.newGUID();
            uuid = a.a("") + uuid;
            // Three keys are stored for one file: the absolute path, the path relative to
            // WFRConfig.dir(), and that relative path combined with the servlet context name. For
            // example, with dir "/app" and file "/app/js/x.js", the first two keys are
            // "/app/js/x.js" and "js/x.js".
            paths.put(file.getAbsolutePath().replace('\\', '/'), uuid);
            paths.put(file.getAbsolutePath()
                      .replace(WFRConfig.dir() + File.separatorChar, "")
                      .replace('\\', '/'),
                      uuid);
            paths.put(a.a("")
                    + WFRConfig.getServletContextName()
                    + a.a("")
                    + file.getAbsolutePath()
                          .replace(WFRConfig.dir() + File.separatorChar, "")
                          .replace('\\', '/'),
                      uuid);
        }
        return uuid;
    }

    /**
     * Saves sig to properties file
     * @param file
     */
    public static boolean saveToFile(File file) {
        synchronized (semaphore) {
            try {
                logger.debug(a.a("")
                             + file.getAbsolutePath() + a.a(""));
                // The old file is deleted before writing, so the result holds only the current
                // map.
                if (file.exists())
                    file.delete();

                Properties props = new Properties();

                for (Object key: paths.keySet())
                    props.put(key.toString().replace(WFRConfig.dir().replace(a.a(""), a.a("")), a.a("")), paths.get(key));
                // Missing parent folders are created; an error here is caught below and returns
                // false.
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    props.store(fos, "");
                } finally {
                    fos.close();
                }
                return true;
            } catch (Exception e) {
                logger.error(e);
                return false;
            }
        }
    }

    /**
     * Returns the given path with its cached signature appended
     * @param uri
     */
    public static String getPath(String uri) {
        // URIs containing this string are returned unchanged, with no lookup.
        if (!uri.contains(a.a(""))) {
            // Backslashes become slashes to match stored keys, e.g. "js\x.js" becomes "js/x.js".
            uri = uri.replace('\\', '/');
            if (paths.containsKey(uri))
            {
                String val = paths.get(uri);
                return uri + (val !=null ? val : "");
            }
            // On a miss the file is hashed under WFRConfig.dir(), which registers its
            // relative-path key; if the key is still absent, the URI is returned with no suffix.
            reloadHash(uri);
            String val = paths.get(uri);
            return uri + (val !=null ? val : "");
        }
        return uri;
    }

    /**
     * Recursively collects the files below a folder whose names end with
     * the script suffix
     * @param folder
     * @param collection
     */
    private static void getJSFiles(File folder, List<File> collection) {
        // listFiles gives null for a non-directory or an I/O error, which ends that branch of the
        // recursion.
        File[] files = folder.listFiles();
        if (files == null || collection == null)
            return;
        for (File file: files)
            if (file.isDirectory())
                getJSFiles(file, collection);
            else if (file.getName().endsWith(a.a("")))
                collection.add(file);
    }
}
