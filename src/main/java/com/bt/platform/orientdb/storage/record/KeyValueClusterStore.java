/*
 * Stores an OrientDB cluster's records in a key-value store keyed by a Long cluster position. It
 * also keeps link stores, opened lazily by name, that map a Long key to one or more record ids.
 * configure must run before open or create, because it sets the id and name that open uses to
 * build the data path and store names. Every record operation goes through getTxMap, which returns
 * the transaction's overlay map unless the current StorageTransaction is direct, so a transaction
 * sees its own uncommitted writes. New positions come from an in-memory sequence that open resumes
 * from the last stored key.
 */
package com.bt.platform.orientdb.storage.record;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.orientdb.storage.tx.TxKeyValueStoreMap;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.common.concur.lock.OModificationLock;
import com.orientechnologies.orient.core.config.OContextConfiguration;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.config.OStorageClusterConfiguration;
import com.orientechnologies.orient.core.config.OStoragePaginatedClusterConfiguration;
import com.orientechnologies.orient.core.conflict.ORecordConflictStrategy;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OClusterEntryIterator;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.version.ORecordVersion;
import com.orientechnologies.orient.core.version.OSimpleVersion;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class KeyValueClusterStore implements OCluster, Closeable {

  private static Logger logger = Logger.getLogger(KeyValueClusterStore.class);

  private static final String DATA_ROOT = "data";
  /**
   * storeId and linkId are fixed ids at positions 0 and 1 of this cluster. They are passed to
   * StorageTransaction.getOrCreateTxStore together with the data map and the link maps
   * respectively.
   */
  private ORID storeId;
  private ORID linkId;
  private int clusterId;
  private String name;
  private DataGridStorage storage;
  private OStorageClusterConfiguration clusterConfig;
  private KeyValueStoreEnv dataStoreEnv;
  /**
   * The next position handed out by createRecord. It starts at 1, so positions begin at 1; open
   * moves it past the stored keys and truncate resets it.
   */
  private AtomicLong sequence = new AtomicLong(1);
  private KeyValueStoreMap<Long, Record> storeMap;
  private KeyValueStoreEnv linkStoreEnv;
  /**
   * Link maps opened so far, keyed by link name; getTxLinkMap fills it lazily while holding a lock
   * on this map.
   */
  private Map<String, KeyValueStoreMap<Long, ORID>> linkMaps = new HashMap<>();

  /**
   * Filler entry that pads the fixed-size position batches once no further key exists.
   */
  private static final OPhysicalPosition INVALID_POS = new OPhysicalPosition(-1, new OSimpleVersion(-1));
  private static final OPhysicalPosition[] EMPTY_POS = {};

  /**
   * Every non-empty result of the higher, lower, ceiling and floor position methods has exactly
   * this many entries.
   */
  private static final int BATCH_SIZE = 128;

  static {
    // Links ORID to the RecordGID serializer and ORawBuffer to the Record serializer in
    // Serializer.Types when the class loads, before any store is opened.
    Serializer.Types.register(ORID.class, RecordGID.SERIALIZER);
    Serializer.Types.register(ORawBuffer.class, Record.SERIALIZER);
  }

  public KeyValueClusterStore(DataGridStorage storage) {
    this.storage = storage;
  }

  /**
   * Builds a default paginated cluster configuration for a new cluster, taking the compression
   * method from the storage's context configuration.
   */
  @Override
  public void configure(OStorage iStorage, int iId, String iClusterName, Object... iParameters) throws IOException {
    this.clusterId = iId;
    this.storeId = new ORecordId(0, clusterId);
    this.linkId = new ORecordId(1, clusterId);
    this.name = iClusterName;

    final OContextConfiguration ctxCfg = storage.getConfiguration().getContextConfiguration();
    final String cfgCompression = ctxCfg.getValueAsString(OGlobalConfiguration.STORAGE_COMPRESSION_METHOD);

    this.clusterConfig = new OStoragePaginatedClusterConfiguration(storage.getConfiguration(), iId, iClusterName, null, true,
        OStoragePaginatedClusterConfiguration.DEFAULT_GROW_FACTOR, OStoragePaginatedClusterConfiguration.DEFAULT_GROW_FACTOR,
        cfgCompression, null, OStorageClusterConfiguration.STATUS.ONLINE);
  }

  /**
   * Adopts the given configuration as is, taking the cluster id and name from it instead of
   * building a new one.
   */
  @Override
  public void configure(OStorage iStorage, OStorageClusterConfiguration iConfig) throws IOException {
    this.clusterId = iConfig.getId();
    this.storeId = new ORecordId(0, clusterId);
    this.linkId = new ORecordId(1, clusterId);
    this.name = iConfig.getName();
    this.clusterConfig = iConfig;
  }

  /**
   * Opens the stores first, then records the configuration in the storage's cluster list at the
   * index of the cluster id. It appends when the list has no slot at that index; otherwise it
   * replaces that slot.
   */
  @Override
  public void create(int iStartSize) throws IOException {
    open();
    if (storage.getConfiguration().clusters.size() <= clusterConfig.getId()) {
      storage.getConfiguration().clusters.add(clusterConfig);
    } else {
      storage.getConfiguration().clusters.set(clusterConfig.getId(), clusterConfig);
    }
  }

  @Override
  public void open() throws IOException {
    // The data and link environments share one directory, root/data/<name>; the link environment
    // differs only by the _links suffix on its name.
    String dataPath = storage.getStoreRootPath() + "/" + DATA_ROOT + "/" + name;
    dataStoreEnv = storage.getKeyValueStoreEnv(name, dataPath);
    String linkName = name + "_links";
    this.linkStoreEnv = storage.getKeyValueStoreEnv(linkName, dataPath);
    KeyValueStore<Long, Record> recordStore = loadDataStore();
    this.storeMap = new KeyValueStoreMap<>(recordStore);
    // Resumes the sequence after the highest stored key: a last key of 42 makes the next new
    // record 43. An empty store leaves the current value unchanged.
    Long lastKey = storeMap.lastKey();
    if (lastKey != null) {
      if (logger.isInfoEnabled()) {
        logger.info("Store sequence set to:" + lastKey + " count:" + recordStore.count());
      }
      sequence.set(lastKey + 1);
    }
    // Only cluster ids 0 to 4 log their full contents, at debug level.
    if (clusterId < 5) {
      dumpEntries();
    }
  }

  public KeyValueStoreEnv getStoreEnv() {
    return dataStoreEnv;
  }

  @Override
  public void delete() throws IOException {
    storage.deleteKeyValueStoreEnv(dataStoreEnv);
  }

  @Override
  public int getId() {
    return clusterId;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * The position is taken from the sequence before the append, so it is used up even if the append
   * throws. recordSize stays -1 because no size is computed here, and isNew marks the value as
   * freshly created.
   */
  @Override
  public OPhysicalPosition createRecord(byte[] content, ORecordVersion recordVersion, byte recordType) throws IOException {
    // New records get the next id from the sequence
    long recordId = sequence.getAndIncrement();
    Record val = new Record(content, recordVersion, recordType);
    val.setNew(true);
    getTxMap().append(recordId, val);
    OPhysicalPosition ppos = new OPhysicalPosition(recordType);
    ppos.clusterPosition = recordId;
    ppos.recordVersion = recordVersion;
    ppos.recordSize = -1;
    return ppos;
  }

  /**
   * Always reports success; the removal goes to the transaction-visible map, and a missing
   * position is not checked here.
   */
  @Override
  public boolean deleteRecord(long clusterPosition) throws IOException {
    getTxMap().remove(clusterPosition);
    return true;
  }

  /**
   * Replaces the whole value with a new Record whose isNew flag stays false, unlike createRecord.
   */
  @Override
  public void updateRecord(long clusterPosition, byte[] content, ORecordVersion recordVersion, byte recordType) throws IOException {
    Record val = new Record(content, recordVersion, recordType);
    getTxMap().put(clusterPosition, val);
  }

  /**
   * Returns what the current transaction sees, including its own uncommitted writes.
   */
  @Override
  public ORawBuffer readRecord(long clusterPosition) {
    return getTxMap().get(clusterPosition);
  }

  /**
   * Returns the currently visible entry for the position, whatever version is passed.
   */
  public ORawBuffer readRecordIfVersionIsNotLatest(long clusterPosition, ORecordVersion recordVersion) {
    return getTxMap().get(clusterPosition);
  }

  /**
   * Returns the first and last positions, or {0, 0} when the visible map is empty; keys 3, 5 and 9
   * give {3, 9}.
   */
  public long[] getClusterDataRange() {
    AbstractNavigableMap<Long, Record> txKeyValueStoreMap = getTxMap();
    if (txKeyValueStoreMap.isEmpty()) {
      return new long[] {0, 0};
    }
    Long first = txKeyValueStoreMap.firstKey();
    Long last = txKeyValueStoreMap.lastKey();
    return new long[] {first, last};
  }

  /**
   * Walks upward from the first key strictly above the given position and fills a batch of
   * BATCH_SIZE. Once the keys run out, the remaining slots get INVALID_POS; keys 3, 5 and 9 with
   * position 3 give [5, 9, INVALID_POS, ...]. When no key lies above the position, the result is
   * the empty array.
   */
  public OPhysicalPosition[] higherPositions(OPhysicalPosition physicalPosition) {
    AbstractNavigableMap<Long, Record> txKeyValueStoreMap = getTxMap();
    OPhysicalPosition[] recordIds = new OPhysicalPosition[BATCH_SIZE];
    Long key = txKeyValueStoreMap.higherKey(physicalPosition.clusterPosition);
    if (key == null) {
      return EMPTY_POS;
    }
    recordIds[0] = new OPhysicalPosition(key);
    for (int i = 1; i < recordIds.length; i++) {
      if (key == null) {
        recordIds[i] = INVALID_POS;
      } else {
        key = txKeyValueStoreMap.higherKey(key);
        recordIds[i] = key != null ? new OPhysicalPosition(key) : INVALID_POS;
      }
    }
    return recordIds;
  }

  /**
   * Mirrors higherPositions by filling the batch from its last slot backwards. The nearest lower
   * key ends up last and the padding sits at the start: keys 3, 5 and 9 with position 9 give
   * [INVALID_POS, ..., 3, 5].
   */
  public OPhysicalPosition[] lowerPositions(OPhysicalPosition physicalPosition) {
    AbstractNavigableMap<Long, Record> txKeyValueStoreMap = getTxMap();
    OPhysicalPosition[] recordIds = new OPhysicalPosition[BATCH_SIZE];
    Long key = txKeyValueStoreMap.lowerKey(physicalPosition.clusterPosition);
    if (key == null) {
      return EMPTY_POS;
    }
    recordIds[BATCH_SIZE - 1] = new OPhysicalPosition(key);
    for (int i = BATCH_SIZE - 2; i >= 0; i--) {
      if (key == null) {
        recordIds[i] = INVALID_POS;
      } else {
        key = txKeyValueStoreMap.lowerKey(key);
        recordIds[i] = key != null ? new OPhysicalPosition(key) : INVALID_POS;
      }
    }
    return recordIds;
  }

  /**
   * Works like higherPositions, except the first key may equal the position: keys 3, 5 and 9 with
   * position 5 give [5, 9, INVALID_POS, ...].
   */
  public OPhysicalPosition[] ceilingPositions(OPhysicalPosition physicalPosition) {
    AbstractNavigableMap<Long, Record> txKeyValueStoreMap = getTxMap();
    OPhysicalPosition[] recordIds = new OPhysicalPosition[BATCH_SIZE];
    Long key = txKeyValueStoreMap.ceilingKey(physicalPosition.clusterPosition);
    if (key == null) {
      return EMPTY_POS;
    }
    recordIds[0] = new OPhysicalPosition(key);
    for (int i = 1; i < recordIds.length; i++) {
      if (key == null) {
        recordIds[i] = INVALID_POS;
      } else {
        key = txKeyValueStoreMap.higherKey(key);
        recordIds[i] = key != null ? new OPhysicalPosition(key) : INVALID_POS;
      }
    }
    return recordIds;
  }

  /**
   * Works like lowerPositions, except the last slot may hold the position itself; every later step
   * uses strictly lower keys.
   */
  public OPhysicalPosition[] floorPositions(OPhysicalPosition physicalPosition) {
    AbstractNavigableMap<Long, Record> txKeyValueStoreMap = getTxMap();
    OPhysicalPosition[] recordIds = new OPhysicalPosition[BATCH_SIZE];
    Long key = txKeyValueStoreMap.floorKey(physicalPosition.clusterPosition);
    if (key == null) {
      return EMPTY_POS;
    }
    recordIds[BATCH_SIZE - 1] = new OPhysicalPosition(key);
    for (int i = BATCH_SIZE - 2; i >= 0; i--) {
      if (key == null) {
        recordIds[i] = INVALID_POS;
      } else {
        key = txKeyValueStoreMap.lowerKey(key);
        recordIds[i] = key != null ? new OPhysicalPosition(key) : INVALID_POS;
      }
    }
    return recordIds;
  }

  public long count() {
    return getTxMap().count();
  }

  /**
   * Clears the visible map and restarts positions at 1, so ids can be handed out again after
   * truncation.
   */
  @Override
  public void truncate() throws IOException {
    getTxMap().clear();
    sequence.set(1);
  }

  /**
   * Forces both environments to disk. Each is checked for null because both stay null until open
   * assigns them.
   */
  @Override
  public void synch() throws IOException {
    if (dataStoreEnv != null) {
      dataStoreEnv.sync(true);
    }
    if (linkStoreEnv != null) {
      linkStoreEnv.sync(true);
    }
  }

  @Override
  public void close() throws IOException {
    close(true);
  }

  /**
   * Hands each environment that has been opened back to the storage for closing.
   */
  @Override
  public void close(boolean flush) throws IOException {
    if (logger.isInfoEnabled()) {
      logger.info("Closing cluster store:" + name);
    }
    if (dataStoreEnv != null) {
      storage.closeKeyValueStoreEnv(dataStoreEnv);
    }
    if (linkStoreEnv != null) {
      storage.closeKeyValueStoreEnv(linkStoreEnv);
    }
  }

  /**
   * Chooses the map that every record operation uses. A direct transaction works on storeMap
   * itself; any other transaction gets its overlay for this store, created on first use. A null
   * overlay also falls back to storeMap.
   */
  public AbstractNavigableMap<Long, Record> getTxMap() {
    StorageTransaction tx = StorageTransaction.current();
    TxKeyValueStoreMap txMap = null;
    if (!tx.isDirect()) {
      txMap = tx.getOrCreateTxStore(name, storeId, storeMap);
    }
    return txMap == null ? storeMap : txMap;
  }

  /**
   * Opens the named link store on first request and caches it; the second lookup inside the lock
   * stops two threads from opening the same store twice. The map is then wrapped in the
   * transaction's overlay the same way as in getTxMap, using linkId.
   */
  public AbstractNavigableMap<Long, ORID> getTxLinkMap(String linkName) {
    StorageTransaction tx = StorageTransaction.current();
    TxKeyValueStoreMap txMap = null;
    KeyValueStoreMap linkMap = linkMaps.get(linkName);
    if (linkMap == null) {
      synchronized (linkMaps) {
        linkMap = linkMaps.get(linkName);
        if (linkMap == null) {
          KeyValueStore linkStore = loadLinkStore(linkName);
          linkMap = new KeyValueStoreMap<Long, ORID>(linkStore);
          linkMaps.put(linkName, linkMap);
        }
      }
    }
    if (!tx.isDirect()) {
      txMap = tx.getOrCreateTxStore(linkName, linkId, linkMap);
    }
    return txMap == null ? linkMap : txMap;
  }

  /**
   * The data store uses Long positions, compared numerically, and stores values with the Record
   * serializer.
   */
  private KeyValueStore loadDataStore() {
    KeyValueStoreConfig config = dataStoreEnv.createStoreConfig();
    config.setKeyType(Long.class);
    config.setKeyComparator(KeyComparator.LONG_CMP);
    config.setKeySerializer(Serializer.LONG_SERIALIZER);
    config.setValueType(Record.class);
    config.setValSerializer(Record.SERIALIZER);
    return dataStoreEnv.openDefaultStore(config);
  }

  /**
   * Each link name is a separate named store in the link environment. Because duplicates are
   * allowed, one Long key can hold several record ids, kept in RID_CMP order.
   */
  private KeyValueStore loadLinkStore(String linkName) {
    KeyValueStoreConfig config = linkStoreEnv.createStoreConfig();
    config.setName(linkName);
    config.setAllowDuplicates(true);
    config.setKeyType(Long.class);
    config.setKeyComparator(KeyComparator.LONG_CMP);
    config.setKeySerializer(Serializer.LONG_SERIALIZER);
    config.setValueType(RecordGID.class);
    config.setValSerializer(RecordGID.SERIALIZER);
    config.setValComparator(KeyComparator.RID_CMP);
    return linkStoreEnv.openDefaultStore(config);
  }

  public OModificationLock getExternalModificationLock() {
    return null;
  }

  @Override
  public Object set(ATTRIBUTES iAttribute, Object iValue) throws IOException {
    return null;
  }

  public void convertToTombstone(long iPosition) throws IOException {

  }

  public long getTombstonesCount() {
    return 0;
  }

  public boolean hasTombstonesSupport() {
    return false;
  }

  /**
   * True only when the data directory exists and the data environment has been opened and not
   * deleted, so it is false before open.
   */
  @Override
  public boolean exists() {
    return new File(storage.getStoreRootPath() + "/" + DATA_ROOT + "/" + name).exists() && dataStoreEnv != null
        && !dataStoreEnv.isDeleted();
  }

  @Override
  public OPhysicalPosition getPhysicalPosition(OPhysicalPosition iPPosition) throws IOException {
    return iPPosition;
  }

  @Override
  public long getEntries() {
    return getTxMap().count();
  }

  /**
   * An empty cluster reports 1 as both its first and last position, the same value the sequence
   * starts from.
   */
  @Override
  public long getFirstPosition() throws IOException {
    Long firstKey = getTxMap().firstKey();
    return firstKey != null ? firstKey : 1;
  }

  @Override
  public long getLastPosition() throws IOException {
    Long lastKey = getTxMap().lastKey();
    return lastKey != null ? lastKey : 1;
  }

  public OClusterEntryIterator absoluteIterator() {
    return new OClusterEntryIterator(this);
  }

  /**
   * Hiding is a plain delete, since hasTombstonesSupport reports false.
   */
  public boolean hideRecord(long position) throws IOException {
    return deleteRecord(position);
  }

  public KeyValueStore getStore(ORID storeId) {
    return storeMap.getStore();
  }

  public void setSoftlyClosed(boolean softlyClosed) throws IOException {

  }

  public boolean wasSoftlyClosed() throws IOException {
    return false;
  }

  @Override
  public long getRecordsSize() throws IOException {
    return 0;
  }

  public boolean useWal() {
    return false;
  }

  public float recordGrowFactor() {
    return 0;
  }

  public float recordOverflowGrowFactor() {
    return 0;
  }

  public String compression() {
    return null;
  }

  public boolean isHashBased() {
    return false;
  }

  public ORecordConflictStrategy getRecordConflictStrategy() {
    return null;
  }

  /**
   * Logs the whole data map through its string form at debug level; open calls this for cluster
   * ids below 5.
   */
  public void dumpEntries() {
    logger.debug(name + " entries:" + storeMap);
  }

}
