/*
 * OrientDB engine, named plocaldg, that creates DataGridStorage instances. Every storage it
 * creates shares this engine's read cache and write-cache id generator. register installs the
 * storage's record factory manager and then the engine itself. shutdown clears the shared cache
 * after the base shutdown.
 */
package com.bt.platform.orientdb.storage;

import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.engine.OEngineAbstract;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.index.hashindex.local.cache.O2QCache;
import com.orientechnologies.orient.core.index.hashindex.local.cache.OReadCache;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.cache.OSnowFlakeIdGen;
import com.orientechnologies.orient.core.storage.cache.OWriteCacheIdGen;

import java.util.Map;

/**
 * OrientDB engine of the DataGrid storage: URLs "plocaldg:&lt;path&gt;".
 * One storage per database, shared by all its connections.
 */
public final class DataGridStorageEngine extends OEngineAbstract {
  public static final String NAME = "plocaldg";

  private final OWriteCacheIdGen writeCacheIdGen = new OSnowFlakeIdGen();
  /**
   * The read cache gets the share of the disk cache left after the write part, e.g. 256 MB with a
   * 15 percent write part gives 256*1024*1024*0.85 bytes; the page size setting is multiplied by
   * 1024.
   */
  private final OReadCache readCache = new O2QCache(
      (long) (OGlobalConfiguration.DISK_CACHE_SIZE.getValueAsLong() * 1024 * 1024
          * ((100 - OGlobalConfiguration.DISK_WRITE_CACHE_PART.getValueAsInteger()) / 100.0)),
      OGlobalConfiguration.DISK_CACHE_PAGE_SIZE.getValueAsInteger() * 1024, true);

  /**
   * Registers the engine with OrientDB, with the record factories of the storage.
   */
  public static void register() {
    Orient.instance().setRecordFactoryManager(new RecordFactoryManager());
    Orient.instance().registerEngine(new DataGridStorageEngine());
  }

  @Override
  public OStorage createStorage(String url, Map<String, String> configuration) {
    // A failure is handed to OLogManager together with ODatabaseException, and null is returned if
    // that call returns.
    try {
      // Each storage gets a fresh id from the shared generator and the one shared read cache.
      return new DataGridStorage(url, url, configuration, getMode(configuration), writeCacheIdGen.nextId(), readCache);
    } catch (Throwable t) {
      OLogManager.instance().error(this, "Error on opening database: " + url, t, ODatabaseException.class);
    }
    return null;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean isShared() {
    return true;
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // The read cache outlives every storage, so it is cleared only here at engine shutdown.
    readCache.clear();
  }
}
