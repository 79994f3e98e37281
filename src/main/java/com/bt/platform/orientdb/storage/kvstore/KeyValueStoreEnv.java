package com.bt.platform.orientdb.storage.kvstore;

import akka.actor.ActorRef;

import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * KeyValueStoreEnv is top level abstraction for managing one or more key-value stores.
 * A single instance of KeyValueStoreEnv can manage multiple key-value stores.
 * KeyValueStoreEnv also provides methods to create different types(schemas) of primary and secondary indexes for refactoring or re-indexing existing data.
 * In other words if user requires a new secondary index on object attribute, then existing KeyValueStoreEnv can be opened with new KeyValueStoreConfig for the new store.
 *
 * KeyValueStoreEnv is not thread safe to support MVCC like transaction model. All the methods should be invoked by a single thread
 * Multi threaded and multi environment access is permitted.
 *
 */
public abstract class KeyValueStoreEnv implements Closeable
{
	protected String envName;
	protected String path;
	protected boolean isReadOnly;
	/**
	 * Named stores, keyed by the config name and filled by openStore.
	 */
	protected Map<String,KeyValueStore> stores = new HashMap<>(4);
	/**
	 * Volatile so the double-checked locking in openDefaultStore publishes a fully opened store.
	 */
	protected volatile KeyValueStore defaultStore;
	protected KeyValueStoreTxScope txScope;

	private ActorRef writeActor;
	private boolean isDeleted;

	public String getName()
	{
		return envName;
	}

	public String getPath()
	{
		return path;
	}

	public KeyValueStore getDefaultStore()
	{
		if (defaultStore == null) {
			throw new IllegalArgumentException("Default store not opened");
		}
		return defaultStore;
	}

	public KeyValueStore getStore(String name)
	{
		KeyValueStore<?,?> store = stores.get(name);
		if (store == null) {
			throw new IllegalArgumentException("Store " + name + " not opened");
		}
		return store;
	}

	public void init(String envname, String path, KeyValueStoreTxScope txscope)
	{
		init(envname, path, false, txscope);
	}

	public void init(String envname, String path, boolean isReadOnly, KeyValueStoreTxScope txscope)
	{
		init(envname, path, isReadOnly, false, txscope);
	}

	public void init(String envname, String path, boolean isReadOnly, boolean createNew, KeyValueStoreTxScope txscope)
	{
		init(envname, path, isReadOnly, createNew, false, txscope);
	}

	/**
	 * Initialize the store.
	 */
	public void init(String envName
	, String path
	, boolean isReadOnly
	, boolean createNew
	, boolean compact
	, KeyValueStoreTxScope txScope)
	{
		this.envName = envName;
		this.path = path;
		this.isReadOnly = isReadOnly;

		// The directory must exist before open() runs; a failed mkdirs aborts init with a
		// RuntimeException.
		createDirIfNotExists();

		this.txScope = txScope;
		// A null scope means one transaction per thread.
		if (txScope == null) {
			this.txScope = new KeyValueStoreTxScope.ThreadLocalScope();
		}
		// setEnv throws if the scope is already bound, so one scope instance cannot serve two envs
		// or a second init.
		this.txScope.setEnv(this);

		open(createNew, compact);
	}

	public ActorRef getWriteActor() {
		return writeActor;
	}

	public void setWriteActor(ActorRef writeActor) {
		this.writeActor = writeActor;
	}

	/**
	 * Open the default/unnamed store for the given Value and Key types
	 */
	public KeyValueStore openDefaultStore(KeyValueStoreConfig config)
	{
		return openDefaultStore(config, false);
	}

	public KeyValueStore openDefaultStore(KeyValueStoreConfig config, boolean create)
	{
		// Only the first call validates and opens; later calls ignore their config and return the
		// existing store.
		if (defaultStore == null) {
			synchronized(this) {
				if (defaultStore == null) {
					config.validate();
					defaultStore = openKeyValueStore(config, create);
					return defaultStore;
				}
			}
		}
		return defaultStore;
	}

