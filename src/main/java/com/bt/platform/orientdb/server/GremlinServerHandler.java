/*
 * An OrientDB server plugin named "Gremlin3" whose only real work is shutting down the shared
 * Gremlin executor factory when the server stops. The script binding hooks do nothing.
 */
package com.bt.platform.orientdb.server;

import com.bt.platform.orientdb.query.gremlin.GremlinExecutorFactory;
import com.orientechnologies.orient.core.command.script.OScriptInjection;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.config.OServerParameterConfiguration;
import com.orientechnologies.orient.server.plugin.OServerPluginAbstract;

import javax.script.Bindings;

public final class GremlinServerHandler extends OServerPluginAbstract implements OScriptInjection {
    /**
     * Set only by config, so if the server never configures the plugin, shutdown does nothing.
     */
    private boolean enabled;

    @Override
    public String getName() {
        return "Gremlin3";
    }

    @Override
    public void bind(final Bindings binding) {

    }

    @Override
    public void unbind(final Bindings binding) {

    }

    @Override
    public void config(OServer oServer, OServerParameterConfiguration[] iParams) {
        // Any config call enables the plugin, and its parameters are ignored.
        enabled = true;
    }

    @Override
    public void startup() {
        // plugins start before the server opens its databases: DataGridServer.init initialises Gremlin over them
    }

    @Override
    public void shutdown() {
        if (!enabled) {
            return;
        }
        GremlinExecutorFactory.getInstance().shutdown();
    }

}
