/*
 * Supplies an OrientDB engine that gives out one DataGridStorageClient per URL, keeping each in a
 * static map that is locked on itself for every read and write. register() puts a
 * RecordFactoryManager on the Orient singleton and then registers this engine there. createStorage
 * finds or builds the client for a URL, the two removeStorage methods drop an entry by URL or by
 * instance, and shutdown empties the map after the base shutdown.
 */
package com.bt.platform.orientdb.storage.client;

import com.bt.platform.orientdb.storage.RecordFactoryManager;
import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.engine.OEngineAbstract;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.storage.OStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * OrientDB storage client engine.
 * Shares one storage client per URL.
 */
public final class DataGridStorageClientEngine extends OEngineAbstract {
	public static final String			NAME				= "dg-client";

	/**
	 * Static, so every engine instance shares it; HashMap has no locking of its own, so any new
	 * access must also sit inside synchronized(sharedStorages).
	 */
	protected static final Map<String, DataGridStorageClient>	sharedStorages	= new HashMap<String, DataGridStorageClient>();

	/**
	 * Registers the engine with the OrientDB Engine resolver.
	 */
	public static void register() {

		Orient.instance().setRecordFactoryManager(new RecordFactoryManager());

		Orient.instance().registerEngine(new DataGridStorageClientEngine());
	}

	/**
	 * Gets a storage client, creates if not exists.
	 * @param url storage URL
	 * @param conf configuration overrides
	 */
	public OStorage createStorage(String url, final Map<String, String> conf) {
		try {

			// The lookup and the put happen under one lock, so two threads opening the same URL
			// get the same client instead of building two.
			synchronized (sharedStorages) {
				DataGridStorageClient storage = sharedStorages.get(url);

				if (storage == null) {
					storage = new DataGridStorageClient(url, url, "rw", 0);

					sharedStorages.put(url, storage);
				} 

				return storage;
			}

		} 
		catch (Throwable t) {
			// Any Throwable, including one from the client constructor, goes to the log manager
			// with ODatabaseException as the exception class; if that call returns, the method
			// returns null.
			OLogManager.instance().error(this, "Error on opening database: " + url, t, ODatabaseException.class);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.orientechnologies.orient.core.engine.OEngineAbstract#removeStorage(java.lang.String)
	 */
	public void removeStorage(String url) {
		synchronized (sharedStorages) {
			sharedStorages.remove(url);
		}
	}

	/* (non-Javadoc)
	 * @see com.orientechnologies.orient.core.engine.OEngineAbstract#removeStorage(com.orientechnologies.orient.core.storage.OStorage)
	 */
	@Override
	public void removeStorage(OStorage storage) {

		synchronized (sharedStorages) {
			// Entries are matched by identity (==), not equals. The loop breaks right after
			// remove, so the iterator is never advanced over a changed map; only the first
			// matching entry is dropped.
			for (final Map.Entry<String, DataGridStorageClient> entry : sharedStorages.entrySet()) {
				if (entry.getValue() == storage) {
					sharedStorages.remove(entry.getKey());
					break;
				}
			}	
		}
	}

	/* (non-Javadoc)
	 * @see com.orientechnologies.orient.core.engine.OEngineAbstract#shutdown()
	 */
	@Override
	public void shutdown() {
		super.shutdown();

		synchronized (sharedStorages) {
			// This only forgets the clients; no method is called on them.
			sharedStorages.clear();
		}
	}

	/* (non-Javadoc)
	 * @see com.orientechnologies.orient.core.engine.OEngineAbstract#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/* (non-Javadoc)
	 * @see com.orientechnologies.orient.core.engine.OEngineAbstract#isShared()
	 */
	@Override
	public boolean isShared() {
		return true;
	}
}
