/*
 * Gives the serializer and value class to use for a given key, so values under different keys can
 * be encoded differently.
 */
package com.bt.platform.orientdb.storage.kvstore;

public interface DynamicValueSerializer<K> {

    Serializer<?> getValueSerializer(K key);
    Class getValueType(K key);


    /**
     * Ignores the key, returning the constructor's type and serializer for every key, null
     * included.
     */
    public static final class SingleValue<K> implements DynamicValueSerializer<K> {

        private Class valType;
        private Serializer<?> valSerializer;

        public SingleValue(Class valType, Serializer<?> valSerializer) {
            this.valType = valType;
            this.valSerializer = valSerializer;
        }

        @Override
        public Serializer<?> getValueSerializer(K key) {
            return valSerializer;
        }

        @Override
        public Class getValueType(K key) {
            return valType;
        }
    }

}
