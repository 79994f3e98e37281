/*
 * Tests how a store's merge applies a change store that was built in a separate LMDB environment.
 * Helpers open environments in the temporary folder, build store configs, and encode records as a
 * native-order int32 version followed by the content bytes. Each merge test commits seed data in
 * the main environment and fills a multi-entity change store, with a ChangeSummary in substore 0
 * and the per-key changes in substore 1. It then passes the change store's underlying store to
 * merge and either commits or aborts the main transaction. A third test round-trips single changes
 * through their serializers.
 */
package com.bt.platform.orientdb.storage.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreException;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope.LocalScope;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKey.MultiEntityEntrySerializer;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.orientdb.storage.kvstore.Serializer.EntrySerializer;
import com.bt.platform.orientdb.storage.kvstore.lmdb.LMDBKeyValueStoreEnv;
import com.bt.platform.orientdb.storage.tx.Change.ChangeSummary;
import com.bt.platform.orientdb.storage.tx.Change.Operation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Merge of a transaction's change store (in its own env, uncommitted) into a store, as the store writer does it.
 */
public class ChangeMergeTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Every environment is created under the same temporary root with its own name, so the main
	 * store and each change store live apart and the change environment is never committed.
	 */
	private KeyValueStoreEnv env(String name) {
		KeyValueStoreEnv env = new LMDBKeyValueStoreEnv();
		env.init(name, dir.getRoot().getPath(), new LocalScope());
		return env;
	}

	private static KeyValueStoreConfig config(String name, KeyComparator keyCmp, Serializer keySer, Class valType, Serializer valSer,
			KeyComparator valCmp) {
		KeyValueStoreConfig config = new KeyValueStoreConfig();
		config.setName(name);
		// Duplicates are allowed exactly when a value comparator is given. Passing null yields a
		// single-value store, and passing a comparator yields a multi-value one, as the links test
		// does.
		config.setAllowDuplicates(valCmp != null);
		config.setKeyComparator(keyCmp).setKeySerializer(keySer).setValSerializer(valSer).setValComparator(valCmp);
		config.setValueType(valType);
		return config;
	}

	/** a record: int32 version, then its content */
	private static byte[] record(int version, String content) {
		return ByteBuffer.allocate(4 + content.length()).order(ByteOrder.nativeOrder()).putInt(version).put(content.getBytes()).array();
	}

	private static Map<Long, String> contents(KeyValueStore<Long, byte[]> store) {
		Map<Long, String> contents = new TreeMap<>();
		// The printed version is v[0], the first byte of the native-order int, and the expected
		// strings such as 3:b3 rely on that byte holding the small version number. The content is
		// decoded from byte 4 onward.
		new KeyValueStoreMap<>(store).forEach((k, v) -> contents.put(k, v[0] + ":" + new String(v, 4, v.length - 4)));
		return contents;
	}

	private static Change<byte[]> update(byte[] record, int updates) {
		Change<byte[]> change = new Change<>(record, Operation.UPDATE);
		// The version field is set to the number of updates. In the first merge, record 2 is
		// stored at version 1 and the change carries record version 3 with 2 updates, which the
		// merge accepts.
		change.version = updates;
		return change;
	}

	@Test
	public void mergeAppliesCreateUpdateDeleteAndRejectsStaleUpdates() {
		KeyValueStoreEnv main = env("main");
		KeyValueStore<Long, byte[]> records = main.openStore(config("records", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, byte[].class,
				Serializer.BYTE_ARRAY_SERIALIZER, null));
		records.put(1L, record(1, "a"));
		records.put(2L, record(1, "b"));
		main.getTx().commit();

		MultiEntityStoreConfig changeConfig = new MultiEntityStoreConfig();
		changeConfig.setName("changes");
		changeConfig.addSubConfig(config(null, KeyComparator.INT_CMP, Serializer.INT_SERIALIZER, ChangeSummary.class, Change.SUMMARY_SERIALIZER, null));
		changeConfig.addSubConfig(config(null, KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, Change.class,
				new Change.ChangeSerializer(Serializer.BYTE_ARRAY_SERIALIZER), null));
		MultiEntityKeyValueStore<Object> changeStore = (MultiEntityKeyValueStore) env("tx1").openStore(changeConfig);
		KeyValueStore changes = (KeyValueStore) changeStore.getSubstore(1);
		// The summary's count of 3 matches the three changes put below: a delete of 1, an update
		// of 2 and a create of 3.
		changeStore.setValue(0, new ChangeSummary(3, false));
		changes.put(1L, Change.getChange(null, Operation.DELETE));
		changes.put(2L, update(record(3, "b3"), 2));
		changes.put(3L, Change.getChange(record(1, "c"), Operation.CREATE));

		// Merging and committing deletes record 1, replaces record 2 with its version 3 content
		// and adds record 3, which the map string then checks.
		records.merge(changeStore.getUnderlyingStore());
		main.getTx().commit();
		assertEquals("{2=3:b3, 3=1:c}", contents(records).toString());

		// the same updates again: record 2 is no longer at the version they started from; record 1 is gone
		for (long key : new long[] { 2L, 1L }) {
			// Record 2 is now stored at version 3, so a change that again goes to version 3 with 2
			// updates no longer starts from the stored version. Record 1 no longer exists at all.
			changes.put(key, update(record(3, "x"), 2));
			try {
				records.merge(changeStore.getUnderlyingStore());
				fail("stale update of " + key);
			} catch (KeyValueStoreException e) {
				// The two failures are told apart only by error code: one code is expected for key
				// 2 and a different one for the missing key 1.
				assertEquals(key == 2L ? -30601 : -30602, e.getErrorCode());
			}
			// Aborting the main transaction discards whatever the failed merge wrote, and the
			// unchanged contents afterwards confirm this.
			main.getTx().abort();
		}
		assertEquals("{2=3:b3, 3=1:c}", contents(records).toString());
	}

	@Test
	public void mergeOfValueChangesAppliesClearCreateDelete() {
		KeyValueStoreEnv main = env("main");
		KeyValueStore<Long, Long> links = main.openStore(config("links", KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, Long.class,
				Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP));
		for (long[] kv : new long[][] { { 10, 200 }, { 10, 300 }, { 11, 6 }, { 11, 7 } })
			links.put(kv[0], kv[1]);
		main.getTx().commit();

		// change store of a multi-value store: per key, its summary (0) and the changes of its values (1)
		EntrySerializer summaryEntry = new EntrySerializer<Integer, ChangeSummary>(Serializer.INT_SERIALIZER, KeyComparator.INT_CMP,
				Change.SUMMARY_SERIALIZER);
		EntrySerializer changeEntry = new EntrySerializer<Long, Change>(Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP,
				Change.EMPTY_CHANGE_SERIALIZER);
		MultiEntityStoreConfig changeConfig = new MultiEntityStoreConfig();
		changeConfig.setName("changes");
		changeConfig.setAllowDuplicates(true);
		changeConfig.setValComparator(KeyComparator.MULTI_ENTITY_CMP);
		changeConfig.addSubConfig(config(null, KeyComparator.INT_CMP, Serializer.INT_SERIALIZER, Map.Entry.class,
				new MultiEntityEntrySerializer<Object>(summaryEntry), KeyComparator.MULTI_ENTITY_CMP));
		changeConfig.addSubConfig(config(null, KeyComparator.LONG_CMP, Serializer.LONG_SERIALIZER, Map.Entry.class,
				new MultiEntityEntrySerializer<Object>(summaryEntry, changeEntry), KeyComparator.MULTI_ENTITY_CMP));
		MultiEntityKeyValueStore<Object> changeStore = (MultiEntityKeyValueStore) env("tx1").openStore(changeConfig);
		KeyValueStoreMap changes = new KeyValueStoreMap(changeStore.getSubstore(1));

		// Each key of the value-change map yields its own multi-entity store with the same two
		// slots: the summary at 0 and the value changes at 1.
		MultiEntityKeyValueStore<Object> values = (MultiEntityKeyValueStore) ((KeyValueStoreMap) changes.getValues(10L)).getStore();
		values.setValue(0, new ChangeSummary(0, false));
		KeyValueStore valueChanges = (KeyValueStore) values.getSubstore(1);
		valueChanges.put(100L, Change.getChange(null, Operation.CREATE));
		valueChanges.put(200L, Change.getChange(null, Operation.DELETE));
		values = (MultiEntityKeyValueStore) ((KeyValueStoreMap) changes.getValues(11L)).getStore();
		// Key 11's summary has its cleared flag set, so the merge drops its stored values 6 and 7
		// and keeps only the created 5. Key 10 is not cleared, so it keeps 300, loses 200 and
		// gains 100.
		values.setValue(0, new ChangeSummary(1, true));
		valueChanges = (KeyValueStore) values.getSubstore(1);
		valueChanges.put(5L, Change.getChange(null, Operation.CREATE));

		links.merge(changeStore.getUnderlyingStore());
		main.getTx().commit();
		assertEquals("{100=null, 300=null}", links.valueMap(10L).toString());
		assertEquals("{5=null}", links.valueMap(11L).toString());
	}

	@Test
	public void changesReadBackFromBytesOfTheirSize() {
		Change.ChangeSerializer records = new Change.ChangeSerializer(Serializer.BYTE_ARRAY_SERIALIZER);
		// The first case puts a summary change through the record serializer. The second puts an
		// update with no value through the serializer for empty changes.
		Object[][] cases = { { records, new Change<>(new ChangeSummary(2, true), Operation.SUMMARY) },
				{ Change.EMPTY_CHANGE_SERIALIZER, Change.getChange(null, Operation.UPDATE) } };
		for (Object[] c : cases) {
			Change.ChangeSerializer serializer = (Change.ChangeSerializer) c[0];
			Change change = (Change) c[1];
			// The buffer is sized by getObjectSize and the whole of it is passed to both serialize
			// and deserialize, so the round trip depends on the reported size covering the
			// encoding. The results are compared through toString.
			byte[] bytes = new byte[(int) serializer.getObjectSize(change)];
			serializer.serialize(change, bytes, 0, bytes.length);
			assertEquals(change.toString(), serializer.deserialize(bytes, 0, bytes.length).toString());
		}
	}
}
