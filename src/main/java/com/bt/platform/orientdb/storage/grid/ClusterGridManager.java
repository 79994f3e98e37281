package com.bt.platform.orientdb.storage.grid;

import com.bt.platform.utils.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.compute.ComputeTask;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.Event;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.lang.IgnitePredicate;
import org.apache.ignite.plugin.segmentation.SegmentationPolicy;

/**
 * Manager that controls all access and views to the data grid
 * */
public class ClusterGridManager {
	private static Logger logger = Logger.getLogger(ClusterGridManager.class);

	/**
	 * Name of the bean in the Spring XML that must hold the IgniteConfiguration.
	 */
	public static final String IGNITE_CONFIG_NAME = "ignite.cfg";
	public static final String IGNITE_CONFIG_FILE = "ignite.xml";

	protected IgniteConfiguration igniteConfig;

	protected Ignite ignite;
	/**
	 * Volatile because the client manager replaces it on reconnect from the event thread while
	 * other threads read it.
	 */
	protected volatile StorageNode storageNode;


	/**
	 * Init the storage grid using a config stream and instance name.
	 * @param configPathStream the config xml to load, should be an XML stream compliant with the spring bean format from ignite
	 * @param name the ignite grid name
	 * @param client indicates that this ignite instance should run as a client node
	 * @param attributes the user attributes to embed into discovery event to allow nodes to see user attributes of other nodes
	 */
	public void init(final InputStream configPathStream,final String name, final boolean client, final Map<String, Object> attributes) {
		// Runs only once. Later calls do nothing until close() sets ignite back to null.
		if(ignite == null) {

			if(configPathStream != null) {
				igniteConfig = Ignition.loadSpringBean(configPathStream, IGNITE_CONFIG_NAME);
			}
			else {
				if(logger.isInfoEnabled()) {
					logger.warn("No ignite configuration found, using default configuration");	
				}

				igniteConfig = new IgniteConfiguration();
			}

			// Override key properties
			igniteConfig.setGridName(name);

			// Set as client
			igniteConfig.setClientMode(client);

			if(attributes != null) {
				// Replaces any user attributes from the XML. If this is null, those attributes are
				// kept.
				igniteConfig.setUserAttributes(attributes);
			}
			// Disable metrics logging
			igniteConfig.setMetricsLogFrequency(0L);

			// If this is a client don't act on segmentation, this will allow client to operate even if not part of the grid
			if(client) {
				igniteConfig.setSegmentationPolicy(SegmentationPolicy.NOOP);
			}

			// Called after the overrides above and before start, so subclasses can change the
			// configuration. postInit runs after storageNode exists.
			preInit();

			// Start ignite
			ignite = Ignition.start(igniteConfig);

			if(logger.isInfoEnabled()) {
				logger.info("Node:"+ignite.cluster().localNode());
			}

			storageNode = new StorageNode(ignite);

			postInit();
		}
	}

