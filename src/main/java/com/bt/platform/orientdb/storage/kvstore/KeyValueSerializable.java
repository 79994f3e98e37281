package com.bt.platform.orientdb.storage.kvstore;

/**
 * To be implemented by classes which needs custom serializer
 */
public interface KeyValueSerializable<T> {

    /**
     * Serializer for the class.
     */
    public Serializer<T> getSerializer();

}
