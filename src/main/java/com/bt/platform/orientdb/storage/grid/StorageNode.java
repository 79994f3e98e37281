package com.bt.platform.orientdb.storage.grid;

import java.util.UUID;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;

/**
 * Represents the main view and API of a node in an ignite cluster.
 */
public final class StorageNode  {

	private Ignite ignite;
	private ClusterNode node;

	private IgniteCompute clusterCompute;
	private IgniteCompute compute;

	/**
	 * Instantiates a new storage node.
	 * @param ignite the ignite
	 */
	public StorageNode(Ignite ignite) {
		this.ignite = ignite;

		// Set up the node
		init();
	}

	/**
	 * Gets the full representation of the cluster node.
	 * @return the node
	 */
	public ClusterNode getNode() {
		return node;
	}
	
	/**
	 * Gets the unique id representation of this node.
	 * @return the node id
	 */
	public UUID getNodeId() {
		return node.id();
	}

	/**
	 * Gets a cluster group compute that only calls on the node member.
	 * @return the compute
	 */
	public IgniteCompute compute() {
		return compute;
	}

	/**
	 * Returns a cluster group compute that calls on the whole cluster.
	 * @return the cluster compute
	 */
	public IgniteCompute clusterCompute() {
		return clusterCompute;
	}

	/**
	 * Setup the node within the cluster.
	 */
	private void init() {


		ClusterGroup storageCluster = ignite.cluster();

		node = storageCluster.forServers().node();

		compute = ignite.compute(storageCluster.forNode(node));

		clusterCompute = ignite.compute(storageCluster);
	}

}
