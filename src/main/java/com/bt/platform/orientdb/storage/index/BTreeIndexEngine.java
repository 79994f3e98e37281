package com.bt.platform.orientdb.storage.index;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.orientdb.storage.record.RecordGID;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.orientdb.storage.tx.TxKeyValueStoreMap;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.common.concur.resource.OSharedResourceAdaptiveExternal;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OCompositeIndexDefinition;
import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndexAbstractCursor;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.index.OIndexDefinition;
import com.orientechnologies.orient.core.index.OIndexEngine;
import com.orientechnologies.orient.core.index.OIndexKeyCursor;
import com.orientechnologies.orient.core.index.ORuntimeKeyIndexDefinition;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ORecordBytes;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OrientDB index engine to support BTree based local store
 * indexes: 
 *   -- INDEX: store the key value pairs (key, rid)  
 *   -- NULLS: store the null or blank key  
 *  
 */
public final class BTreeIndexEngine<V> extends OSharedResourceAdaptiveExternal implements OIndexEngine<V> {

	private static Logger logger = Logger.getLogger(BTreeIndexEngine.class);
	public static final int VERSION = 1;

	private static enum PartialKeyMode {
		NONE, HIGHEST_BOUNDARY, LOWEST_BOUNDARY
	}

	// hold all index engines currently opened. cache 
	private static Map<Long, BTreeIndexEngine> indexEngines = new ConcurrentHashMap<Long, BTreeIndexEngine>();
	// index store root directory 
	private static final String INDEX_ROOT = "index";
	// index store name used in DB environment. DBStore -> index.INDEX
	public static final String INDEX_STORE_NAME = "INDEX";
	// null store name used in DB environment. DBStore -> index.NULLS
	public static final String NULLS_STORE_NAME = "NULLS";

	private String indexName;
	private String nullStoreName;
	private int keyCount;
	private OIndexDefinition indexDef;
	private DataGridStorage storage;
	private boolean isUnique;
	private int version;
	private ORID identity;
	private ORID nullStoreIdentity;
	private boolean isLoaded;
	private boolean isStringKey;

	// local stores
	private KeyValueStoreEnv indexStoreEnv;

	private KeyValueStoreMap<Object, OIdentifiable> indexStoreMap;

	// store map for NULL storage
	private KeyValueStoreMap<Object, OIdentifiable> nullIndexStoreMap;

	BTreeIndexEngine(DataGridStorage storage, boolean isUnique, int version) {
		super(OGlobalConfiguration.ENVIRONMENT_CONCURRENT.getValueAsBoolean(),
				OGlobalConfiguration.MVRBTREE_TIMEOUT.getValueAsInteger(), true);

		this.storage = storage;
		this.isUnique = isUnique;
		this.version = version;
	}

	@Override
	public void init() {
		// do nothing
	}

	@Override
	public void flush() {
		// do nothing
	}

	/**
	 * Saves an empty bytes record in the index cluster only to get an identity. Its cluster
	 * position then keys the engine in indexEngines.
	 */
	public void create(String indexName, final OIndexDefinition indexDefinition, final String clusterIndexName, final OStreamSerializer valueSerializer,
			boolean isAutomatic) {
		acquireExclusiveLock();
		try {
			final ORecordBytes identityRecord = new ORecordBytes();
			ODatabaseDocumentInternal database = ODatabaseRecordThreadLocal.INSTANCE.get();
			database.save(identityRecord, clusterIndexName);

			identity = identityRecord.getIdentity();
			// The null store reuses the cluster position of the index identity and only changes
			// the cluster id, so one saved record yields the transaction identities of both
			// stores.
			nullStoreIdentity = new ORecordId(2, identity.getClusterPosition());

			if (logger.isInfoEnabled()) {
				if (isUnique)
					logger.info("Created BTree unique index:" + indexName);
				else
					logger.info("Created BTree index:" + indexName);
			}

			// load it 
			load(identity, indexName, indexDefinition, valueSerializer, isAutomatic);
		} finally {
			releaseExclusiveLock();
		}
	}