	/**
	 * Open a named store for the given Value and Key types
	 */
	public KeyValueStore openStore(KeyValueStoreConfig config)
	{
		return openStore(config, false);
	}

	public KeyValueStore openStore(KeyValueStoreConfig config, boolean create)
	{
		if (config.getName() == null) {
			throw new IllegalArgumentException("Store name not specified in the config");
		}

		KeyValueStore store = stores.get(config.getName());
		if (store == null) {
			synchronized(this) {
				// The lookup is repeated under the lock so two threads cannot both open the same
				// name.
				store = stores.get(config.getName());
				if (store == null) {
					config.validate();
					store = openKeyValueStore(config, create);
					// Multi-entity stores are wrapped before caching, so every caller gets the
					// wrapper.
					if (config instanceof MultiEntityStoreConfig) {
						store = new MultiEntityKeyValueStore(store);
					}
					stores.put(config.getName(), store);
				}
			}
		}
		return store;
	}

	public KeyValueStoreConfig createStoreConfig()
	{
		return new KeyValueStoreConfig();
	}

	public KeyValueStoreTxScope getTxScope()
	{
		return txScope;
	}

	public int getOpenStoreCount()
	{
		// The default store and named stores are treated as exclusive, so an open default store
		// counts as one.
		if (defaultStore != null) {
			return 1;
		} else {
			return stores.size();
		}
	}

	/**
	 * Drop all the stores
	 */
	public void drop()
	{
		// Drops the default store if it is open, otherwise every named store; either way the env
		// is marked deleted.
		if (defaultStore != null) {
			defaultStore.drop();
			defaultStore = null;
		} else {
			for (Map.Entry<String,KeyValueStore> entry : stores.entrySet())
			{
				entry.getValue().drop();
			}
			stores.clear();
		}
		isDeleted = true;
	}

	public void clear()
	{
		if (defaultStore != null) {
			defaultStore.clear();
		} else {
			for (Map.Entry<String,KeyValueStore> entry : stores.entrySet())
			{
				entry.getValue().clear();
			}
		}
	}

	protected final void checkOpen() {
		if (!isOpen()) {
			throw new IllegalStateException(envName + "store is closed");
		}
	}

	/**
	 * Close and open the environment without deleting the db
	 */
	public void reopen()
	{
		// Passes false for removeFromCache, unlike close().
		close(false);
		open(false, false);
	}

	/**
	 * Reopen the environment with different readonly property
	 */
	public void reopen(boolean readOnly)
	{
		if (isReadOnly == readOnly) {
			return;
		}
		close(false);
		// The flag changes between close and open, so open() sees the new mode.
		isReadOnly = readOnly;
		open(false, false);
	}

	@Override
	public void close()
	{
		close(true);
	}

	public abstract void close(boolean removeFromCache);

	public abstract boolean isOpen();

	public boolean isDeleted()
	{
		return(isDeleted);
	}

	@Override
	public int hashCode() {
		// Identity is envName alone, so init must run before the env is used as a map key.
		return envName.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		return envName.equals(((KeyValueStoreEnv)o).envName);
	}

	@Override
	public String toString()
	{
		return envName;
	}

	protected abstract void open(boolean createNew, boolean compact);

	protected abstract KeyValueStore openKeyValueStore(KeyValueStoreConfig config, boolean create);

	public abstract void sync(boolean disableCompact);

	public abstract long getStoreVersion();

	public abstract void releaseStoreVersion(long storeReadVersion);

	public KeyValueStoreTx getTx()
	{
		// Asks the scope for a read-only transaction; an active transaction already in the scope
		// is returned as is.
		return txScope.getTransaction(true);
	}

	/**
	 * Internal method to create transaction. Can be used by TxScope to create transactonal context. DO NOT access this method directly
	 */
	protected abstract KeyValueStoreTx createTx(long storeReadVersion);

	protected abstract KeyValueStoreTx createTx();

	public abstract void logStats();

	public abstract void compact();

	private void createDirIfNotExists()
	{
		File f = new File(path);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				throw new RuntimeException("Unable to create directory:" + path);
			}
		}
	}
}
