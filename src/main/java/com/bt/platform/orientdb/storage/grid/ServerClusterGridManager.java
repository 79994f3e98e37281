package com.bt.platform.orientdb.storage.grid;

/**
 * Manager that controls access and views to the data grid in clustered view
 * */
public final class ServerClusterGridManager extends ClusterGridManager {
	
	
	protected void init() {
	} 

}
