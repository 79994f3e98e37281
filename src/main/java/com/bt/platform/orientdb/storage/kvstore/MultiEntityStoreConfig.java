/*
 * Configures a store whose keys carry an index picking one of several sub-configurations, which
 * are kept in one list. The key serializer receives that list, and the inner value serializer
 * reads its value serializer and value type from the entry at the key's index, so sub-configs can
 * still be added after construction.
 */
package com.bt.platform.orientdb.storage.kvstore;

import java.util.ArrayList;
import java.util.List;

public final class MultiEntityStoreConfig extends KeyValueStoreConfig<MultiEntityKey,Object> {
    private List<KeyValueStoreConfig> configs = new ArrayList<KeyValueStoreConfig>();
    public MultiEntityStoreConfig() {
        setKeyType(MultiEntityKey.class);
        setKeySerializer(new MultiEntityKey.MultiEntityKeySerializer(configs));
        setKeyComparator(KeyComparator.MULTI_ENTITY_CMP);
        setDynamicValSerializer(new MultiEntityDynaValueSerializer());
    }
    public void addSubConfig(KeyValueStoreConfig config) {
        configs.add(config);
    }
    public void addSubConfig(List<KeyValueStoreConfig> configs) {
        this.configs.addAll(configs);
    }
    /**
     * Returns the live list, not a copy, so changes through it affect serialization.
     */
    public List<KeyValueStoreConfig> getSubConfigs() {
        return configs;
    }

    public final class MultiEntityDynaValueSerializer implements DynamicValueSerializer<MultiEntityKey> {

        @Override
        public Serializer<?> getValueSerializer(MultiEntityKey key) {
            // The index must lie within the list's size, or get throws IndexOutOfBoundsException.
            int index = key.getIndex();
            return configs.get(index).getValSerializer();
        }
        @Override
        public Class getValueType(MultiEntityKey key) {
            int index = key.getIndex();
            return configs.get(index).getValueType();
        }
        
    }
}