	@Override
	public void delete() {
		acquireExclusiveLock();
		try {
			// close the index sotre and remove it 
			storage.deleteKeyValueStoreEnv(indexStoreEnv);
			// Clearing the flag lets a later load reopen the store.
			isLoaded = false;
		} finally {
			releaseExclusiveLock();
		}

	}

	@Override
	public void deleteWithoutLoad(String indexName) {
		// do nothing
	}

	@Override
	public void load(ORID indexRid, String indexName, OIndexDefinition indexDefinition, OStreamSerializer valueSerializer, boolean isAutomatic) {
		// load it only when not loaded 
		if (isLoaded)
			return;

		acquireExclusiveLock();
		try {
			// init
			this.indexName = indexName;
			// The null store name and identity must be set before any transactional call, because
			// getTransactionalNullIndexMap keys its per-transaction view on them.
			this.nullStoreName = indexName + "_" + NULLS_STORE_NAME;

			identity = indexRid;
			nullStoreIdentity = new ORecordId(2, indexRid.getClusterPosition());
			// indexDef must be assigned before loadIndexStore, which derives key type, comparator
			// and serializer from it.
			this.indexDef = indexDefinition;

			// init index store 
			String indexPath = storage.getStoreRootPath() + "/" + INDEX_ROOT;
			indexStoreEnv = storage.getKeyValueStoreEnv(indexName, indexPath);

			// load index store 
			loadIndexStore();

			// set key count 
			if (indexDefinition == null || indexDefinition instanceof ORuntimeKeyIndexDefinition)
				keyCount = 1;
			else
				keyCount = indexDefinition.getTypes().length;

			// Registration happens before isLoaded is set, so getStore can find the engine as soon
			// as it counts as loaded.
			indexEngines.put(identity.getClusterPosition(), this);
			isLoaded = true;

			if (logger.isInfoEnabled()) {
				String isComposite = indexDefinition instanceof OCompositeIndexDefinition ? "[COMPOSITE]" : "";
				String unique = isUnique ? "[UNIQUE]" : "[NOTUNIQUE]";
				String identityStr = "[" + identity + "] ";
				logger.info("Loaded BTree index:" + indexName + identityStr + unique + isComposite + " Fields:" + indexDefinition.getFields());
			}
		} finally {
			releaseExclusiveLock();
		}
	}

	@Override
	public boolean contains(Object key) {
		if (!isNullKey(key))
			return getTransactionalIndexMap().containsKey(key);

		// null or blank key handling 
		return getTransactionalNullIndexMap().containsKey(0);
	}

	@Override
	public boolean remove(Object key) {
		// In a non-unique index this drops every RID under the key. The result is true whether or
		// not anything was removed.
		if (isNullKey(key)) {
			getTransactionalNullIndexMap().remove(0);
		} else {
			getTransactionalIndexMap().remove(key);
		}
		return true;
	}

	@Override
	public ORID getIdentity() {
		return identity;
	}

	@Override
	public void clear() {
		// Both stores are cleared, so null and blank keys are removed as well.
		getTransactionalIndexMap().clear();
		getTransactionalNullIndexMap().clear();
	}

	@Override
	public void close() {
		if (logger.isInfoEnabled())
			logger.info("Closing index engine:" + indexName);

		storage.closeKeyValueStoreEnv(indexStoreEnv);
		// As in delete, clearing the flag allows a later load to reopen the environment.
		isLoaded = false;
	}

	@Override
	public V get(Object key) {
		V result = null;
		// check key is null of blank 
		if (isNullKey(key)) {
			if (isUnique) {
				result = (V) getTransactionalNullIndexMap().get(0);
			} else {
				// The returned key set holds the RIDs stored under the null key.
				AbstractNavigableMap<OIdentifiable, OIdentifiable> map = getTransactionalNullIndexMap().<OIdentifiable, OIdentifiable>getValues(0);
				if (map != null)
					result = (V) map.keySet();
			}

		} else {
			// normal key 
			if (isUnique) {
				result = (V) getTransactionalIndexMap().get(key);
			} else {
				AbstractNavigableMap<OIdentifiable, OIdentifiable> map = getTransactionalIndexMap()
						.<OIdentifiable, OIdentifiable>getValues(key);
				if (map != null && !map.isEmpty()) // a key without values is absent (OrientDB's cursors need null)
					result = (V) map.keySet();
			}
		}

		return result;
	}

