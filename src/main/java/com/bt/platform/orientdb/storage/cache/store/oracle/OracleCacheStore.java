/*
 * A final subclass of DatabaseCacheStore with an empty body, so it inherits all of its behavior
 * unchanged.
 */
package com.bt.platform.orientdb.storage.cache.store.oracle;

import com.bt.platform.orientdb.storage.cache.store.DatabaseCacheStore;

public final class OracleCacheStore extends DatabaseCacheStore {
}
