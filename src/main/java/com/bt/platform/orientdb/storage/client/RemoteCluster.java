package com.bt.platform.orientdb.storage.client;

/**
 * Client side cluster implementation
 */
final class RemoteCluster extends AbstractRemoteCluster {

}