	@Override
	public void put(Object key, V value) {
		if (isNullKey(key)) {
			// null key without duplicate support 
			if (value instanceof OIdentifiable) {
				if (isUnique)
					getTransactionalNullIndexMap().putIfAbsent(0, (OIdentifiable) value);
				else
					getTransactionalNullIndexMap().<OIdentifiable, OIdentifiable>getValues(0).putIfAbsent((OIdentifiable) value, null);
			}
		} else {
			// Non-unique puts whose value is not an OIdentifiable are dropped. Unique puts always
			// cast the value.
			if (isUnique || value instanceof OIdentifiable) {
				if (isUnique)
					getTransactionalIndexMap().putIfAbsent(key, (OIdentifiable) value);
				else
					getTransactionalIndexMap().<OIdentifiable, OIdentifiable>getValues(key).putIfAbsent((OIdentifiable) value, null);
			}
		}
	}

	@Override
	public Object getFirstKey() {
		// Null and blank keys live in the null store, so they are never returned here or by
		// getLastKey.
		return getTransactionalIndexMap().firstKey();
	}

	@Override
	public Object getLastKey() {
		return getTransactionalIndexMap().lastKey();
	}

	@Override
	public OIndexCursor iterateEntriesBetween(Object rangeFrom, boolean fromInclusive, Object rangeTo, boolean toInclusive, boolean ascSortOrder,
			ValuesTransformer<V> transformer) {
		// adjust to/from key
		rangeFrom = ascSortOrder ? enhanceFromCompositeKeyBetweenAsc(rangeFrom, fromInclusive) : enhanceFromCompositeKeyBetweenDesc(rangeFrom, fromInclusive);
		rangeTo = ascSortOrder ? enhanceToCompositeKeyBetweenAsc(rangeTo, toInclusive) : enhanceToCompositeKeyBetweenDesc(rangeTo, toInclusive);

		// make the NavigableMap
		NavigableMap subMap = getTransactionalIndexMap().subMap(rangeFrom, fromInclusive, rangeTo, toInclusive);

		// reverse if required 
		if (!ascSortOrder)
			subMap = subMap.descendingMap();

		// conditional create the cursor instance 
		if (isUnique)
			return new SingleValueIndexCursorImpl(subMap.entrySet().iterator());
		else
			return new MultiValueIndexCursorImpl(subMap.entrySet().iterator());
	}

	@Override
	public OIndexCursor iterateEntriesMajor(Object fromKey, boolean isInclusive, boolean ascSortOrder, ValuesTransformer<V> transformer) {
		// adjust to/from key
		fromKey = ascSortOrder ? enhanceCompositeKeyMajorAsc(fromKey, isInclusive) : enhanceCompositeKeyMajorDesc(fromKey, isInclusive);

		// from inclusive flag
		boolean fromInclusive = isInclusive;

		// make the NavigableMap
		NavigableMap subMap = getTransactionalIndexMap().subMap(fromKey, fromInclusive, null, false);

		// reverse if required 
		if (!ascSortOrder)
			subMap = subMap.descendingMap();

		// conditional create the cursor instance 
		if (isUnique)
			return new SingleValueIndexCursorImpl(subMap.entrySet().iterator());
		else
			return new MultiValueIndexCursorImpl(subMap.entrySet().iterator());
	}

	@Override
	public OIndexCursor iterateEntriesMinor(Object toKey, boolean isInclusive, boolean ascSortOrder, final ValuesTransformer<V> transformer) {
		// adjust to/from key
		toKey = ascSortOrder ? enhanceCompositeKeyMinorAsc(toKey, isInclusive) : enhanceCompositeKeyMinorDesc(toKey, isInclusive);

		// to inclusive flag 
		boolean toInclusive = isInclusive;

		// make the NavigableMap
		NavigableMap subMap = getTransactionalIndexMap().subMap(null, false, toKey, toInclusive);

		if (!ascSortOrder)
			subMap = subMap.descendingMap();

		// conditional create the cursor instance 
		if (isUnique)
			return new SingleValueIndexCursorImpl(subMap.entrySet().iterator());
		else
			return new MultiValueIndexCursorImpl(subMap.entrySet().iterator());
	}

