/*
 * Starts an embedded OrientDB server that uses the DataGrid storage engine, then logs the build
 * versions of this code and of OrientDB. It can run from main or be created through the startup
 * interface by DataGridLoader. The storage engine is registered first, the server is created,
 * started and activated, and only then is the Gremlin executor set up. A failure at any step is
 * logged as fatal and not rethrown, so init returns normally.
 */
package com.bt.platform.orientdb.server;

import com.bt.platform.orientdb.query.gremlin.GremlinExecutorFactory;
import com.bt.platform.orientdb.storage.DataGridStorageEngine;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.OServerMain;

public final class DataGridServer implements com.bt.platform.orientdb.server.startup.DataGridServer {
    private static Logger logger = Logger.getLogger(DataGridServer.class);
    /**
     * Static, so every instance shares the one server that the latest init call assigns.
     */
    private static OServer server;

    public static void main(String[] args) {
        new DataGridServer().init();
    }

    @Override
    public void init() {
        try {
            // Registered before the server is created and started, so the DataGrid engine is in
            // place before startup.
            DataGridStorageEngine.register();
            server = OServerMain.create();
            server.startup();
            server.activate();
            // Runs after activate because the Gremlin plugin leaves this step to init once the
            // databases are open.
            GremlinExecutorFactory.getInstance().init();

            String versionInfo = "DataGridStorage";
            String dataGridVersion = "dev";
            Package pkg = DataGridServer.class.getPackage();

            String title = pkg.getImplementationTitle();
            String version = pkg.getImplementationVersion();
            // With no manifest title or version this gives "DataGridStorage:dev"; with title "X"
            // and no version it gives "X:dev".
            versionInfo = (title != null ? title : versionInfo) + ":" + (version != null ? version : dataGridVersion);

            pkg = OStorage.class.getPackage();
            title = pkg.getImplementationTitle();
            version = pkg.getImplementationVersion();
            logger.info(title + ":" + version);

            logger.info("OrientDB DataGrid storage server:" + versionInfo);
        } catch (Exception e) {
            logger.fatal("Unable to start DataGrid storage server", e);
        }
    }

}
