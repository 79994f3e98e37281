package com.bt.platform.orientdb.server.startup;

public class DataGridStartup {
    private static DataGridLoader loader;

    public static void main(String[] args) {
        try {
            loader = new DataGridLoader();
            DataGridServer server = loader.createServer("");
            server.init();
        } catch (Exception e) {
            throw new RuntimeException("Unable to start DataGrid server", e);
        }
    }

}