	@Override
	public OIndexCursor cursor(ValuesTransformer<V> valuesTransformer) {
		// conditional create the cursor instance 
		if (isUnique)
			return new SingleValueIndexCursorImpl(getTransactionalIndexMap().entrySet().iterator());
		else
			return new MultiValueIndexCursorImpl(getTransactionalIndexMap().entrySet().iterator());
	}

	@Override
	public OIndexCursor descCursor(ValuesTransformer<V> valuesTransformer) {
		// conditional create the cursor instance 
		if (isUnique)
			return new SingleValueIndexCursorImpl(getTransactionalIndexMap().descendingMap().entrySet().iterator());
		else
			return new MultiValueIndexCursorImpl(getTransactionalIndexMap().descendingMap().entrySet().iterator());
	}

	@Override
	public OIndexKeyCursor keyCursor() {
		// conditional create the cursor instance 
		if (isUnique)
			return new SingleValueIndexCursorImpl(getTransactionalIndexMap().entrySet().iterator());
		else
			return new MultiValueIndexCursorImpl(getTransactionalIndexMap().entrySet().iterator());
	}

	@Override
	public long size(ValuesTransformer<V> valuesTransformer) {
		// Counts only the main store. Null and blank keys are not included.
		return getTransactionalIndexMap().count();
	}

	@Override
	public boolean hasRangeQuerySupport() {
		return true;
	}

	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * Get the linked index store 
	 * @param indexId the root RID for index data
	 * @return the linked index store 
	 */
	public static KeyValueStore getStore(ORID indexId) {
		// search the index store by rid 
		BTreeIndexEngine indexEngine = indexEngines.get(indexId.getClusterPosition());

		// check the index store type 
		if (indexId.getClusterId() == -1) {
			return indexEngine.getIndexStore();
		} else if (indexId.getClusterId() == 1) {
			return indexEngine.getNullIndexStore();
		} else {
			throw new RuntimeException("Invalid index store Id:" + indexId);
		}
	}

	/**
	 * Get index store 
	 * @return the internal linked physical store 
	 */
	public KeyValueStore getIndexStore() {
		return indexStoreMap.getStore();
	}

	/**
	 * Get null store 
	 * @return the internal linked physical null store 
	 */
	public KeyValueStore getNullIndexStore() {
		return nullIndexStoreMap.getStore();
	}

	private Object enhanceCompositeKeyMajorAsc(Object key, boolean inclusive) {
		final PartialKeyMode partialSearchMode;
		if (inclusive)
			partialSearchMode = PartialKeyMode.LOWEST_BOUNDARY;
		else
			partialSearchMode = PartialKeyMode.HIGHEST_BOUNDARY;

		return enhanceCompositeKey(key, partialSearchMode);
	}

	private Object enhanceCompositeKeyMajorDesc(Object key, boolean inclusive) {
		final PartialKeyMode partialSearchMode;
		if (inclusive)
			partialSearchMode = PartialKeyMode.LOWEST_BOUNDARY;
		else
			partialSearchMode = PartialKeyMode.HIGHEST_BOUNDARY;

		return enhanceCompositeKey(key, partialSearchMode);
	}

	private Object enhanceCompositeKeyMinorDesc(Object key, boolean inclusive) {
		final PartialKeyMode partialSearchMode;
		if (inclusive)
			partialSearchMode = PartialKeyMode.HIGHEST_BOUNDARY;
		else
			partialSearchMode = PartialKeyMode.LOWEST_BOUNDARY;

		return enhanceCompositeKey(key, partialSearchMode);
	}

	private Object enhanceCompositeKeyMinorAsc(Object key, boolean inclusive) {
		final PartialKeyMode partialSearchMode;
		if (inclusive)
			partialSearchMode = PartialKeyMode.HIGHEST_BOUNDARY;
		else
			partialSearchMode = PartialKeyMode.LOWEST_BOUNDARY;

		return enhanceCompositeKey(key, partialSearchMode);
	}

