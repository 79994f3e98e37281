/*
 * An OrientDB storage that keeps no data locally. Each storage call becomes a request message that
 * is run on a storage node through an Apache Ignite compute grid, and the node's result is
 * returned. open builds the grid manager from a classpath Ignite config named after the database,
 * then loads the cluster names and the serialized storage configuration into the clusters array
 * and the name map that cluster lookups read. Record and cluster operations pick a node by cluster
 * id and go through getResponse, which attaches the calling thread's transaction id and retries
 * once after a topology change or disconnect. open must run first, because it creates the grid
 * manager that every remote call uses.
 */
package com.bt.platform.orientdb.storage.client;

import com.bt.platform.orientdb.storage.Storage;
import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.collection.BigNavigableMap;
import com.bt.platform.orientdb.storage.grid.ClientClusterGridManager;
import com.bt.platform.orientdb.storage.grid.StorageNode;
import com.bt.platform.orientdb.storage.index.BTreeIndexFactory;
import com.bt.platform.orientdb.storage.message.ClusterMessage;
import com.bt.platform.orientdb.storage.message.CommandMessage;
import com.bt.platform.orientdb.storage.message.CreateIndexMessage;
import com.bt.platform.orientdb.storage.message.CreateMessage;
import com.bt.platform.orientdb.storage.message.DeleteMessage;
import com.bt.platform.orientdb.storage.message.GetMetadataMessage;
import com.bt.platform.orientdb.storage.message.Message;
import com.bt.platform.orientdb.storage.message.ReadBulkMessage;
import com.bt.platform.orientdb.storage.message.ReadMessage;
import com.bt.platform.orientdb.storage.message.SchemaLoadMessage;
import com.bt.platform.orientdb.storage.message.TruncateMessage;
import com.bt.platform.orientdb.storage.message.TxMessage;
import com.bt.platform.orientdb.storage.message.UpdateMessage;
import com.bt.platform.orientdb.storage.record.Record;
import com.bt.platform.orientdb.storage.tx.TransactionId;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.common.util.OCommonConst;
import com.orientechnologies.orient.client.remote.OClusterRemote;
import com.orientechnologies.orient.core.command.OCommandOutputListener;
import com.orientechnologies.orient.core.command.OCommandRequestText;
import com.orientechnologies.orient.core.config.OStorageConfiguration;
import com.orientechnologies.orient.core.conflict.ORecordConflictStrategy;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OCurrentStorageComponentsFactory;
import com.orientechnologies.orient.core.db.record.ridbag.sbtree.OSBTreeCollectionManager;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.exception.OStorageException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OIndexes;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.ORecordMetadata;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.OStorageAbstract;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.storage.OStorageProxy;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.IgniteClientDisconnectedException;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.cluster.ClusterTopologyException;

public final class DataGridStorageClient extends OStorageAbstract implements Storage, OStorageProxy {

	private static Logger logger = Logger.getLogger(DataGridStorageClient.class);

	/**
	 * Names added by addCluster are stored lowercased, and names from the metadata are stored as
	 * received. This is a concurrent map, while the clusters array beside it is not.
	 */
	protected final Map<String, OCluster> clusterMap = new ConcurrentHashMap<String, OCluster>();
	/**
	 * Indexed directly by cluster id. Slots can be null where the metadata gave no name or a
	 * cluster was dropped, and the array is grown with copyOf when a new id is past its end.
	 */
	private OCluster[] clusters = OCommonConst.EMPTY_CLUSTER_ARRAY;
	/**
	 * Taken from the cluster named "default" when metadata is loaded, and used by getClusterById
	 * in place of the -1 sentinel.
	 */
	private int defaultClusterId;
	private String userName;

	/**
	 * Created in open and null until then, so getResponse and the transaction calls need open to
	 * have run.
	 */
	private ClientClusterGridManager gridMgr;

	static {
		// Runs once when the class loads, registering the BTree index factory with OrientDB's
		// global index registry before any database opens this storage.
		OIndexes.registerFactory(new BTreeIndexFactory());
	}

