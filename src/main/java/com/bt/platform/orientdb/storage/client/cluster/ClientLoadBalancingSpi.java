/*
 * An Ignite load-balancing SPI that sends each job to the first node in the topology list Ignite
 * passes in, so placement follows list order and not node load. The reconnect and disconnect hooks
 * only pass through to the adapter, start only logs, and stop does nothing. The annotation allows
 * more than one instance of this SPI in a single JVM.
 */
package com.bt.platform.orientdb.storage.client.cluster;

import com.bt.platform.utils.logger.Logger;

import java.util.List;

import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeTaskSession;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.spi.IgniteSpiAdapter;
import org.apache.ignite.spi.IgniteSpiException;
import org.apache.ignite.spi.IgniteSpiMultipleInstancesSupport;
import org.apache.ignite.spi.loadbalancing.LoadBalancingSpi;

/**
 * Load balancing spi used for client nodes. This class will route all jobs
 * to the first node offered for the task.
 */
@IgniteSpiMultipleInstancesSupport(true)
public final class ClientLoadBalancingSpi extends IgniteSpiAdapter implements LoadBalancingSpi {
	private Logger logger = Logger.getLogger(ClientLoadBalancingSpi.class);
	
	
	/* (non-Javadoc)
	 * @see org.apache.ignite.spi.IgniteSpiAdapter#onClientReconnected(boolean)
	 */
    @Override 
    public void onClientReconnected(boolean clusterRestarted) {
    	// Passing to the adapter keeps its own reconnect handling.
    	super.onClientReconnected(clusterRestarted);
    }
	
	
	/* (non-Javadoc)
	 * @see org.apache.ignite.spi.IgniteSpiAdapter#onClientDisconnected(org.apache.ignite.lang.IgniteFuture)
	 */
	@Override
	public void onClientDisconnected(IgniteFuture<?> reconnectFut) {
		super.onClientDisconnected(reconnectFut);
	}
	
	

	/* (non-Javadoc)
	 * @see org.apache.ignite.spi.IgniteSpi#spiStart(java.lang.String)
	 */
	@Override
	public void spiStart(final String igniteInstanceName) throws IgniteSpiException {
		// The check skips building the message when info logging is off.
		if(logger.isInfoEnabled()) {
			logger.info("Starting ClientLoadBalancingSpi");	
		}
		
	}

	/* (non-Javadoc)
	 * @see org.apache.ignite.spi.IgniteSpi#spiStop()
	 */
	@Override
	public void spiStop() throws IgniteSpiException {

	}


	/* (non-Javadoc)
	 * @see org.apache.ignite.spi.loadbalancing.LoadBalancingSpi#getBalancedNode(org.apache.ignite.compute.ComputeTaskSession, java.util.List, org.apache.ignite.compute.ComputeJob)
	 */
	@Override
	public ClusterNode getBalancedNode(final ComputeTaskSession ses,
			final List<ClusterNode> top, final ComputeJob job)
					throws IgniteException {
		// For top = [A, B, C] every job goes to A; B and C get jobs only if A is no longer first
		// in the list Ignite offers.
		if(top.size() > 0) {
			return top.get(0);
		}
		
		// With an empty topology the method throws rather than returning null, so the job fails
		// with this message.
		throw new IgniteException("No data grid nodes found");
	}
}
