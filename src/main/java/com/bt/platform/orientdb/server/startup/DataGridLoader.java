/*
 * A class loader whose URLs come from the DG_CLASSPATH system property, the DG_CLASSPATH
 * environment variable and the entries directly inside the DG_ROOT directory, all added in the
 * constructor. createServer loads a DataGridServer implementation through it, so the application
 * classes come from those paths. Its parent is the system class loader, and by standard delegation
 * classes visible there are found before these URLs.
 */
package com.bt.platform.orientdb.server.startup;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class DataGridLoader extends URLClassLoader {
    private static final String APP_CLASSPATH_NAME = "DG_CLASSPATH";
    private static final String APP_ROOT = "DG_ROOT";

    public DataGridLoader() {
        super(new URL[] {});
        addClasspathEntries();
    }

    /**
     * A path that fails to convert is reported and skipped, so one bad entry does not stop
     * loading. The file does not need to exist.
     */
    public void addPath(String path) {
        try {
            final File file = new File(path);
            final URL url = file.toURI().toURL();
            addURL(url);
        } catch (final Exception e) {
            System.err.println("Invalid path,ignoring:" + path);
            e.printStackTrace();
        }
    }

    /**
     * Calls the public no-argument constructor. A class that is missing, cannot be instantiated or
     * does not implement DataGridServer ends in a RuntimeException.
     */
    public DataGridServer createServer(String className) {
        try {
            Class clazz = this.loadClass(className);
            return (DataGridServer) clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create server", e);
        }
    }

    /**
     * When both the property and the environment variable are set, both are added, property first.
     * URLs are searched in the order they were added, so property entries win, then the
     * environment entries, then the DG_ROOT children.
     */
    private void addClasspathEntries() {
        String cpEntries = System.getProperty(APP_CLASSPATH_NAME);
        boolean cpDefined = false;
        if ((null != cpEntries) && (cpEntries.length() > 0)) {
            System.out.println("VM APP_CLASSPATH=" + cpEntries);
            cpDefined = true;
            parseClasspath(cpEntries);
        }
        cpEntries = System.getenv(APP_CLASSPATH_NAME);
        if ((null != cpEntries) && (cpEntries.length() > 0)) {
            System.out.println("Env APP_CLASSPATH=" + cpEntries);
            cpDefined = true;
            parseClasspath(cpEntries);
        }

        if (!cpDefined) {
            System.err.println("No APP_CLASSPATH variable defined");
        }

        final String appRootEntry = System.getenv(APP_ROOT);
        if ((null != appRootEntry) && (appRootEntry.length() > 0)) {
            System.out.println("APP_ROOT=" + appRootEntry);
            parseClasspathRoot(appRootEntry);
        }
    }

    private void parseClasspath(String classpathEntries) {
        if (null == classpathEntries) {
            return;
        }

        // On Unix, "a.jar:b.jar" gives two entries.
        final String[] cpEntries = classpathEntries.split(File.pathSeparator);
        for (int i = 0; i < cpEntries.length; i++) {
            addPath(cpEntries[i]);
        }
    }

    private void parseClasspathRoot(String classpathRoot) {
        final File f = new File(classpathRoot);
        // A DG_ROOT that is not a directory is ignored without a message. Only direct children are
        // added, and subdirectories are added as directories.
        if (f.isDirectory()) {
            final String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                System.out.println("Adding classpath entry:" + children[i]);
                addPath(new File(f, children[i]).getPath());
            }
        }
    }

    @Override
    public void close() throws IOException {
        System.out.println("Unloading Application classes...");
        super.close();
    }

}