	/**
	 * Init the storage grid using a config file path and instance name.
	 * @param configPath the config xml to load, should be an XML file compliant with the spring bean format from ignite
	 * @param name the ignite grid name
	 * @param client indicates that this ignite instance should run as a client node
	 * @param attributes the user attributes to embed into discovery event to allow nodes to see user attributes of other nodes
	 */
	public void init(final String configPath, final String name, final boolean client, final Map<String, Object> attributes) {
		File f = null;

		InputStream is = null;

		if(configPath != null) {
			f = new File(configPath);	
		}

		// A null path or a missing file leaves the stream null, so init falls back to the default
		// configuration.
		if(f != null && f.exists()) {
			try {
				if(logger.isInfoEnabled()) {
					logger.info("Loading Ignite configuration:"+f.getAbsolutePath());	
				}

				is = new BufferedInputStream(new FileInputStream(f));
			}
			catch (Exception e) {
				throw new RuntimeException("Failed to load config from:"+configPath,e);
			}
		}

		// The stream is closed whether or not init throws. An error on close is ignored.
		try {
			init(is, name, client, attributes);
		}
		finally {
			if(is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
					//Do nothing here
				}
			}
		}
	}

	/**
	 * Method called just before the grid is started.
	 */
	protected void preInit() {

	}
	/**
	 * Method called just after the grid is started.
	 */
	protected void postInit() {

	}

	/**
	 * Gets the ignite core service.
	 * @return the grid
	 */
	public Ignite grid() {
		return ignite;
	}

	/**
	 * Gets the storage node object.
	 * @return the node
	 */
	public StorageNode node() {
		return storageNode;
	}

	/**
	 * Gets the storage node for a specific cluster.
	 * @param clusterId the cluster id
	 * @return the node
	 */
	public StorageNode node(final int clusterId) {
		// The cluster id is not used; every cluster maps to the same node.
		return storageNode;
	}

	/**
	 * Shortcut to obtain a cluster compute service on the storage node.
	 * @return the compute
	 */
	public IgniteCompute clusterCompute() {
		// Reads the current storageNode, which may have been replaced after a client reconnect.
		return storageNode.clusterCompute();
	}

	/**
	 * Execute a closure and send to only server nodes
	 * @param closure the IgniteClosure to execute
	 * @return the execution result
	 */
	public <E, R> R executeServer(IgniteClosure<E,R> closure) {
		return  execute(closure, ignite.cluster().forServers());
	}

	/**
	 * Execute a callable and send to only server nodes
	 * @param callable the IgniteCallable to execute
	 * @return the execution result
	 */
	public <V> V executeServer(IgniteCallable<V> callable) {
		return execute(callable, ignite.cluster().forServers());
	}
	/**
	 * Execute a task and send to only server nodes
	 * @param task the ComputeTask to execute
	 * @return the execution result
	 */
	public <T, R> R executeServer(ComputeTask<T,R> task) {
		return execute(task, ignite.cluster().forServers());
	}

	/**
	 * Execute a closure in the context of a cluster group.
	 * @param closure the IgniteClosure to execute
	 * @param clusterGroup the cluster group to only execute the closure on
	 * @return the execution result
	 */
	public <E, R> R execute(IgniteClosure<E,R> closure, ClusterGroup clusterGroup) {
		// A null group falls back to the default ignite.compute() projection.
		IgniteCompute compute = clusterGroup != null?ignite.compute(clusterGroup):ignite.compute();

		// The closure always gets a null argument.
		return compute.apply(closure, (E) null);
	}

	/**
	 * Execute a callable in the context of a cluster group.
	 * @param callable the IgniteCallable to execute
	 * @param clusterGroup the cluster group to only execute the callable on
	 * @return the execution result
	 */
	public <V> V execute(IgniteCallable<V> callable, ClusterGroup clusterGroup) {
		IgniteCompute compute = clusterGroup != null?ignite.compute(clusterGroup):ignite.compute();

		return compute.call(callable);
	}


	/**
	 * Execute a task in the context of a cluster group.
	 * @param task the ComputeTask to execute
	 * @param clusterGroup the cluster group to only execute the task on
	 * @return the execution result
	 */
	public <T, R> R execute(ComputeTask<T,R> task, ClusterGroup clusterGroup) {
		IgniteCompute compute = clusterGroup != null?ignite.compute(clusterGroup):ignite.compute();

		// The task always gets a null argument.
		return compute.execute(task, null);
	}

	/**
	 * Register for local events of the given types.
	 * @param filter the handler to notify
	 * @param types the event types to listen for
	 */
	public void registerEventHandler(IgnitePredicate<Event> filter, int... types) {
		// Enable these events on the local node
		ignite.events().enableLocal(types);
		// Ignite only delivers event types that were enabled on the node, so enableLocal must come
		// before listening.
		ignite.events().localListen(filter, types);
	}

	/**
	 * Checks the cluster state so that cluster operations can continue.
	 * If this manager is a client then this will make sure its views of the cluster are configured
	 */
	public void checkClusterConfigured() {
	}


	/**
	 * Close the connection.
	 */
	public void close() {
		// Safe to call twice. Clearing ignite allows init to start a new node.
		if(ignite != null) {
			ignite.close();
			ignite = null;
		}
	}

}
