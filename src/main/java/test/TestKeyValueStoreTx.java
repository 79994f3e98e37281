package test;

import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreFactory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope.LocalScope;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope.ThreadLocalScope;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKey;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.orientdb.storage.kvstore.Serializer.CompositeSerializer;
import com.bt.platform.orientdb.storage.kvstore.Serializer.EntrySerializer;
import com.bt.platform.orientdb.storage.kvstore.lmdb.LMDBKeyValueStoreEnv;
import com.bt.platform.orientdb.storage.tx.Change;
import com.bt.platform.orientdb.storage.tx.Change.ChangeSummary;
import com.orientechnologies.orient.core.index.OCompositeKey;

import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hand-run scenarios for the key value store. Each one opens an "lmdb" env named test in the
 * directory given as args[0]. Runs share that directory and mostly the store name Test, so what
 * they print depends on what earlier runs left there.
 */
public class TestKeyValueStoreTx {

  static {
    // Registers the "lmdb" store type during class initialisation, before main runs. Every
    // scenario calls createKeyValueStoreEnv("lmdb") and depends on this having happened first.
    KeyValueStoreFactory.addStoreType("lmdb", LMDBKeyValueStoreEnv.class);
  }

  // data directory, args[0]
  private static String dir;

  // args: directory [scenario method name]
  public static void main(String[] args) throws Exception {
    // args[0] must be present. With no arguments this line throws before any scenario runs.
    dir = args[0];
    // getDeclaredMethod also finds the private static no-arg scenarios. invoke(null) works because
    // they are static. An unknown name throws NoSuchMethodException out of main. Exceptions thrown
    // inside a scenario are mostly caught and printed there.
    if (args.length > 1)
      TestKeyValueStoreTx.class.getDeclaredMethod(args[1]).invoke(null);
    else
      testKeyValueStoreMapSort();
  }

