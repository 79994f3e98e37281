package com.bt.platform.orientdb.storage.grid;

import static org.apache.ignite.events.EventType.EVT_CLIENT_NODE_DISCONNECTED;
import static org.apache.ignite.events.EventType.EVT_CLIENT_NODE_RECONNECTED;
import static org.apache.ignite.events.EventType.EVT_NODE_FAILED;
import static org.apache.ignite.events.EventType.EVT_NODE_JOINED;
import static org.apache.ignite.events.EventType.EVT_NODE_LEFT;

import com.bt.platform.orientdb.storage.client.cluster.ClientLoadBalancingSpi;
import com.bt.platform.utils.logger.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ignite.events.DiscoveryEvent;
import org.apache.ignite.events.Event;
import org.apache.ignite.lang.IgnitePredicate;
import org.apache.ignite.spi.loadbalancing.LoadBalancingSpi;

/**
 * Manager for a storage client connected to a cluster
 * */
public final class ClientClusterGridManager extends ClusterGridManager implements IgnitePredicate<Event> {
	private static Logger logger = Logger.getLogger(ClientClusterGridManager.class);

	// Wait for a max of 5 seconds
	final static long RETRY_WAIT_TIME = 1000 * 5;


	/**
	 * Enabled and listened for in postInit once the node has started; apply only handles these
	 * types.
	 */
	static int [] monitoredEventTypes = { EVT_CLIENT_NODE_RECONNECTED,
		EVT_CLIENT_NODE_DISCONNECTED, 
		EVT_NODE_FAILED,
		EVT_NODE_JOINED,
		EVT_NODE_LEFT };

	/**
	 * Volatile so that the unlocked check in checkClusterConfigured sees the update made by the
	 * event thread.
	 */
	volatile private boolean clientNodeDisconnected;

	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
   

	/*(non-Javadoc) 
	 * @see com.bt.platform.orientdb.storage.grid.ClusterGridManager#preInit()
	 */
	@Override
	protected void preInit() {
		// preInit runs before Ignition.start, so this SPI is part of the configuration the node
		// starts with.
		igniteConfig.setLoadBalancingSpi(new LoadBalancingSpi[] { new ClientLoadBalancingSpi() });

	}

	/*(non-Javadoc) 
	 * @see com.bt.platform.orientdb.storage.grid.ClusterGridManager#postInit()
	 */
	@Override
	protected void postInit() {
		registerEventHandler(this,monitoredEventTypes);

	}


	/**
	 * Gets the maximum time to wait for the client node to reconnect to the data grid.
	 * @return the client reconnect wait time
	 */
	public long getClientReconnectWaitTime() {
		return RETRY_WAIT_TIME;
	}

	/*(non-Javadoc) 
	 * @see org.apache.ignite.lang.IgnitePredicate#apply(java.lang.Object)
	 */
	@Override
	public boolean apply(Event event) {
		logger.warn("Recieved cluster event:"+event);	   
		// Show states of cluster after events
		if(event.type() == EVT_NODE_JOINED) {
			logger.warn("Node joined:"+((DiscoveryEvent) event).eventNode().id());
		}
		else if(event.type() == EVT_NODE_LEFT) {
			logger.warn("Node left:"+((DiscoveryEvent) event).eventNode().id());
		}
		else if(event.type() == EVT_NODE_FAILED) {
			logger.warn("Node failed:"+((DiscoveryEvent) event).eventNode().id());
		}
		else if(event.type() == EVT_CLIENT_NODE_DISCONNECTED) {
			// Mark us as being disconnected from the cluster
			clientNodeDisconnected = true;
			logger.warn("Client Node disconnected:"+((DiscoveryEvent) event).eventNode().id()+" ClientId:"+event.id());
		}
		else if(event.type() == EVT_CLIENT_NODE_RECONNECTED) {
			// Check if we need to reset our connection to the cluster
			if(clientNodeDisconnected) {
				recreateClusterView();
			}
			
			logger.warn("Client Node reconnected:"+((DiscoveryEvent) event).eventNode().id()+" ClientId:"+event.id());
		} 

		// Return true to indicate we want to listen to future events
		return true;
	}

	@Override
	public final void checkClusterConfigured() {
		// Read once without the lock so the connected case costs nothing. It is read again under
		// the lock because recreateClusterView may clear it in between.
		if(clientNodeDisconnected) {
		
			lock.lock();
			try {
				// Waits at most RETRY_WAIT_TIME (5000 ms), then returns whether or not the
				// reconnect came. Callers go on either way.
				if(clientNodeDisconnected) {
					 try {
						// Wait for the specified time for the reconnect signal
						 condition.await(getClientReconnectWaitTime(),TimeUnit.MILLISECONDS);
					 } catch(Exception e) {
						 //Do nothing here as we will track the  is disconnected flag
					 }
				}
			}
			finally {

				lock.unlock();
			}
		}
	}

	private void recreateClusterView() {
		if(logger.isInfoEnabled()) {
			logger.info("Recreating client cluster view");
		}
		
		try {
			lock.lock();
			
			// The new node is set before the flag is cleared and waiters are woken, so a woken
			// caller sees the new StorageNode.
			storageNode = new StorageNode(ignite);
			
			clientNodeDisconnected = false;

			condition.signalAll();
		}
		finally {
			lock.unlock();
		}
	}

}