	/**
	 * An exclusive upper bound uses LOWEST_BOUNDARY so every key that shares the given prefix is
	 * left out.
	 */
	private Object enhanceToCompositeKeyBetweenAsc(Object keyTo, boolean toInclusive) {
		final PartialKeyMode partialSearchModeTo;
		if (toInclusive)
			partialSearchModeTo = PartialKeyMode.HIGHEST_BOUNDARY;
		else
			partialSearchModeTo = PartialKeyMode.LOWEST_BOUNDARY;

		return enhanceCompositeKey(keyTo, partialSearchModeTo);
	}

	/**
	 * An exclusive lower bound uses HIGHEST_BOUNDARY so every key that shares the given prefix is
	 * skipped, not only the exact match.
	 */
	private Object enhanceFromCompositeKeyBetweenAsc(Object keyFrom, boolean fromInclusive) {
		final PartialKeyMode partialSearchModeFrom;
		if (fromInclusive)
			partialSearchModeFrom = PartialKeyMode.LOWEST_BOUNDARY;
		else
			partialSearchModeFrom = PartialKeyMode.HIGHEST_BOUNDARY;

		return enhanceCompositeKey(keyFrom, partialSearchModeFrom);
	}

	/**
	 * The Desc variants pick the same modes as the Asc ones because the bounds are applied to the
	 * ascending map and descendingMap() is taken only afterwards.
	 */
	private Object enhanceToCompositeKeyBetweenDesc(Object keyTo, boolean toInclusive) {
		final PartialKeyMode partialSearchModeTo;
		if (toInclusive)
			partialSearchModeTo = PartialKeyMode.HIGHEST_BOUNDARY;
		else
			partialSearchModeTo = PartialKeyMode.LOWEST_BOUNDARY;

		return enhanceCompositeKey(keyTo, partialSearchModeTo);
	}

	private Object enhanceFromCompositeKeyBetweenDesc(Object keyFrom, boolean fromInclusive) {
		final PartialKeyMode partialSearchModeFrom;
		if (fromInclusive)
			partialSearchModeFrom = PartialKeyMode.LOWEST_BOUNDARY;
		else
			partialSearchModeFrom = PartialKeyMode.HIGHEST_BOUNDARY;

		return enhanceCompositeKey(keyFrom, partialSearchModeFrom);
	}

	/**
	 * Pads a partial composite key to keyCount parts so it can bound a range. Example: keyCount 3,
	 * key (a) with HIGHEST_BOUNDARY gives (a, GREATER, GREATER), which sorts after every (a, x,
	 * y); LOWEST_BOUNDARY gives (a, LESS, LESS), which sorts before all of them. Non-composite
	 * keys, full-length keys and single-field indexes pass through unchanged.
	 */
	private Object enhanceCompositeKey(Object key, PartialKeyMode partialSearchMode) {
		if (!(key instanceof OCompositeKey))
			return key;

		final OCompositeKey compositeKey = (OCompositeKey) key;
		if (keyCount == 1 || compositeKey.getKeys().size() == keyCount || partialSearchMode.equals(PartialKeyMode.NONE))
			return key;

		final OCompositeKey fullKey = new OCompositeKey(compositeKey);
		final int itemsToAdd = keyCount - fullKey.getKeys().size();

		final Object keyItem;
		if (partialSearchMode.equals(PartialKeyMode.HIGHEST_BOUNDARY))
			keyItem = KeyComparator.ALWAYS_GREATER_KEY;
		else
			keyItem = KeyComparator.ALWAYS_LESS_KEY;

		for (int i = 0; i < itemsToAdd; i++)
			fullKey.addKey(keyItem);

		return fullKey;
	}