	public DataGridStorageClient(final String name, final String iURL, final String mode, int timeout) {
		super(name, iURL, mode, timeout);
	}

	@SuppressWarnings("unchecked")
	public void open(final String iUserName, final String iUserPassword, final Map<String, Object> iProperties) {

		InputStream configStream = null;
		try {
			userName = iUserName;
			gridMgr = new ClientClusterGridManager();

			// For a database named "orders" this resolves to config/ignite/ignite_orders.xml on
			// the classpath.
			String configPath = "config/ignite/ignite_" + name + ".xml";
			configStream = DataGridStorageClient.class.getClassLoader().getResourceAsStream(configPath);

			if (configStream != null) {
				if (logger.isInfoEnabled()) {
					logger.info("Loading Ignite configuration from classpath:" + configPath);
				}
			} else {
				// A missing file is only logged, and init then receives a null stream.
				logger.warn("Ignite configuration not found in classpath:" + configPath);
			}

			// The grid must be up before readDatabaseInformation, because the metadata is itself
			// fetched by a grid request.
			gridMgr.init(configStream, name, true, null);
			readDatabaseInformation();

			// Status becomes OPEN only after the metadata is loaded; any failure leaves it CLOSED
			// and wraps the cause in OStorageException.
			status = OStorage.STATUS.OPEN;
		} catch (Exception e) {
			logger.error("Unable to open storage client", e);
			status = OStorage.STATUS.CLOSED;
			throw new OStorageException("Unable to open storage client", e);
		} finally {
			if (configStream != null) {
				try {
					// Errors while closing the stream are ignored so they cannot hide the outcome
					// of the open.
					configStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The node is chosen by the record's cluster id, and the callback travels in the message as
	 * well as being invoked here after the reply.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public OStorageOperationResult<OPhysicalPosition> createRecord(final ORecordId iRecordId, final byte[] iContent,
			final ORecordVersion iRecordVersion, final byte iRecordType, final int iMode, final ORecordCallback<Long> iCallback) {

		CreateMessage message = new CreateMessage(iRecordId, iContent, iRecordVersion, iRecordType, iMode, iCallback);
		StorageNode node = getNode(iRecordId);

		OStorageOperationResult<OPhysicalPosition> res = getResponse(node, message);

		// The position assigned by the node is written into the caller's record id, so that id
		// names the stored record before the callback runs and after return.
		iRecordId.clusterPosition = res.getResult().clusterPosition;

		if (iCallback != null) {
			iCallback.call(iRecordId, res.getResult().clusterPosition);
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public OStorageOperationResult<ORawBuffer> readRecord(final ORecordId iRid, final String iFetchPlan, final boolean iIgnoreCache,
			final ORecordCallback<ORawBuffer> iCallback) {

		// The result is returned as the node sent it; any callback call is left to the node.
		ReadMessage message = new ReadMessage(iRid, iFetchPlan, iIgnoreCache, iCallback);
		StorageNode node = getNode(iRid);

		return getResponse(node, message);
	}

	/**
	 * Always reads the record from the storage; the passed record version is not checked.
	 */
	@SuppressWarnings("unchecked")
	public OStorageOperationResult<ORawBuffer> readRecordIfVersionIsNotLatest(final ORecordId rid, final String fetchPlan,
			final boolean ignoreCache, final ORecordVersion recordVersion) throws ORecordNotFoundException {

		// No callback is sent, and the request is the same as an ordinary read.
		ReadMessage message = new ReadMessage(rid, fetchPlan, ignoreCache, null);
		StorageNode node = getNode(rid);
		return getResponse(node, message);

	}

	@Override
	public OStorageOperationResult<ORawBuffer[]> readBulk(List<ORID> rids) {

		// Sent to the default node whatever clusters the ids belong to.
		ReadBulkMessage message = new ReadBulkMessage(rids);
		StorageNode node = getNode(-1);
		return getResponse(node, message);

	}

	@SuppressWarnings("unchecked")
	@Override
	public OStorageOperationResult<ORecordVersion> updateRecord(final ORecordId iRecordId, boolean updateContent,
			final byte[] iContent, final ORecordVersion iVersion, final byte iRecordType, final int iMode,
			final ORecordCallback<ORecordVersion> iCallback) {

		UpdateMessage message = new UpdateMessage(iRecordId, updateContent, iContent, iVersion, iRecordType, iMode, iCallback);
		StorageNode node = getNode(iRecordId);

		OStorageOperationResult<ORecordVersion> res = getResponse(node, message);

		if (iCallback != null) {
			// The callback receives the record version returned by the node.
			iCallback.call(iRecordId, res.getResult());
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	public OStorageOperationResult<Boolean> deleteRecord(final ORecordId iRecordId, final ORecordVersion iVersion, final int iMode,
			final ORecordCallback<Boolean> iCallback) {

		DeleteMessage message = new DeleteMessage(iRecordId, iVersion, iMode, iCallback);
		StorageNode node = getNode(iRecordId);
		OStorageOperationResult<Boolean> res = getResponse(node, message);

		if (iCallback != null) {
			iCallback.call(iRecordId, res.getResult());
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public OStorageOperationResult<Boolean> truncateCluster(int[] clusterIds) {

		// All cluster ids go in one message to the default node.
		TruncateMessage message = new TruncateMessage(clusterIds);
		StorageNode node = getNode(-1);
		return getResponse(node, message);
	}

	public ORecordMetadata getRecordMetadata(final ORID rid) {
		return null;
	}

	public boolean cleanOutRecord(ORecordId recordId, ORecordVersion recordVersion, int iMode, ORecordCallback<Boolean> callback) {

		// Unboxes the node's Boolean reply from the delete.
		return deleteRecord(recordId, recordVersion, iMode, callback).getResult();
	}

	/**
	 * The cast means a transaction of any other type throws ClassCastException. prepare, commit
	 * and rollback send the same object as a grid task, so any difference between them must come
	 * from the transaction object's own state.
	 */
	public void prepare(final OTransaction iTx) {
		ClientTransaction clientTx = (ClientTransaction) iTx;

		executeClientTransaction(clientTx);
	}

	@Override
	public void commit(final OTransaction iTx, Runnable callback) {
		ClientTransaction clientTx = (ClientTransaction) iTx;

		if (logger.isTraceEnabled()) {
			logger.trace("Commit:" + clientTx);
		}
		executeClientTransaction(clientTx);
	}

	@Override
	public void rollback(final OTransaction iTx) {
		ClientTransaction clientTx = (ClientTransaction) iTx;

		if (logger.isTraceEnabled()) {
			logger.trace("Rollback:" + clientTx);
		}
		executeClientTransaction(clientTx);
	}

	/**
	 * Runs the transaction as an Ignite compute task with a null argument. The single retry
	 * counter is shared by both exception kinds: a topology error, a wait, then a disconnect
	 * rethrows the disconnect.
	 */
	private void executeClientTransaction(ClientTransaction clientTx) {

		// Retries once after a topology change or client reconnect
		for (int retryCount = 0;;) {
			try {
				gridMgr.checkClusterConfigured();
				IgniteCompute compute = gridMgr.clusterCompute();

				// break is reached only after execute returns, so a normal completion leaves the
				// loop.
				compute.execute(clientTx, null);
				break;

			} catch (ClusterTopologyException e) {
				if (retryCount > 0) {
					throw e;
				}
				retryCount++;

				// Blocks until the grid reports it is ready to retry or the reconnect wait time
				// elapses; a timeout surfaces as the future's exception and ends the loop.
				e.retryReadyFuture().get(gridMgr.getClientReconnectWaitTime());

			} catch (IgniteClientDisconnectedException ex) {
				if (retryCount > 0) {
					throw ex;
				}
				retryCount++;

				// Waits for the client to reconnect, within the same time limit, before the single
				// retry.
				ex.reconnectFuture().get(gridMgr.getClientReconnectWaitTime());
			}
		}
	}

	public int getClusters() {
		// Counts named clusters in the map, so null array slots are not included.
		return clusterMap.size();
	}

	public Set<String> getClusterNames() {
		// Returns a copy, so callers cannot change the name map through it.
		return new HashSet<String>(clusterMap.keySet());
	}

	public boolean isAssigningClusterIds() {
		return true;
	}

	/**
	 * Any other id indexes the array directly. A dropped slot gives null, and an id at or past the
	 * array length throws ArrayIndexOutOfBoundsException.
	 */
	public OCluster getClusterById(int iId) {
		if (iId == -1) {
			iId = defaultClusterId;
		}

		return clusters[iId];
	}

	public Collection<? extends OCluster> getClusterInstances() {
		// A list view of the array held now; a later copyOf replaces the field, and the view keeps
		// showing the old array.
		return Arrays.asList(clusters);
	}

	public int getDefaultClusterId() {
		return defaultClusterId;
	}

	public void setDefaultClusterId(int defaultClusterId) {
		this.defaultClusterId = defaultClusterId;
	}

	public int getClusterIdByName(final String iClusterName) {
		if (iClusterName == null) {
			return -1;
		}

		// A leading digit means a numeric id: "12" returns 12 without checking that cluster 12
		// exists, and "1abc" throws NumberFormatException. An empty name throws at charAt(0).
		if (Character.isDigit(iClusterName.charAt(0))) {
			return Integer.parseInt(iClusterName);
		}

		// The lookup key is lowercased, which matches the keys addCluster stores.
		final OCluster cluster = clusterMap.get(iClusterName.toLowerCase());
		if (cluster == null) {
			return -1;
		}

		return cluster.getId();
	}

	public String getPhysicalClusterNameById(final int iClusterId) {
		// Ids past the end give null, while a negative id reaches the array access below and
		// throws.
		if (iClusterId >= clusters.length) {
			return null;
		}

		final OCluster cluster = clusters[iClusterId];
		return cluster != null ? cluster.getName() : null;
	}

	public OCluster getClusterByName(final String iClusterName) {
		throw new UnsupportedOperationException("getClusterByName()");
	}

	public long count(final int iClusterId) {
		return count(iClusterId, false);
	}

	public long count(int iClusterId, boolean countTombstones) {
		// Wraps the single id in an array so that all count overloads send one
		// ClusterCountMessage.
		return count(new int[] { iClusterId }, countTombstones);
	}

	public long count(final int[] iClusterIds) {

		return count(iClusterIds, false);
	}

	public long count(final int[] iClusterIds, boolean countTombstones) {
		ClusterMessage.ClusterCountMessage message = new ClusterMessage.ClusterCountMessage(iClusterIds);
		// Routed by the first id only, so an empty array throws ArrayIndexOutOfBoundsException.
		// The node's reply is unboxed from Long.
		StorageNode node = getNode(iClusterIds[0]);

		return (Long) getResponse(node, message);
	}

	@Override
	public long getSize() {
		return 0;
	}

	public Object command(final OCommandRequestText iCommand) {

		CommandMessage message = new CommandMessage(iCommand);
		StorageNode node = getNode(-1);

		return getResponse(node, message);
	}

	public long[] getClusterDataRange(final int currentClusterId) {

		// Asks the node owning the cluster for its full position range, returned as a long array.
		ClusterMessage.ClusterFullRangeMessage message = new ClusterMessage.ClusterFullRangeMessage(new int[] { currentClusterId });
		StorageNode node = getNode(currentClusterId);

		return getResponse(node, message);
	}

	@Override
	public OPhysicalPosition[] higherPhysicalPositions(final int clusterId, final OPhysicalPosition iCurrentPosition) {
		// The four position methods differ only in the range operator, and each is routed to the
		// node that owns the cluster.
		ClusterMessage.ClusterRangeMessage message = new ClusterMessage.ClusterRangeMessage(clusterId, iCurrentPosition,
				ClusterMessage.ClusterRangeMessage.RangeOperator.HIGHER);
		StorageNode node = getNode(clusterId);

		return getResponse(node, message);
	}

	public OPhysicalPosition[] lowerPhysicalPositions(int clusterId, OPhysicalPosition physicalPosition) {

		ClusterMessage.ClusterRangeMessage message = new ClusterMessage.ClusterRangeMessage(clusterId, physicalPosition,
				ClusterMessage.ClusterRangeMessage.RangeOperator.LOWER);
		StorageNode node = getNode(clusterId);

		return getResponse(node, message);
	}

	public OPhysicalPosition[] ceilingPhysicalPositions(final int clusterId, final OPhysicalPosition physicalPosition) {

		ClusterMessage.ClusterRangeMessage message = new ClusterMessage.ClusterRangeMessage(clusterId, physicalPosition,
				ClusterMessage.ClusterRangeMessage.RangeOperator.CEILING);
		StorageNode node = getNode(clusterId);

		return getResponse(node, message);
	}

	public OPhysicalPosition[] floorPhysicalPositions(int clusterId, final OPhysicalPosition physicalPosition) {

		ClusterMessage.ClusterRangeMessage message = new ClusterMessage.ClusterRangeMessage(clusterId, physicalPosition,
				ClusterMessage.ClusterRangeMessage.RangeOperator.FLOOR);
		StorageNode node = getNode(clusterId);

		return getResponse(node, message);
	}

	public String getType() {
		// Type name this storage reports to OrientDB.
		return "dg-client";
	}

	public Class<? extends OSBTreeCollectionManager> getCollectionManagerClass() {
		return null;
	}

	public OStorageOperationResult<Boolean> hideRecord(ORecordId recordId, int mode, ORecordCallback<Boolean> callback) {
		return null;
	}

	public ORecordConflictStrategy getConflictStrategy() {
		return null;
	}

	public void setConflictStrategy(ORecordConflictStrategy iResolver) {

	}

	public void create(Map<String, Object> iProperties) {
		throw new UnsupportedOperationException("create not supported on client storage");
	}

	@SuppressWarnings("unchecked")
	public int addCluster(String iClusterName, boolean forceListBased, Object... iParameters) {

		try {
			ClusterMessage.AddClusterMessage message = new ClusterMessage.AddClusterMessage(iClusterName);
			StorageNode node = getNode(-1);

			int clusterId = (Integer) getResponse(node, message);

			OClusterRemote cluster = new OClusterRemote();

			cluster.configure(this, clusterId, iClusterName.toLowerCase());

			if (clusters.length <= clusterId) {
				// Grows to id plus one: length 5 and id 7 give length 8, with slots 5 and 6 left
				// null.
				clusters = Arrays.copyOf(clusters, clusterId + 1);
			}
			clusters[cluster.getId()] = cluster;
			clusterMap.put(cluster.getName().toLowerCase(), cluster);
			return clusterId;

		} catch (Exception e) {
			logger.error("Unable to addcluster", e);
			throw new OStorageException("Unable to add cluster", e);
		}
	}

	@SuppressWarnings("unchecked")
	public int addCluster(String iClusterName, int iRequestedId, boolean forceListBased, Object... iParameters) {
		try {
			ClusterMessage.AddClusterMessage message = new ClusterMessage.AddClusterMessage(iClusterName);
			StorageNode node = getNode(-1);

			int clusterId = (Integer) getResponse(node, message);

			OClusterRemote cluster = new OClusterRemote();
			cluster.configure(this, clusterId, iClusterName.toLowerCase());

			if (clusters.length <= clusterId) {
				clusters = Arrays.copyOf(clusters, clusterId + 1);
			}

			clusters[cluster.getId()] = cluster;
			clusterMap.put(cluster.getName().toLowerCase(), cluster);

			return clusterId;
		} catch (Exception e) {
			logger.error("Unable to addcluster", e);
			throw new OStorageException("Unable to add cluster", e);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean dropCluster(final int iId, final boolean iTruncate) {

		final ClusterMessage.DropClusterMessage message = new ClusterMessage.DropClusterMessage(iId, iTruncate);
		StorageNode node = getNode(iId);

		boolean dropped = (Boolean) getResponse(node, message);

		if (dropped) {
			OCluster cluster = clusters[iId];
			clusters[iId] = null;
			clusterMap.remove(cluster.getName());
			// The configuration entry is dropped only when its cluster list reaches that index, so
			// a shorter list is left alone.
			if (configuration.clusters.size() > iId) {
				configuration.dropCluster(iId);
			}
			return true;
		}
		return false;
	}

	public boolean exists() {
		return true;
	}

	/**
	 * Fetches the cluster list and configuration again; a failure is logged and not rethrown to
	 * the caller.
	 */
	public void reload() {
		try {
			readDatabaseInformation();
		} catch (Exception e) {
			logger.error("Failed to reload schema:", e);
		}
	}

	public void delete() {
		throw new UnsupportedOperationException("delete not supported on client storage");
	}

	public void backup(final OutputStream out, final Map<String, Object> options, final Callable<Object> callable,
			final OCommandOutputListener iListener, final int compressionLevel, final int bufferSize) throws IOException {
		throw new UnsupportedOperationException("backup command not supported on client storage");
	}

	public void restore(final InputStream in, final Map<String, Object> options, final Callable<Object> callable,
			final OCommandOutputListener iListener) throws IOException {
		throw new UnsupportedOperationException("restore command not supported on client storage");
	}

	public void synch() {
		throw new UnsupportedOperationException("synch not supported on client storage");
	}

	private StorageNode getNode(ORecordId rid) {
		return getNode(rid.clusterId);
	}

	/**
	 * Ids above zero go to the node for that cluster. Cluster 0 and the -1 sentinel both go to the
	 * manager's default node.
	 */
	private StorageNode getNode(int clusterId) {
		if (clusterId > 0) {
			return gridMgr.node(clusterId);
		}

		return gridMgr.node();
	}

	<RET> RET getResponse(StorageNode node, Message.RequestMessage message) {
		TransactionId txId = null;
		ClientTransaction clientTx = null;
		if (message instanceof TxMessage) {

			// Needs a database bound to the current thread, because currentTx reads it from the
			// thread-local.
			clientTx = currentTx();

			txId = clientTx != null ? clientTx.getStorageTransaction(node.getNode()) : null;
			if (txId != null) {
				((TxMessage) message).setTxId(txId);
			}
			((TxMessage) message).setCommit(clientTx != null ? clientTx.isAutoCommit() : true);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Sending request:" + message + " ClientTx:" + clientTx);
		}

		Message.ResponseMessage resp = null;
		// Retries once after a topology change or client reconnect
		for (int retryCount = 0;;) {

			try {
				gridMgr.checkClusterConfigured();
				// On retry the same message object is sent again, with any transaction id already
				// set.
				resp = (Message.ResponseMessage) node.compute().apply(message, (Object) null);
				if (logger.isTraceEnabled()) {
					logger.trace("Response:" + resp + " ClientTx:" + clientTx);
				}

				if (!resp.isSuccess()) {
					// A remote RuntimeException is rethrown as it is. Any other failure result is
					// cast to Throwable and wrapped with the status text as the message.
					if (resp.getResult() instanceof RuntimeException) {
						throw (RuntimeException) resp.getResult();
					} else {
						throw new RuntimeException(resp.getStatus().toString(), (Throwable) resp.getResult());
					}
				}
				// An id is recorded only when none was attached, and the reply must then be a
				// TxResponseMessage for the cast to hold.
				if (clientTx != null && txId == null) {
					TxMessage.TxResponseMessage txResp = (TxMessage.TxResponseMessage) resp;
					clientTx.setStorageTransaction(node.getNode(), txResp.getTxId());
				}

				return (RET) resp.getResult();

			} catch (ClusterTopologyException e) {
				if (retryCount > 0) {
					throw e;
				}
				retryCount++;

				// Same single wait-and-retry rule as executeClientTransaction: a second topology
				// error or disconnect is rethrown.
				e.retryReadyFuture().get(gridMgr.getClientReconnectWaitTime());

			} catch (IgniteClientDisconnectedException ex) {
				if (retryCount > 0) {
					throw ex;
				}
				retryCount++;

				ex.reconnectFuture().get(gridMgr.getClientReconnectWaitTime());
			}
		}
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Asks the default node for metadata. Clusters with no name leave null slots and are not put
	 * in the map. The storage configuration is rebuilt from the returned bytes, and the components
	 * factory from that configuration.
	 */
	private void readDatabaseInformation() throws Exception {

		GetMetadataMessage message = new GetMetadataMessage();
		GetMetadataMessage.MetadataResponse metadataRes = getResponse(gridMgr.node(), message);
		int tot = metadataRes.getClusterCount();

		clusters = new OCluster[tot];
		// The map is cleared before refilling, so dropped names do not survive a reload.
		clusterMap.clear();

		for (int i = 0; i < tot; ++i) {
			OClusterRemote cluster = new OClusterRemote();

			int clusterId = i;
			String clusterName = metadataRes.getClusterName(clusterId);
			if (clusterName != null) {
				cluster.configure(this, clusterId, clusterName);
				if (clusterId >= clusters.length) {
					clusters = Arrays.copyOf(clusters, clusterId + 1);
				}
				clusters[clusterId] = cluster;
				clusterMap.put(clusterName, cluster);
			}
		}
		// Metadata without a cluster named "default" makes this get return null, and getId then
		// throws NullPointerException.
		defaultClusterId = clusterMap.get("default").getId();

		OStorageConfiguration storageConfiguration = new OStorageConfiguration(this);
		storageConfiguration.fromStream(metadataRes.getConfigBytes());
		this.configuration = storageConfiguration;
		componentsFactory = new OCurrentStorageComponentsFactory(configuration);

	}

	@Override
	public void close(final boolean iForce, final boolean onDelete) {
		// A call without force does nothing, so the grid connection stays open until a forced
		// close.
		if (iForce) {
			if (logger.isInfoEnabled()) {
				logger.info("Closing storage client....");
			}
			super.close(iForce, onDelete);
			// The superclass close runs before the grid manager is closed.
			gridMgr.close();

			if (logger.isInfoEnabled()) {
				logger.info("Storage client closed");
			}
		}
	}

	/**
	 * Returns null unless the thread's database has an active ClientTransaction. Requests then run
	 * outside any transaction, with the commit flag set to true.
	 */
	private static ClientTransaction currentTx() {
		ODatabaseDocumentTx conn = (ODatabaseDocumentTx) ODatabaseRecordThreadLocal.INSTANCE.get();
		OTransaction tx = conn.getTransaction();

		if (tx != null && tx.isActive() && tx instanceof ClientTransaction) {
			return (ClientTransaction) tx;
		}
		return null;
	}

	@Override
	public BigNavigableMap<Long, Record> getRecords(int clusterId) {
		// Not supported in client
		return null;
	}

	@Override
	public void createIndex(String className, String indexName, String type, ODocument metadata, String engine, String[] props) {

		// Index creation always goes to the default node.
		CreateIndexMessage message = new CreateIndexMessage(className, indexName, type, metadata, engine, props);
		StorageNode node = getNode(-1);
		getResponse(node, message);

	}

	@Override
	public void uploadSchema(String schemaPath) {

		// The path is sent unchanged, and the node interprets it.
		SchemaLoadMessage schemaLoadMessage = new SchemaLoadMessage(schemaPath);
		StorageNode node = getNode(-1);
		getResponse(node, schemaLoadMessage);
	}

	public Object sendMessage(Message message) {

		StorageNode node = getNode(-1);
		// A Message that is not a RequestMessage throws ClassCastException here; requests go to
		// the default node.
		return getResponse(node, (Message.RequestMessage) message);

	}

	@Override
	public AbstractNavigableMap getLinks(String linkName, ORID rid) {
		return null;
	}

}
