/*
 * Exercises the LMDB-backed key-value store the way the storage uses it. The areas covered are
 * commits surviving reopen and compaction, key order per comparator, duplicate-value stores,
 * pinned read versions, put-if-absent, multi-entity substores, per-env thread-local transactions
 * and serializer round trips. Each test opens its envs through open, which registers the lmdb type
 * and initialises an env under the test's temporary folder with a name, a compaction flag and a
 * transaction scope. config builds store configs, and writes go into the scope's current
 * transaction until env.getTx() commits it.
 */
package com.bt.platform.orientdb.storage.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.orientdb.storage.collection.KeyValueEntry;
import com.bt.platform.orientdb.storage.kvstore.KeyDefinition.Order;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope.LocalScope;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope.ThreadLocalScope;
import com.bt.platform.orientdb.storage.kvstore.Serializer.CompositeSerializer;
import com.bt.platform.orientdb.storage.kvstore.Serializer.EntrySerializer;
import com.bt.platform.orientdb.storage.kvstore.Serializer.ObjectSerializer;
import com.bt.platform.orientdb.storage.kvstore.lmdb.LMDBKeyValueStoreEnv;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.orientechnologies.orient.core.index.OCompositeKey;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key-value store as the storage uses it: envs, unique and duplicate stores, versions.
 */
public class KeyValueStoreTest {