  /**
   * Test persistent KeyValueStore creation, using a seperate env
   */
  private static void testKeyValueStore() {

    // Declared before the try so that finally can close it. It stays null if creation fails.
    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      // Puts keys 0 to 999, each with the value 100. Duplicates are off, so each key holds one
      // value.
      for (long i = 0; i < 1000; i++) {
        map.put(i, 100L);
      }
      System.out.println("Values:" + map.count());
      System.out.println("Map:" + map);
      // The prints above run inside the still-open transaction, before this commit.
      env.getTx().commit();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Errors from close are ignored. Earlier failures have already been printed.
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  private static void testKeyValueStoreMultiValues() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      // The generic types show the view turned round: its keys are the values held under key 10,
      // and put takes null as the value. Printed sizes run 1, 2, 0, 1, 1, 0 and finally 1 if the
      // view counts the values under 10.
      AbstractNavigableMap<Long, Long> values = map.getValues(10L);
      // Runs before anything is put under key 10 in this run.
      System.out.println("FirstEntry:" + values.firstEntry());
      values.put(100L, null);
      System.out.println("Values:" + values + " Size:" + values.count());
      values.put(200L, null);
      System.out.println("Values:" + values + " Size:" + values.count());

      values.clear();
      System.out.println("Values:" + values.count());

      values.put(300L, null);
      System.out.println("Values:" + values.count());

      values.clear();
      values.put(400L, null);
      System.out.println("Values:" + values.count());

      values.remove(400L);
      System.out.println("Values:" + values + " Size:" + values.count());

      values.put(300L, null);

      values.clear();
      // The second clear runs on a view that is already empty.
      values.clear();

      values.put(600L, null);

      System.out.println("Values:" + values.count());

      System.out.println("Map:Size:" + map.count() + " ValueSize:" + values.count());

      env.getTx().commit();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  private static void testKeyValueStoreCompositeKeyMultiValues() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(OCompositeKey.class);
      config.setKeyComparator(KeyComparator.COMPOSITE_KEY_CMP);

      // Component serializers are added in the order of the OCompositeKey parts: string first,
      // then int. Each part gets its own comparator.
      CompositeSerializer keySer = new CompositeSerializer();
      keySer.addKeySerializer(Serializer.STRING_SERIALIZER, KeyComparator.STRING_CMP);
      keySer.addKeySerializer(Serializer.INT_SERIALIZER, KeyComparator.INT_CMP);

      config.setKeySerializer(keySer);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<OCompositeKey, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<OCompositeKey, Long> map = new KeyValueStoreMap<>(store);

      // The same composite key is put twice with different values. Duplicates are allowed here, so
      // count, get and getValues show how both values are exposed under one key.
      map.put(new OCompositeKey("test1", 10), 100L);
      map.put(new OCompositeKey("test1", 10), 200L);

      System.out.println("count:" + map.count());

      System.out.println(map.get(new OCompositeKey("test1", 10)));

      // As with getValues above, the value type Long becomes the view's key type, and the
      // composite key becomes its value type.
      AbstractNavigableMap<Long, OCompositeKey> values = map.getValues(new OCompositeKey("test1", 10));
      System.out.println("Values:" + values);

      env.getTx().commit();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }

  }

  private static void testKeyValueEntryStore() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Only the entry key gets a comparator. The entry value has a serializer alone.
      EntrySerializer<Integer, String> entrySer = new EntrySerializer<Integer, String>(Serializer.INT_SERIALIZER,
          KeyComparator.INT_CMP, Serializer.STRING_SERIALIZER);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Integer.class);
      config.setKeyComparator(KeyComparator.INT_CMP);
      config.setKeySerializer(Serializer.INT_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Entry.class);
      config.setValSerializer(entrySer);
      config.setValComparator(KeyComparator.ENTRY_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Integer, Entry<Integer, String>> store = env.openStore(config);

      KeyValueStoreMap<Integer, Entry<Integer, String>> map = new KeyValueStoreMap<Integer, Map.Entry<Integer, String>>(
          store);

      // Nothing is put in this scenario, so the sizes reflect only data already in the directory.
      AbstractNavigableMap<Entry<Integer, String>, Integer> valMap = map.getValues(12);
      System.out.println("Sizes:" + valMap.size());
      valMap = map.getValues(13);
      System.out.println("Sizes:" + valMap.size());
      valMap = map.getValues(14);
      System.out.println("Sizes:" + valMap.size());

      System.out.println("ValMap:" + map + " Size:" + map.size());

      env.getTx().commit();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  private static void testCompositeKeyValueStore() {

    // The env is created outside the try. A failure here leaves main without reaching the finally.
    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      // This is the only scenario that passes a null tx scope, and it never commits.
      env.init("test", dir, null);

      KeyValueStoreConfig config = new KeyValueStoreConfig();

      CompositeSerializer keySer = new CompositeSerializer();
      keySer.addKeySerializer(Serializer.STRING_SERIALIZER, KeyComparator.STRING_CMP);
      keySer.addKeySerializer(Serializer.INT_SERIALIZER, KeyComparator.INT_CMP);

      config.setName("Test1");
      config.setAllowDuplicates(false);

      config.setKeyType(OCompositeKey.class);
      config.setKeyComparator(KeyComparator.COMPOSITE_KEY_CMP);
      config.setKeySerializer(keySer);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      KeyValueStore<OCompositeKey, Long> store = env.openStore(config);
      KeyValueStoreMap<OCompositeKey, Long> map = new KeyValueStoreMap<OCompositeKey, Long>(store);

      // With the string part compared first, and lexicographically, the order is "000", "123",
      // "345", "999". First is then ("000",4)→3 and last ("999",5)→10.
      map.put(new OCompositeKey("123", 1), 1L);
      map.put(new OCompositeKey("345", 1), 2L);
      map.put(new OCompositeKey("000", 4), 3L);
      map.put(new OCompositeKey("999", 5), 10L);

      System.out.println("map insert done");
      // If any lookup below returns null, the getKey call throws. The catch prints it and ends the
      // scenario.
      Entry<OCompositeKey, Long> firstEntry = map.firstEntry();
      System.out.println("map first:" + firstEntry.getKey() + " Val:" + firstEntry.getValue());
      Entry<OCompositeKey, Long> lastEntry = map.lastEntry();
      System.out.println("map last:" + lastEntry.getKey() + " Val:" + lastEntry.getValue());
      // The probe keys carry only the string part, one of the two components. They exercise
      // lookups by a partial key.
      Entry<OCompositeKey, Long> e = map.ceilingEntry(new OCompositeKey("345"));
      System.out.println("map ceiling:" + e.getKey() + " Val:" + e.getValue());
      e = map.higherEntry(new OCompositeKey("345"));
      System.out.println("map higher:" + e.getKey() + " Val:" + e.getValue());
      // "444" falls between "345" and "999". So floor and lower should both land on a "345" or
      // earlier entry, not on "999".
      e = map.floorEntry(new OCompositeKey("444"));
      System.out.println("map floor:" + e.getKey() + " Val:" + e.getValue());
      e = map.lowerEntry(new OCompositeKey("444"));
      System.out.println("map lower:" + e.getKey() + " Val:" + e.getValue());
      e = map.getEntry(new OCompositeKey("123"));
      System.out.println("map entry:" + e.getKey() + " Val:" + e.getValue());
      System.out.println("map count:" + map.count());

      System.out.println("map:" + map);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }

  }

  private static void testMultiEntityKeyValueStore() {

    KeyValueStoreEnv env = null;

    try {

      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      env.init("test", dir, txScope);

      MultiEntityStoreConfig config = new MultiEntityStoreConfig();

      // Only the parent config is named; the sub-configs get no name.
      config.setName("Test1");

      // Create the configuration for the key value store
      KeyValueStoreConfig subConfig1 = new KeyValueStoreConfig();
      subConfig1.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      subConfig1.setKeyType(Long.class);
      subConfig1.setKeyComparator(KeyComparator.LONG_CMP);
      subConfig1.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      subConfig1.setValueType(Long.class);
      subConfig1.setValSerializer(Serializer.LONG_SERIALIZER);
      subConfig1.setValComparator(KeyComparator.LONG_CMP);

      // Substore indexes used below follow addSubConfig order: 0 holds Long values, 1 holds String
      // values and 2 holds Integer values.
      config.addSubConfig(subConfig1);

      // Create the configuration for the key value store
      KeyValueStoreConfig subConfig2 = new KeyValueStoreConfig();
      subConfig2.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      subConfig2.setKeyType(Long.class);
      subConfig2.setKeyComparator(KeyComparator.LONG_CMP);
      subConfig2.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      subConfig2.setValueType(String.class);
      subConfig2.setValSerializer(Serializer.STRING_SERIALIZER);
      subConfig2.setValComparator(KeyComparator.STRING_CMP);

      config.addSubConfig(subConfig2);

      // Create the configuration for the key value store
      KeyValueStoreConfig subConfig3 = new KeyValueStoreConfig();
      subConfig3.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      subConfig3.setKeyType(Long.class);
      subConfig3.setKeyComparator(KeyComparator.LONG_CMP);
      subConfig3.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      subConfig3.setValueType(Integer.class);
      subConfig3.setValSerializer(Serializer.INT_SERIALIZER);
      subConfig3.setValComparator(KeyComparator.INT_CMP);

      config.addSubConfig(subConfig3);

      // Open a empty key value store : Will create the underlying DB
      MultiEntityKeyValueStore<Object> store = (MultiEntityKeyValueStore) env.openStore(config);

      KeyValueStoreMap<MultiEntityKey, Object> map = new KeyValueStoreMap<>(store);

      KeyValueStoreMap<Long, Long> map11 = new KeyValueStoreMap<Long, Long>((KeyValueStore) store.getSubstore(0));
      map11.put(0L, 10L);
      map11.put(1L, 20L);
      // Repeats an identical key and value pair on a store that allows duplicates.
      map11.put(1L, 20L);
      System.out.println("map11 get:" + map11.get(0L));
      System.out.println("map11 get:" + map11.get(1L));

      KeyValueStoreMap<Long, String> map22 = new KeyValueStoreMap<Long, String>((KeyValueStore) store.getSubstore(1));
      map22.put(0L, "test1");
      map22.put(1L, "test2");
      map22.put(2L, "test3");

      map22.forEach((k, v) -> {
        System.out.println("1.Key:" + k + " Val:" + v);
      });
      System.out.println("map22 first:" + map22.firstEntry().getKey());
      System.out.println("map22 last:" + map22.lastKey());

      KeyValueStoreMap<Long, Integer> map3 = new KeyValueStoreMap<Long, Integer>((KeyValueStore) store.getSubstore(2));

      map3.put(0L, 1);
      map3.put(1L, 2);
      map3.put(1L, 2);

      map3.forEach((k, v) -> {
        System.out.println("2.Key:" + k + " Val:" + v);
      });
      System.out.println("map3 first:" + map3.firstKey());
      System.out.println("map3 last:" + map3.lastKey());

      // This map spans the whole multi-entity store, keyed by MultiEntityKey across all three
      // substores.
      System.out.println("map first:" + map.firstKey() + " last:" + map.lastKey() + " count:" + map.count());

      map.forEach((k, v) -> {
        System.out.println("Key:" + k + " Val:" + v);
      });

      env.getTx().commit();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }

  }

  private static void testMultiEntityKeyValueValueStore() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      EntrySerializer entrySer1 = new EntrySerializer<Integer, Integer>(Serializer.INT_SERIALIZER, KeyComparator.INT_CMP,
          Serializer.INT_SERIALIZER);
      EntrySerializer entrySer2 = new EntrySerializer<Long, String>(Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP,
          Serializer.STRING_SERIALIZER);

      // Entry serializer positions match the substore indexes used below: 0 is Integer to Integer,
      // 1 is Long to String.
      MultiEntityKey.MultiEntityEntrySerializer<Object> valSer = new MultiEntityKey.MultiEntityEntrySerializer<Object>(
          entrySer1, entrySer2);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Entry.class);
      config.setValSerializer(valSer);
      config.setValComparator(KeyComparator.MULTI_ENTITY_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Object> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Object> map = new KeyValueStoreMap<>(store);

      for (long i = 0; i < 2L; i++) {
        // The cast relies on getValues returning a KeyValueStoreMap. The next line relies on its
        // store being multi-entity, which matches the multi-entity value serializer set above.
        // Otherwise a ClassCastException ends the scenario.
        KeyValueStoreMap<Object, Object> values = (KeyValueStoreMap) map.getValues(i);

        MultiEntityKeyValueStore<Object> valueMulStore = (MultiEntityKeyValueStore) (values.getStore());
        KeyValueStoreMap<Integer, Integer> map1 = new KeyValueStoreMap<>((KeyValueStore) valueMulStore.getSubstore(0));
        map1.put(0, 10);
        map1.put(1, 10);

        KeyValueStoreMap<Long, String> map2 = new KeyValueStoreMap<>((KeyValueStore) valueMulStore.getSubstore(1));
        map2.put(0L, "test1");
        map2.put(1L, "test2");
        map2.put(2L, "test3");

        System.out.println("Values:" + values);
        System.out.println("Valmap size:" + values.count());
        System.out.println("Main map:" + map);
      }

      env.getTx().commit();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  private static void testMultiEntityKeyMultiEntityValueStore() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      MultiEntityStoreConfig changeStoreConfig = new MultiEntityStoreConfig();
      changeStoreConfig.setName("store1");
      changeStoreConfig.setAllowDuplicates(true);

      KeyValueStoreConfig summaryConfig = new KeyValueStoreConfig();
      summaryConfig.setAllowDuplicates(true);

      summaryConfig.setKeyType(Integer.class);
      summaryConfig.setKeyComparator(KeyComparator.INT_CMP);
      summaryConfig.setKeySerializer(Serializer.INT_SERIALIZER);
      summaryConfig.setValueType(Entry.class);

      EntrySerializer globalsummaryEntrySer = new EntrySerializer<Integer, ChangeSummary>(Serializer.INT_SERIALIZER,
          KeyComparator.INT_CMP, Change.SUMMARY_SERIALIZER);

      MultiEntityKey.MultiEntityEntrySerializer<Object> valSumSer = new MultiEntityKey.MultiEntityEntrySerializer<Object>(
          globalsummaryEntrySer);

      summaryConfig.setValSerializer(valSumSer);

      summaryConfig.setValComparator(KeyComparator.MULTI_ENTITY_CMP);

      // Substore 0 is the summary config and substore 1 is the change config, in the order they
      // are added.
      changeStoreConfig.addSubConfig(summaryConfig);

      // Create the configuration for the key value store
      KeyValueStoreConfig changeConfig = new KeyValueStoreConfig();
      changeConfig.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      changeConfig.setKeyType(Long.class);
      changeConfig.setKeyComparator(KeyComparator.LONG_CMP);
      changeConfig.setKeySerializer(Serializer.LONG_SERIALIZER);

      changeConfig.setValueType(Entry.class);

      EntrySerializer summaryEntrySer = new EntrySerializer<Integer, ChangeSummary>(Serializer.INT_SERIALIZER,
          KeyComparator.INT_CMP, Change.SUMMARY_SERIALIZER);

      EntrySerializer changeEntrySer = new EntrySerializer<Long, Change>(Serializer.LONG_SERIALIZER, KeyComparator.LONG_CMP,
          Change.EMPTY_CHANGE_SERIALIZER);

      MultiEntityKey.MultiEntityEntrySerializer<Object> valSer = new MultiEntityKey.MultiEntityEntrySerializer<Object>(
          summaryEntrySer, changeEntrySer);

      changeConfig.setValSerializer(valSer);

      changeConfig.setValComparator(KeyComparator.MULTI_ENTITY_CMP);

      changeStoreConfig.addSubConfig(changeConfig);

      changeStoreConfig.setValComparator(KeyComparator.MULTI_ENTITY_CMP);

      MultiEntityKeyValueStore<Object> changeKVStore = (MultiEntityKeyValueStore) env.openStore(changeStoreConfig);

      KeyValueStoreMap<Object, Object> mainMap = new KeyValueStoreMap<Object, Object>((KeyValueStore) changeKVStore);

      new Change.ChangeSummary();

      KeyValueStoreMap<Integer, ChangeSummary> mainSummarySubMap = new KeyValueStoreMap<Integer, ChangeSummary>(
          (KeyValueStore) changeKVStore.getSubstore(0));

      KeyValueStoreMap<Integer, ChangeSummary> valuesSumMap = (KeyValueStoreMap) mainSummarySubMap
          .getValues(0);
      MultiEntityKeyValueStore<Object> valueSummaryMulStore = (MultiEntityKeyValueStore) (valuesSumMap.getStore());
      new KeyValueStoreMap<Integer, ChangeSummary>((KeyValueStore) valueSummaryMulStore.getSubstore(0));

      KeyValueStoreMap<Long, ChangeSummary> mainSubMap = new KeyValueStoreMap<Long, ChangeSummary>((KeyValueStore) changeKVStore.getSubstore(1));

      for (long i = 0; i < 2L; i++) {

        KeyValueStoreMap<Object, Object> valuesMap = (KeyValueStoreMap) mainSubMap.getValues(i);

        MultiEntityKeyValueStore<Object> valueMulStore = (MultiEntityKeyValueStore) (valuesMap.getStore());

        // Prints value slot 0 before and after setValue. The same summary is also put under key 0
        // of substore 0.
        System.out.println("Val before::" + valueMulStore.getValue(0));

        ChangeSummary localSummary = new Change.ChangeSummary();
        valueMulStore.setValue(0, localSummary);

        KeyValueStoreMap<Integer, ChangeSummary> valueSummarySubMap = new KeyValueStoreMap<Integer, ChangeSummary>(
            (KeyValueStore) valueMulStore.getSubstore(0));
        valueSummarySubMap.put(0, localSummary);

        System.out.println("Val::" + valueMulStore.getValue(0));
      }

      System.out.println("DONE>>>>");
      System.out.println(mainMap);

      env.getTx().commit();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  public static void testEnvCreateDrop() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      // This scenario and the multithreaded one read the map from pool threads, and both use
      // ThreadLocalScope.
      ThreadLocalScope txScope = new ThreadLocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      for (long k = 0; k < 1000; k++) {
        map.put(k, k);
      }
      // Commits before the reader threads start, so they only ever read.
      env.getTx().commit();

      // The pool threads are not daemons. Without shutdown, the JVM would not exit.
      ExecutorService service = Executors.newFixedThreadPool(2);

      for (int i = 0; i < 2; i++)
        service.submit(new Runnable() {

          @Override
          public void run() {
            // Each reader prints the whole 1000-entry map 10000 times.
            for (int i = 0; i < 10000; i++) {
              System.out.println("Map:" + map);
            }
          }
        });

      // shutdown comes first so that the pool can terminate. The loop keeps polling because
      // awaitTermination returns after 5 seconds even while readers are still printing.
      service.shutdown();
      while (!service.isTerminated()) {
        service.awaitTermination(5000, TimeUnit.MILLISECONDS);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }

  }

  public static void testMultiVersionsKeyValueStore() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      // The loop body runs exactly once.
      for (int i = 0; i < 1; i++) {
        map.put(10L, 29L);
        map.put(12L, 0L);
        map.put(13L, 1110L);
        map.put(14L, 111L);

        System.out.println("Values:" + map.count());
        System.out.println("Map:" + map);
        env.getTx().commit();
      }

      // Read after the commit.
      System.out.println("Map: old version" + map);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  private static void testDupKeyValueStore() {

    KeyValueStoreEnv env = null;

    try {
      // Open a key value store operation environment
      env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

      LocalScope txScope = new LocalScope();

      // Open the key value store env, using a folder
      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Integer.class);
      config.setKeyComparator(KeyComparator.INT_CMP);
      config.setKeySerializer(Serializer.INT_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Integer, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Integer, Long> map = new KeyValueStoreMap<>(store);

      // The loop body runs exactly once. Here the count and print come after the commit.
      for (int i = 0; i < 1; i++) {
        map.put(10, 291L);
        env.getTx().commit();
        System.out.println("Values:" + map.count());
        System.out.println("Map:" + map);
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }

  }

  public static void testKeyValueStoreMultithreaded() {

    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      ThreadLocalScope txScope = new ThreadLocalScope();

      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      ExecutorService service = Executors.newFixedThreadPool(10);

      AtomicLong version = new AtomicLong();

      // This is the only task submitted, as a reader. An exception thrown inside it is kept in the
      // unread Future, so the reader would stop without any output.
      service.submit(new Runnable() {

        @Override
        public void run() {
          // Neither this loop nor the writer loop below ever exits, so the scenario runs until the
          // process is stopped.
          while (true) {
            for (long i = 0; i < 100000; i++) {
              System.out.println(map.get(i));
            }
            // Each pass ends the reader thread's transaction with abort. The reader makes no
            // changes.
            env.getTx().abort();
            try {
              Thread.sleep(100);
            } catch (Exception e) {

            }
          }
        }
      });

      // The writer rewrites keys 0 to 99999 and commits, then records the store version.
      while (true) {
        for (long i = 0; i < 100000; i++) {
          map.put(i, i);
        }
        env.getTx().commit();
        version.set(env.getStoreVersion());
        try {
          Thread.sleep(100);
        } catch (Exception e) {

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  public static void testEnvCompact() {

    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      LocalScope txScope = new LocalScope();

      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      for (long i = 0; i < 1000; i++) {
        map.put(i, i);
      }
      env.getTx().commit();

      // Compacts, then closes the env. The finally will call close a second time, and any error
      // from that call is ignored.
      env.compact();
      env.close();

      txScope = new LocalScope();
      // Reinitialises the same env object under the name test_temp in the same directory, then
      // prints store Test from it.
      env.init("test_temp", dir, txScope);

      store = env.openStore(config);
      map = new KeyValueStoreMap<>(store);

      System.out.println(map);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  public static void testEnvClear() {

    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      LocalScope txScope = new LocalScope();

      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      for (long i = 0; i < 1000; i++) {
        map.put(i, i);
      }
      env.getTx().commit();

      // clear is followed by its own commit.
      env.clear();
      env.getTx().commit();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  public static void testKeyValueStoreReopen() {

    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      LocalScope txScope = new LocalScope();

      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      for (long i = 0; i < 1000; i++) {
        map.put(i, i);
      }
      env.getTx().commit();

      // Close and Reopen the env, validate the data again

      env.close();

      // Each init gets a fresh scope. The count printed next should include the 1000 keys
      // committed before the close.
      txScope = new LocalScope();
      env.init("test", dir, txScope);
      store = env.openStore(config);

      // Counts through the store directly, without a map wrapper.
      System.out.println("Count:" + store.count());

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  public static void testKeyValueStoreReadsOnClose() {

    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      LocalScope txScope = new LocalScope();

      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      // No name is set, and openDefaultStore is used instead of openStore.
      config.setAllowDuplicates(false);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openDefaultStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      for (long i = 0; i < 200000; i++) {
        map.put(i, i);
        // Commits at i = 0, 1000, 2000, … 199000, which is 200 commits. The first commit holds one
        // put. Keys 199001 to 199999 are still in the open transaction when count and close run.
        if (i % 1000 == 0) {
          env.getTx().commit(true);
        }

      }

      System.out.println("Count:" + store.count());
      // Closes inside the try. The finally closes again and ignores any error.
      env.close();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

  public static void testKeyValueStoreMapSort() {

    KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");

    try {

      LocalScope txScope = new LocalScope();

      env.init("test", dir, txScope);

      // Create the configuration for the key value store
      KeyValueStoreConfig config = new KeyValueStoreConfig();
      config.setName("Test");
      config.setAllowDuplicates(true);

      // Setup the Key Side of things : Comparator and Serialiser
      config.setKeyType(Long.class);
      config.setKeyComparator(KeyComparator.LONG_CMP);
      config.setKeySerializer(Serializer.LONG_SERIALIZER);

      // Setup the Value Side of things : Comparator and Serialiser
      config.setValueType(Long.class);
      config.setValSerializer(Serializer.LONG_SERIALIZER);
      config.setValComparator(KeyComparator.LONG_CMP);

      // Open a empty key value store : Will create the underlying DB
      KeyValueStore<Long, Long> store = env.openDefaultStore(config);

      // Create a Map Interface to manipulate the key value store
      KeyValueStoreMap<Long, Long> map = new KeyValueStoreMap<>(store);

      // Keys 0 to 4, each with its own number as value.
      for (long i = 0; i < 5; i++) {
        map.put(i, i);
      }
      env.getTx().commit();

      // A null lower bound is passed straight to this map's subMap. If it reads null as unbounded,
      // the view covers keys 0 through 4 and the descending map prints them from 4 down to 0.
      NavigableMap<Long, Long> subMap = map.subMap(null, false, 4L, true);
      System.out.println("Desc map:" + subMap.descendingMap());

      // Closes inside the try. The finally closes again and ignores any error.
      env.close();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (env != null)
        try {
          env.close();
        } catch (Exception e) {

        }
    }
  }

}