	/**
	 * Load out store by mapping them as OrientDB index related concepts. 
	 */
	private void loadIndexStore() {
		// create the INDEX store (Primary store INDEX)
		KeyValueStoreConfig config = indexStoreEnv.createStoreConfig();
		config.setName(INDEX_STORE_NAME);

		// populate the config 
		populateIndexConfig(config);

		// init the index store map 
		KeyValueStore indexKeyValueStore = indexStoreEnv.openStore(config);
		indexStoreMap = new KeyValueStoreMap<Object, OIdentifiable>(indexKeyValueStore);

		// create the null store 
		config = indexStoreEnv.createStoreConfig();
		// populate the null config 
		populateNullConfig(config);
		config.setName(NULLS_STORE_NAME);

		// init the index null store map 
		KeyValueStore indexNullStore = indexStoreEnv.openStore(config);
		nullIndexStoreMap = new KeyValueStoreMap<Object, OIdentifiable>(indexNullStore);
	}

	private void populateIndexConfig(KeyValueStoreConfig config) {
		// set allow duplicates config according to unique flag set on index engine
		config.setAllowDuplicates(!isUnique);

		// get the key type from Definiton
		Class keyType = getKeyType(indexDef);
		config.setKeyType(keyType);

		// set the key comparator
		config.setKeyComparator(getKeyComparator(keyType));
		config.setKeySerializer(getKeySerializer(indexDef, keyType));

		// set the value type to RID always
		config.setValueType(ORID.class);
		config.setValComparator(KeyComparator.RID_CMP);
		config.setValSerializer(RecordGID.SERIALIZER);
	}

	private void populateNullConfig(KeyValueStoreConfig config) {
		// set allow duplicates config according to unique flag set on index engine
		config.setAllowDuplicates(!isUnique);

		// key is set to java Integer 
		config.setKeyType(Integer.class);
		config.setKeyComparator(KeyComparator.INT_CMP);
		config.setKeySerializer(Serializer.INT_SERIALIZER);

		// value is OIdentifiable
		config.setValueType(ORID.class);
		config.setValComparator(KeyComparator.RID_CMP);
		config.setValSerializer(RecordGID.SERIALIZER);
	}

	/**
	 * Get the index Java class type from the index definition 
	 */
	private Class getKeyType(OIndexDefinition indexDef) {
		if (indexDef instanceof OCompositeIndexDefinition) {
			return OCompositeKey.class;
		} else {
			// extract the key 
			OType type = indexDef.getTypes()[0];
			// mark of this key is String
			isStringKey = type == OType.STRING;

			// conver to default Java type class
			return type.getDefaultJavaType();
		}
	}

	/**
	 * Check for null or blank key. String key is checked for blank value "" mapped to null store. 
	 */
	private boolean isNullKey(Object key) {
		// check key before processing
		if (key == null || (isStringKey && ((String) key).length() == 0))
			return true;

		return false;
	}

	/**
	 * Get the Serializer used by KeyValueStoreConfig based on DB index Java key class type.
	 */
	private Serializer<?> getKeySerializer(OIndexDefinition indexDef, Class keyType) {
		// One serializer and comparator are added per field type in definition order, so the parts
		// of a composite key must follow that order.
		if (indexDef instanceof OCompositeIndexDefinition) {
			// build sub type individually
			Serializer.CompositeSerializer ser = new Serializer.CompositeSerializer();
			OType[] types = indexDef.getTypes();
			for (int i = 0; i < types.length; i++) {
				// extract java class from type
				Class compKeyType = types[i].getDefaultJavaType();

				// get serlizei by type
				Serializer keySer = Serializer.Types.getSerializer(compKeyType);
				// get comparator by type 
				KeyComparator keyComp = KeyComparator.getComparator(compKeyType);

				// add serial and comparator for each type in composite
				ser.addKeySerializer(keySer, keyComp);
			}
			return ser;
		} else
			return Serializer.Types.getSerializer(keyType);
	}

	/**
	 * Get KeyComparator by java type.
	 */
	public KeyComparator<?> getKeyComparator(Class keyType) {
		return KeyComparator.getComparator(keyType);
	}

	/**
	 * Outside a direct transaction every read and write goes through a per-transaction view keyed
	 * by indexName and identity and layered over the loaded map. Otherwise the loaded map is used
	 * as is.
	 */
	private AbstractNavigableMap<Object, OIdentifiable> getTransactionalIndexMap() {
		StorageTransaction tx = StorageTransaction.current();
		TxKeyValueStoreMap<Object, OIdentifiable> txMap = null;

		// check it for tx enabled 
		if (!tx.isDirect())
			txMap = tx.getOrCreateTxStore(indexName, identity, indexStoreMap);

		// use it if available else using the loaded No TX map
		return txMap == null ? indexStoreMap : txMap;
	}

