/*
 * Exercises an LMDB-backed key-value store. It writes a million long-to-string entries, commits,
 * and then prints the results of the store's navigation and lookup calls and of a key range read
 * through the map view. The environment is closed in finally, and any error from close is ignored.
 */
package test;

import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreFactory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.orientdb.storage.kvstore.lmdb.LMDBKeyValueStoreEnv;

import java.util.Map;
import java.util.Set;

public class TestKeyValueStore {
    static {
        KeyValueStoreFactory.addStoreType("lmdb",LMDBKeyValueStoreEnv.class);
    }


    public static void main(String[] args) {
        KeyValueStoreEnv env = null;
        try {
            env = KeyValueStoreFactory.createKeyValueStoreEnv("lmdb");
            // The store directory comes from the first argument; running with no arguments throws,
            // and the catch prints the error.
            env.init("test",args[0],null);
            KeyValueStoreConfig<Long,String> config = new KeyValueStoreConfig();
            config.setKeyType(Long.class);
            config.setKeyComparator(KeyComparator.LONG_CMP);
            config.setKeySerializer(Serializer.LONG_SERIALIZER);
            config.setValueType(String.class);
            config.setValSerializer(Serializer.STRING_SERIALIZER);

            KeyValueStore<Long,String> store = env.openDefaultStore(config);

            // Keys run from 0 to 999999, each mapped to testString plus its number, so key 42
            // holds testString42.
            for (long i=0;i<1000000;i++) {
                store.put(i,"testString"+i);
            }

            // Commits all million puts together, before any of the reads below.
            env.getTx().commit();

            Map.Entry<Long,String> last = store.last();
            System.out.println("Last entry:" + last.getKey() + " " + last.getValue());
            Map.Entry<Long,String> first = store.first();
            System.out.println("First entry:" + first.getKey() + " " + first.getValue());
            Map.Entry<Long,String> high = store.higher(50l);
            System.out.println("High entry:" + high.getKey() + " " + high.getValue());
            Map.Entry<Long,String> low = store.lower(50l);
            System.out.println("Low entry:" + low.getKey() + " " + low.getValue());
            Map.Entry<Long,String> ceil = store.ceiling(50l);
            System.out.println("Low entry:" + ceil.getKey() + " " + ceil.getValue());
            Map.Entry<Long,String> floor = store.floor(0l);
            System.out.println("Low entry:" + floor.getKey() + " " + floor.getValue());
            long count = store.count();
            System.out.println("Count:" + count);
            // Both 20 and 1000 lie inside the written range 0 to 999999.
            boolean contains = store.contains(20l);
            System.out.println("Contains:" + contains);
            contains = store.contains(1000L);
            System.out.println("Contains:" + contains);

            KeyValueStoreMap<Long,String> map = new KeyValueStoreMap<Long,String>(store);
            // Both bounds are passed as exclusive, so keys 1 and 100 are left out.
            Set<Map.Entry<Long,String>> set = map.subMap(1l,false,100l,false).entrySet();
            for(Map.Entry<Long,String> entry:set) {
                System.out.println("Entry:" + entry.getKey() +" " + entry.getValue());
            }

            // Ends the transaction used for the reads without committing; the data was already
            // committed above.
            env.getTx().abort();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(env!=null){
                try{
                    env.close();
                } catch(Exception e) {
                }
            }
        }
    }
}
