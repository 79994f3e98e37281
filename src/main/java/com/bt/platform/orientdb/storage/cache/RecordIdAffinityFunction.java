/*
 * Implements Ignite's AffinityFunction contract, through which the grid maps cache keys to
 * partitions (partition) and partitions to cluster nodes (assignPartitions), with partitions
 * reporting the partition count and removeNode and reset receiving node departures and state
 * resets.
 */
package com.bt.platform.orientdb.storage.cache;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.cache.affinity.AffinityFunction;
import org.apache.ignite.cache.affinity.AffinityFunctionContext;
import org.apache.ignite.cluster.ClusterNode;

/**
* User defined affinity function. 
*/
public class RecordIdAffinityFunction implements AffinityFunction {
		
	public RecordIdAffinityFunction() {
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override public List<List<ClusterNode>> assignPartitions(AffinityFunctionContext ctx) {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public int partition(Object key) {
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public void removeNode(UUID nodeId) {
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public void reset() {
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public int partitions() {
		return 0;
	}
}