	private AbstractNavigableMap<Object, OIdentifiable> getTransactionalNullIndexMap() {
		StorageTransaction tx = StorageTransaction.current();
		TxKeyValueStoreMap<Object, OIdentifiable> txMap = null;

		// check it for tx enabled 
		if (!tx.isDirect())
			txMap = tx.getOrCreateTxStore(nullStoreName, nullStoreIdentity, nullIndexStoreMap);

		// use it if available else using the loaded No TX map
		return txMap == null ? nullIndexStoreMap : txMap;
	}

	/**
	 * The cursor instance for not unique index engine. 
	 *
	 */
	final class MultiValueIndexCursorImpl extends OIndexAbstractCursor implements OIndexKeyCursor {
		private Iterator<Map.Entry<Object, OIdentifiable>> iter;

		// holding entry key and value for cursor only. 
		private Iterator<OIdentifiable> valIter;

		// key only
		private Object key;

		public MultiValueIndexCursorImpl(Iterator<Map.Entry<Object, OIdentifiable>> iter) {
			this.iter = iter;
		}

		/**
		 * Produces one entry per RID. key and valIter carry over between calls, so the remaining
		 * RIDs of the current key come out before the next key. Keys with no values are skipped.
		 */
		@Override
		public Map.Entry<Object, OIdentifiable> nextEntry() {
			if (valIter != null && valIter.hasNext())
				return new EntryImpl(key, valIter.next());

			// no more values exits for current key?
			while (iter.hasNext()) {
				Map.Entry<Object, OIdentifiable> entry = iter.next();
				key = entry.getKey();

				// The value map is looked up again through the current transaction for each key,
				// so the cursor must be read in the same transaction context that created it.
				AbstractNavigableMap<OIdentifiable, OIdentifiable> valueMap = getTransactionalIndexMap()
						.<OIdentifiable, OIdentifiable>getValues(key);

				// get the values
				valIter = valueMap.keySet().iterator();

				// check the vals under the key 
				if (valIter.hasNext())
					return new EntryImpl(key, valIter.next());
			}

			// end of loop 
			return null;
		}

		@Override
		public Object next(int prefetchSize) {
			if (iter.hasNext()) {
				final Map.Entry<Object, OIdentifiable> entry = iter.next();
				return entry.getKey();
			}
			return null;
		}
	}

	/**
	 * The cursor instance for unique index engine. 
	 *
	 */
	final class SingleValueIndexCursorImpl extends OIndexAbstractCursor implements OIndexKeyCursor {
		private Iterator<Map.Entry<Object, OIdentifiable>> iter;

		public SingleValueIndexCursorImpl(Iterator<Map.Entry<Object, OIdentifiable>> iter) {
			this.iter = iter;
		}

		@Override
		public Map.Entry<Object, OIdentifiable> nextEntry() {
			if (iter.hasNext()) {
				// Returns the store's own entry, with no copy.
				return iter.next();
			}

			// end of loop
			return null;
		}

		@Override
		public Object next(int prefetchSize) {
			if (iter.hasNext()) {
				final Map.Entry<Object, OIdentifiable> entry = iter.next();
				return entry.getKey();
			}
			return null;
		}
	}

	/**
	 * Custom entry implementation 
	 *
	 */
	static final class EntryImpl implements Map.Entry<Object, OIdentifiable> {
		Object key;
		OIdentifiable val;

		EntryImpl() {
		}

		EntryImpl(Object key, OIdentifiable val) {
			this.key = key;
			this.val = val;
		}

		@Override
		public Object getKey() {
			return key;
		}

		@Override
		public OIdentifiable getValue() {
			return val;
		}

		void setKey(Object key) {
			this.key = key;
		}

		@Override
		public OIdentifiable setValue(OIdentifiable value) {
			OIdentifiable old = val;
			val = value;
			return old;
		}

	}
}
