/*
 * Keeps a thread-safe set of the IDs of cluster nodes that are present. The set is filled from the
 * cluster's node list when the handler is built and then updated by Ignite discovery events passed
 * to apply. isNodeActive reads the set, so node events and callers can run at the same time.
 */
package com.bt.platform.orientdb.storage;

import com.bt.platform.utils.logger.Logger;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.events.DiscoveryEvent;
import org.apache.ignite.events.Event;
import org.apache.ignite.events.EventType;
import org.apache.ignite.lang.IgnitePredicate;

public final class StorageNodeEventHandler implements IgnitePredicate<Event>{
	private static Logger logger = Logger.getLogger(StorageNodeEventHandler.class);
	protected DataGridStorage storage;
	protected Set<UUID> activeNodes = ConcurrentHashMap.newKeySet(); 
	/**
	 * Lists the discovery event types this handler covers. Only joined, left and failed change the
	 * set; the two client events are just logged.
	 */
	static int[] monitoredEventTypes = {EventType.EVT_CLIENT_NODE_RECONNECTED,EventType.EVT_CLIENT_NODE_DISCONNECTED,EventType.EVT_NODE_FAILED,EventType.EVT_NODE_JOINED,EventType.EVT_NODE_LEFT};
	
	public StorageNodeEventHandler(DataGridStorage storage){
		this.storage = storage;		
		// Seeding from the current topology makes nodes that joined before this listener existed
		// count as active.
		storage.getCacheFactory().cluster().nodes().forEach(node -> activeNodes.add(node.id()));
	}
	
	public boolean isNodeActive(UUID nodeUUID){
		return activeNodes.contains(nodeUUID);
	}
	
	@Override
	public boolean apply(Event event) {
		logger.warn("Recieved cluster event:" + event);
		// The casts assume each handled event is a DiscoveryEvent, which holds for these node
		// event types.
		if(event.type() == EventType.EVT_NODE_JOINED){
			activeNodes.add(((DiscoveryEvent)event).eventNode().id());
			logger.warn("Node joined:" + ((DiscoveryEvent)event).eventNode().id());
		}else if(event.type() == EventType.EVT_NODE_LEFT){
			activeNodes.remove(((DiscoveryEvent)event).eventNode().id());
			logger.warn("Node left:" + ((DiscoveryEvent)event).eventNode().id());
		}else if(event.type() == EventType.EVT_NODE_FAILED){
			// A failed node is dropped from the set just like a node that left cleanly.
			activeNodes.remove(((DiscoveryEvent)event).eventNode().id());
			logger.warn("Node failed:" + ((DiscoveryEvent)event).eventNode().id());
		}
		
		// An Ignite local listener returning true stays subscribed; false would unregister it.
		return true;
	}

}
