/*
 * Starts one Ignite node whose transactional PERSON cache reads and writes through an
 * OracleCacheStore, which sits on an in-memory H2 database in Oracle mode. The tests then check
 * the table's rows directly over JDBC. The store takes its connection settings from system
 * properties, and the row and nextSequence helpers use the same URL, so they see the table the
 * store writes. The cache and database are shared by every test in the class and are torn down
 * only after the last one, so each test uses its own keys.
 */
package com.bt.platform.orientdb.storage.cache.store.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bt.platform.orientdb.storage.cache.store.DatabaseCacheStore;
import com.bt.platform.orientdb.storage.record.Record;
import com.orientechnologies.orient.core.version.OSimpleVersion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import javax.cache.configuration.FactoryBuilder;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.transactions.Transaction;
import org.apache.ignite.util.AttributeNodeFilter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OracleCacheStore as the read-through/write-through store of an Ignite cache, against H2 in Oracle mode.
 */
public class OracleCacheStoreTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open. Rows
	 * the store writes therefore survive between its connections and the short-lived ones the
	 * helpers open.
	 */
	static final String URL = "jdbc:h2:mem:cachestore;MODE=Oracle;DB_CLOSE_DELAY=-1";

	static Ignite ignite;
	static IgniteCache<Long, Record> cache;

	@BeforeClass
	public static void start() {
		// These are set before the store is created and initialised, since the store is given no
		// URL or credentials in any other way.
		System.setProperty(DatabaseCacheStore.URL_PROPERTY, URL);
		System.setProperty(DatabaseCacheStore.USER_PROPERTY, "sa");
		System.setProperty(DatabaseCacheStore.PASSWORD_PROPERTY, "");
		OracleCacheStore store = new OracleCacheStore();
		store.init(null, "PERSON", null); // no DataGrid storage: the store does not use it

		IgniteConfiguration igniteCfg = Ignition.loadSpringBean(
			OracleCacheStoreTest.class.getResource("/unittest/gridgain/example-ignite.xml"), "ignite.cfg");
		igniteCfg.setIgniteInstanceName("cachestore");
		// The user attribute marks this node so that the AttributeNodeFilter below can place the
		// cache on it alone.
		igniteCfg.setUserAttributes(Collections.singletonMap("cachestore", true));
		ignite = Ignition.start(igniteCfg);
		CacheConfiguration<Long, Record> cfg = new CacheConfiguration<>("PERSON");
		// Transactional atomicity is needed for the explicit Ignite transaction in
		// rowsAppearOnCommit.
		cfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
		cfg.setNodeFilter(new AttributeNodeFilter("cachestore", true)); // this node only
		// The singleton factory hands the cache the instance that was already initialised for
		// PERSON, rather than having the cache build a fresh store.
		cfg.setCacheStoreFactory(new FactoryBuilder.SingletonFactory<>(store));
		cfg.setReadThrough(true);
		cfg.setWriteThrough(true);
		cache = ignite.createCache(cfg);
	}

	@AfterClass
	public static void stop() {
		cache.destroy(); // not left behind on other nodes of the ring
		ignite.close();
	}

	static Record record(String content, int version) {
		// getBytes and the new String in row both use the platform charset, so content read back
		// from the table compares equal.
		return new Record(content.getBytes(), new OSimpleVersion(version), (byte) 100);
	}

	/** The row's VERSION and VALUE, or null when there is none. */
	static String row(long id) throws SQLException {
		try (Connection conn = DriverManager.getConnection(URL, "sa", "");
			ResultSet rs = conn.createStatement().executeQuery("select VERSION, VALUE from PERSON where ENTITYID=" + id)) {
			// Both columns go into one string, so a single assertEquals checks them; record("one",
			// 1) reads back as "1:one".
			return rs.next() ? rs.getInt(1) + ":" + new String(rs.getBytes(2)) : null;
		}
	}

	/**
	 * Each call draws a new value, so the sequence advances every time this runs.
	 */
	static long nextSequence() throws SQLException {
		try (Connection conn = DriverManager.getConnection(URL, "sa", "");
			ResultSet rs = conn.createStatement().executeQuery("SELECT SEQ_PERSON.NEXTVAL FROM DUAL")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	public void putWritesGetLoadsRemoveDeletes() throws Exception {
		assertEquals(1, nextSequence()); // init made the sequence
		cache.put(1L, record("one", 1));
		assertEquals("1:one", row(1));
		// clear drops the cached entries without touching the store, so the following get has to
		// load the row through the store.
		cache.clear();
		assertArrayEquals("one".getBytes(), cache.get(1L).getRecordContent());
		cache.remove(1L);
		assertNull(row(1));
		cache.clear();
		// With the row deleted and the cache cleared, read-through finds nothing and get returns
		// null.
		assertNull(cache.get(1L));
	}

	@Test
	public void updateBumpsVersion() throws Exception {
		cache.put(2L, record("two", 1));
		// The second put overwrites the same ENTITYID row, so the table holds version 2 and
		// "deux", not two rows.
		cache.put(2L, record("deux", 2));
		assertEquals("2:deux", row(2));
		cache.clear();
		assertEquals(2, cache.get(2L).getVersion());
	}

	@Test
	public void removeOfMissingKey() throws Exception {
		// Removing a key that has no row must not throw, and must leave no row behind.
		cache.remove(99L);
		assertNull(row(99));
	}

	@Test
	public void initAgainFindsTheTable() {
		// Passes if init raises nothing, that is, if the mixed-case name is matched to the
		// existing PERSON table.
		new OracleCacheStore().init(null, "Person", null); // a restart, the class named as OrientDB spells it: no new table
	}

	@Test
	public void rowsAppearOnCommit() throws Exception {
		try (Transaction tx = ignite.transactions().txStart()) {
			cache.put(10L, record("ten", 1));
			cache.put(11L, record("eleven", 1));
			// Inside the Ignite transaction, the writes have not reached the table yet.
			assertNull(row(10));
			tx.commit();
		}
		assertEquals("1:ten", row(10));
		assertEquals("1:eleven", row(11));
	}
}