	/**
	 * A fresh folder for each test, so envs from different tests never share files.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private KeyValueStoreEnv open(String name, boolean compact, KeyValueStoreTxScope scope) {
		// The type is registered before createKeyValueStoreEnv looks it up by the name lmdb.
		KeyValueStoreFactory.addStoreType("lmdb", LMDBKeyValueStoreEnv.class);
		KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");
		env.init(name, dir.getRoot().getPath(), false, false, compact, scope);
		return env;
	}

	static <K, V> KeyValueStoreConfig<K, V> config(String name, KeyComparator keyCmp, Serializer<K> keySer, Class<V> valType,
			Serializer<V> valSer, KeyComparator valCmp) {
		KeyValueStoreConfig<K, V> config = new KeyValueStoreConfig<>();
		config.setName(name);
		// A null value comparator gives a unique store. A non-null one allows several values per
		// key, ordered by that comparator.
		config.setAllowDuplicates(valCmp != null);
		config.setKeyComparator(keyCmp).setKeySerializer(keySer);
		config.setValueType(valType).setValSerializer(valSer).setValComparator(valCmp);
		return config;
	}

	/**
	 * Runs the call on a new thread and waits for it, so the read happens in a thread that has not
	 * used the store before. Failures come back as an ExecutionException.
	 */
	private static <T> T inThread(Callable<T> call) throws Exception {
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			return thread.submit(call).get();
		} finally {
			thread.shutdown();
		}
	}

	@Test
	public void storesKeepCommittedDataAcrossReopenAndCompaction() {
		KeyValueStoreConfig<Long, String> uniqueConfig = config("unique", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, String.class,
				Serializer.STRING_SERIALIZER, null);
		KeyValueStoreConfig<Long, Long> dupConfig = config("dups", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, Long.class,
				Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP);
		KeyValueStoreEnv env = open("api", false, new LocalScope());
		KeyValueStore<Long, String> unique = env.openStore(uniqueConfig);
		KeyValueStore<Long, Long> dups = env.openStore(dupConfig);
		for (long i = 0; i < 10; i++) {
			unique.put(i, "v" + i);
			// i % 3 spreads the values over three keys: 0 gets 0, 3, 6 and 9; 1 gets 1, 4 and 7; 2
			// gets 2, 5 and 8.
			dups.put(i % 3, i);
		}
		env.getTx().commit();
		// This put is never committed before close, so key 99 must be missing after reopening.
		unique.put(99L, "uncommitted");
		env.close();

		// The env is reopened twice, once without compaction and once with it, and must show the
		// same committed data both times.
		for (boolean compact : new boolean[] { false, true }) {
			env = open("api", compact, new LocalScope());
			unique = env.openStore(uniqueConfig);
			dups = env.openStore(dupConfig);
			assertEquals("v3", unique.get(3L));
			assertEquals("{0=v0, 1=v1, 2=v2, 3=v3, 4=v4, 5=v5, 6=v6, 7=v7, 8=v8, 9=v9}", new KeyValueStoreMap<>(unique).toString());
			assertEquals(4, dups.count(0L));
			// A value map lists the values of one key as its keys, each mapped to null.
			assertEquals("{0=null, 3=null, 6=null, 9=null}", dups.valueMap(0L).toString());
			env.close();
		}
	}

	@Test
	public void keysFollowTheirComparator() {
		KeyValueStoreEnv env = open("order", false, new LocalScope());
		KeyValueStore<Integer, Integer> ints = env.openStore(config("ints", KeyComparator.INT_CMP, Serializer.INT_SERIALIZER, Integer.class,
				Serializer.INT_SERIALIZER, null));
		KeyValueStore<Double, Integer> doubles = env.openStore(config("doubles", KeyComparator.DOUBLE_CMP, Serializer.DOUBLE_SERIALIZER,
				Integer.class, Serializer.INT_SERIALIZER, null));
		KeyValueStore<String, Integer> strings = env.openStore(config("strings", KeyComparator.STRING_CMP, Serializer.STRING_SERIALIZER,
				Integer.class, Serializer.INT_SERIALIZER, null));
		CompositeSerializer keySer = new CompositeSerializer();
		keySer.addKeySerializer(Serializer.STRING_SERIALIZER, KeyComparator.STRING_CMP);
		keySer.addKeySerializer(Serializer.INT_SERIALIZER, KeyComparator.INT_REV_CMP);
		KeyValueStore<OCompositeKey, Integer> composite = env.openStore(config("composite", KeyComparator.COMPOSITE_KEY_CMP, keySer,
				Integer.class, Serializer.INT_SERIALIZER, null));

		// The keys include negatives and both int extremes, which must come out in numeric order.
		for (int k : new int[] { 5, -3, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, 256 })
			ints.put(k, k);
		assertEquals("[-2147483648, -3, 0, 5, 256, 2147483647]", new KeyValueStoreMap<>(ints).keySet().toString());
		// The negative doubles must sort before 0.0 in numeric order.
		for (double k : new double[] { 2.5, -1e10, 0.0, -0.5, 1e10 })
			doubles.put(k, 0);
		assertEquals("[-1.0E10, -0.5, 0.0, 2.5, 1.0E10]", new KeyValueStoreMap<>(doubles).keySet().toString());
		// A string sorts before any longer string it is a prefix of: "a" before "ab", and "b"
		// before "ba".
		for (String k : new String[] { "ba", "b", "ab", "a" })
			strings.put(k, 0);
		assertEquals("[a, ab, b, ba]", new KeyValueStoreMap<>(strings).keySet().toString());

		// composite key: string ascending, then int in reverse order; partial keys find the first/last of their run
		composite.put(new OCompositeKey("a", 1), 1);
		composite.put(new OCompositeKey("b", 2), 4);
		composite.put(new OCompositeKey("a", 3), 3);
		composite.put(new OCompositeKey("a", 2), 2);
		// The a-run comes out as 3, 2, 1 under the reversed int comparator, followed by the b
		// entry.
		assertEquals("{OCompositeKey{keys=[a, 3]}=3, OCompositeKey{keys=[a, 2]}=2, OCompositeKey{keys=[a, 1]}=1, "
				+ "OCompositeKey{keys=[b, 2]}=4}", new KeyValueStoreMap<>(composite).toString());
		// With the partial key ("a"), ceiling gives the run's first entry (a, 3) and floor its
		// last (a, 1). higher gives the first entry after the run, (b, 2).
		assertEquals(3, (int) composite.ceiling(new OCompositeKey("a")).getValue());
		assertEquals(1, (int) composite.floor(new OCompositeKey("a")).getValue());
		assertEquals(4, (int) composite.higher(new OCompositeKey("a")).getValue());
		// lower of the partial key ("b") gives the last entry before the b-run, which is (a, 1).
		assertEquals(1, (int) composite.lower(new OCompositeKey("b")).getValue());
		assertEquals(new OCompositeKey("a", 3), composite.getEntry(new OCompositeKey("a")).getKey());
		env.close();
	}

	@Test
	public void duplicateStoreMovesByKeyAndByValue() {
		KeyValueStoreEnv env = open("dups", false, new LocalScope());
		KeyValueStore<Integer, Long> store = env.openStore(config("dups", KeyComparator.INT_CMP, Serializer.INT_SERIALIZER, Long.class,
				Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP));
		// Key 1 keeps all three values, stored in ascending order as 10, 20, 30.
		for (long v : new long[] { 30, 10, 20 })
			store.put(1, v);
		store.put(2, 5L);
		store.put(3, 8L);
		store.put(3, 7L);
		// The pair (3, 7) is put twice but stored once: the count below is 3 + 1 + 2 = 6.
		store.put(3, 7L);
		KeyValueStoreMap<Integer, Long> map = new KeyValueStoreMap<>(store);
		// The map view shows each key's first value (1=10, 3=7), while the descending view shows
		// each key's last (1=30, 3=8).
		assertEquals("{1=10, 2=5, 3=7}", map.toString());
		assertEquals("{3=8, 2=5, 1=30}", map.descendingMap().toString());
		assertEquals("{2=5, 1=30}", map.headMap(2, true).descendingMap().toString());
		assertEquals(6, store.count());
		assertEquals(3, store.count(1));
		// lower(2) ends on key 1's last value, 30. floor(4) gives key 3's last value, 8, and
		// higher(1) gives key 2's first value, 5.
		assertEquals(30L, (long) store.lower(2).getValue());
		assertEquals(8L, (long) store.floor(4).getValue());
		assertEquals(5L, (long) store.higher(1).getValue());

		assertEquals("{10=null, 20=null, 30=null}", store.valueMap(1).toString());
		// Removing through the value map deletes just that one pair from the store.
		store.valueMap(1).remove(20L);
		assertEquals("{10=null, 30=null}", store.valueMap(1).toString());
		// Asking for the value map of an absent key must not throw.
		store.valueMap(9);
		// Putting through the value map adds the pair (2, 6) to the store.
		store.valueMap(2).put(6L, null);
		assertEquals("{5=null, 6=null}", store.valueMap(2).toString());
		// Removing a key drops all of its values, here 7 and 8.
		assertTrue(store.remove(3));
		assertEquals("{1=10, 2=5}", map.toString());
		assertNull(map.get(3));
		try {
			// (2, 1) sorts below the last pair in the store, (2, 6), so append is refused.
			store.append(2, 1L);
			fail("append below the last key");
		} catch (KeyValueStoreException e) {
			assertEquals(-30799, e.getErrorCode());
		}
		env.close();
	}

	@Test
	public void readAtPinnedVersionIgnoresLaterCommits() throws Exception {
		// The writer thread and the reader threads share one scope. The read version set on the
		// test thread is the one the reads in the fresh threads below use.
		ThreadLocalScope scope = new ThreadLocalScope();
		// The env is opened and every write is made on this one thread, so its thread-local
		// transaction is the one each commit ends.
		ExecutorService writer = Executors.newSingleThreadExecutor();
		KeyValueStoreEnv env = writer.submit(() -> open("versions", false, scope)).get();
		KeyValueStore<Long, String> store = env.openStore(config("s", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, String.class,
				Serializer.STRING_SERIALIZER, null));
		long pinned = writer.submit(() -> {
			store.put(1L, "old");
			env.getTx().commit(false);
			// The version taken right after the first commit is the one the reads below pin.
			return env.getStoreVersion();
		}).get();
		scope.setReadVersion(pinned);
		assertEquals("old", inThread(() -> store.get(1L)));
		writer.submit(() -> {
			store.put(1L, "new");
			env.getTx().commit(false);
		}).get();
		// The second commit is newer than the pinned version, so the read still sees "old".
		assertEquals("old", inThread(() -> store.get(1L)));
		// With the read version reset to 0, the read sees the latest commit again.
		scope.setReadVersion(0);
		assertEquals("new", inThread(() -> store.get(1L)));

		// Once it is released, the version can no longer be read. The failure's cause mentions
		// "not pinned".
		env.releaseStoreVersion(pinned);
		scope.setReadVersion(pinned);
		try {
			inThread(() -> store.get(1L));
			fail("read at a released version");
		} catch (ExecutionException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("not pinned"));
		}
		writer.shutdown();
		env.close();
	}

	@Test
	public void putIfAbsentKeepsWhatIsThere() {
		KeyValueStoreEnv env = open("absent", false, new LocalScope());
		KeyValueStore<Long, String> unique = env.openStore(config("unique", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, String.class,
				Serializer.STRING_SERIALIZER, null));
		KeyValueStore<Integer, Long> dups = env.openStore(config("dups", KeyComparator.INT_CMP, Serializer.INT_SERIALIZER, Long.class,
				Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP));
		KeyValueStoreMap<Long, String> map = new KeyValueStoreMap<>(unique);
		assertNull(map.putIfAbsent(1L, "a"));
		// putIfAbsent on the map returns the value already there, "a", and does not replace it;
		// nor does the store's own putIfAbsent with "c".
		assertEquals("a", map.putIfAbsent(1L, "b"));
		unique.putIfAbsent(1L, "c");
		assertEquals("{1=a}", map.toString());

		dups.put(1, 10L);
		KeyValueCursor<Integer, Long> cursor = dups.cursor();
		// set positions the cursor on key 1 and returns true because that key exists.
		assertTrue(cursor.set(1));
		cursor.<Long, Object>values().put(20L, null); // the values of the key the cursor is on
		// 10 is already a value of key 1, so it is not added a second time.
		dups.valueStore(1).putIfAbsent(10L, null);
		assertEquals("{10=null, 20=null}", dups.valueMap(1).toString());
		env.close();
	}

	@Test
	public void substoresKeepToTheirEntriesAndKeyOrders() {
		KeyValueStoreEnv env = open("multi", false, new LocalScope());
		MultiEntityStoreConfig config = new MultiEntityStoreConfig();
		config.setName("multi");
		MultiEntityKeyValueStore<Object> store = (MultiEntityKeyValueStore<Object>) env.openStore(config);
		// The config's toString shows the defaults it picked for the value serializer and the key
		// comparator.
		assertTrue(config.toString(), config.toString().endsWith("ValSer:MultiEntityDynaValueSerializer KeyComp:ComparableComparator"));
		// Each newMap is a separate substore with its own key definition. empty0, empty1 and
		// empty4 share Long keys with desc yet must stay empty, so entries do not leak between
		// substores.
		Map<Object, Object> empty0 = (Map<Object, Object>) store.newMap(new KeyDefinition(Long.class));
		Map<Object, Object> empty1 = (Map<Object, Object>) store.newMap(new KeyDefinition(Long.class));
		KeyValueStoreMap<Object, Object> desc = (KeyValueStoreMap<Object, Object>) store.newMap(new KeyDefinition(Long.class, Order.DESC));
		KeyValueStoreMap<Object, Object> mixed = (KeyValueStoreMap<Object, Object>) store.newMap(
				new KeyDefinition(new Class[] { String.class, Integer.class }, new Order[] { Order.ASC, Order.DESC }));
		KeyValueStoreMap<Object, Object> empty4 = (KeyValueStoreMap<Object, Object>) store.newMap(new KeyDefinition(Long.class));
		for (long k = 1; k <= 3; k++)
			desc.put(k, k);
		mixed.put(new OCompositeKey("a", 1), 1);
		mixed.put(new OCompositeKey("b", 1), 3);
		mixed.put(new OCompositeKey("a", 2), 2);

		assertEquals("{3=3, 2=2, 1=1}", desc.toString());
		// In descending order, the tail from 2 inclusive holds 2 and then 1.
		assertEquals("{2=2, 1=1}", desc.tailMap(2L, true).toString());
		assertEquals("{OCompositeKey{keys=[a, 2]}=2, OCompositeKey{keys=[a, 1]}=1, OCompositeKey{keys=[b, 1]}=3}", mixed.toString());
		// The mixed order is a2, a1, b1, so the exclusive tail after (a, 2) is a1 and b1.
		assertEquals("{OCompositeKey{keys=[a, 1]}=1, OCompositeKey{keys=[b, 1]}=3}", mixed.tailMap(new OCompositeKey("a", 2), false).toString());
		assertEquals("{}", empty0.toString());
		assertEquals("{}", empty1.toString());
		assertNull(empty4.lastEntry());
		env.close();
	}

	@Test
	public void threadLocalScopesKeepTheTransactionOfTheirEnv() {
		KeyValueStoreConfig<Long, String> config = config("s", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, String.class,
				Serializer.STRING_SERIALIZER, null);
		// Two envs each have their own ThreadLocalScope on the same thread. Each commit below
		// should end only its own env's transaction, which the reopen loop then checks.
		KeyValueStoreEnv first = open("first", false, new ThreadLocalScope());
		KeyValueStoreEnv second = open("second", false, new ThreadLocalScope());
		first.openStore(config).put(1L, "first");
		second.openStore(config).put(1L, "second");
		first.getTx().commit();
		second.getTx().commit();
		first.close();
		second.close();
		for (String name : new String[] { "first", "second" }) {
			KeyValueStoreEnv env = open(name, false, new ThreadLocalScope());
			assertEquals("{1=" + name + "}", new KeyValueStoreMap<>(env.openStore(config)).toString());
			env.close();
		}
	}

	@Test
	public void serializersKeepTheirLayoutAndRegistrations() {
		CompositeSerializer keySer = new CompositeSerializer();
		keySer.addKeySerializer(Serializer.STRING_SERIALIZER, KeyComparator.STRING_CMP);
		keySer.addKeySerializer(Serializer.INT_SERIALIZER, KeyComparator.INT_CMP);
		EntrySerializer<OCompositeKey, Integer> entrySer = new EntrySerializer<>(keySer, KeyComparator.COMPOSITE_KEY_CMP, Serializer.INT_SERIALIZER);
		Map.Entry<OCompositeKey, Integer> entry = new KeyValueEntry<>(new OCompositeKey("ab", 7), 9);
		// The buffer is sized by getObjectSize, so serialize and deserialize cover exactly that
		// many bytes.
		byte[] bytes = new byte[(int) entrySer.getObjectSize(entry)];
		entrySer.serialize(entry, bytes, 0, bytes.length);
		assertEquals(entry, entrySer.deserialize(bytes, 0, bytes.length));
		EntrySerializer<Integer, Long> fixed = new EntrySerializer<>(Serializer.INT_SERIALIZER, KeyComparator.INT_CMP, Serializer.LONG_SERIALIZER);
		// With fixed-size key and value types, any entry's size equals the fixed size.
		assertEquals(fixed.getObjectSize(new KeyValueEntry<>(1, 2L)), fixed.getFixedSize());
		// The keys decide the order: 1 comes before 2, even though value "b" sorts after "a".
		assertTrue(KeyComparator.ENTRY_CMP.compare(new KeyValueEntry<>(1, "b"), new KeyValueEntry<>(2, "a")) < 0);

		// Custom serializers are registered per instance. tagged gets the a: writer; plain has
		// none at first and round-trips the text unchanged, until its own b: writer is added.
		ObjectSerializer tagged = new ObjectSerializer(), plain = new ObjectSerializer();
		tagged.addSerializer(StringBuilder.class, tag("a:"));
		assertEquals("a:x", roundTrip(tagged, new StringBuilder("x")).toString());
		assertEquals("x", roundTrip(plain, new StringBuilder("x")).toString());
		plain.addSerializer(StringBuilder.class, tag("b:"));
		assertEquals("b:x", roundTrip(plain, new StringBuilder("x")).toString());
	}

	private static ObjectSerializer.CustomObjectSerializer tag(String tag) {
		// write prefixes the tag and read returns the text as written, so the round-trip result
		// shows which serializer was used.
		return new ObjectSerializer.CustomObjectSerializer() {
			@Override
			public Object read(Input input) {
				return new StringBuilder(input.readString());
			}

			@Override
			public void write(Output output, Object obj) {
				output.writeString(tag + obj);
			}
		};
	}

	private static Object roundTrip(Serializer<Object> ser, Object obj) {
		byte[] bytes = new byte[(int) ser.getObjectSize(obj)];
		ser.serialize(obj, bytes, 0, bytes.length);
		return ser.deserialize(bytes, 0, bytes.length);
	}
}
