/*
 * Loads the server class named by the first argument through a DataGridLoader, makes that loader
 * the thread's context class loader, then calls init.
 */
package com.bt.platform.orientdb.server.startup;

public class DataGridStartup {
    private static DataGridLoader loader;

    public static void main(String[] args) {
        try {
            loader = new DataGridLoader();
            Thread.currentThread().setContextClassLoader(loader);
            DataGridServer server = loader.createServer(args[0]);
            server.init();
        } catch (Exception e) {
            throw new RuntimeException("Unable to start DataGrid server", e);
        }
    }

}
