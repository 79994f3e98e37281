/*
 * The contract a server class must implement so the loader can create it by name and start it with
 * init.
 */
package com.bt.platform.orientdb.server.startup;

public interface DataGridServer {
    public void init();
}
