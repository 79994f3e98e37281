/*
 * Wraps two native buffers as a read-only Map.Entry over key and value data held in direct memory.
 * Each buffer stores a long size followed by an address pointing at the bytes. The setters write
 * that pair and the readers decode the bytes through the store's serializers. The value serializer
 * is looked up from the decoded key, so the key buffer must be filled before any value is read or
 * set typed. free releases both buffers and marks the entry invalid.
 */
package com.bt.platform.orientdb.storage.kvstore.lmdb;

import com.bt.platform.orientdb.storage.jni.DirectMemory;
import com.bt.platform.orientdb.storage.kvstore.Serializer;

import java.util.Map;

final class KeyValueEntry<K, V> implements Map.Entry<K, V> {

    /**
     * Native buffer of LONG_SIZE plus one address: the key length at offset 0, then the address of
     * the key bytes.
     */
    private long keyPtr;
    private long valPtr;
    private LMDBKeyValueStore<K, V> store;

    private DirectMemory mem;
    private K key;
    private V val;
    /**
     * Set through setValid; while false the public getters return null or -1 and never touch
     * native memory.
     */
    boolean isValid;

    /**
     * Both buffers are allocated here and are owned by this entry until free is called.
     */
    KeyValueEntry(LMDBKeyValueStore<K, V> store, DirectMemory mem) {
        this.store = store;
        this.mem = mem;
        this.keyPtr = mem.allocate(DirectMemory.LONG_SIZE + mem.getAddressSize());
        this.valPtr = mem.allocate(DirectMemory.LONG_SIZE + mem.getAddressSize());
    }

    long getKeyPointer() {
        return keyPtr;
    }

    long getValuePointer() {
        return valPtr;
    }

    public long getKeySize() {
        if (!isValid) {
            return -1;
        }

        return readKeySize();
    }

    @Override
    public K getKey() {
        if (!isValid) {
            return null;
        }

        return readKey();
    }

    public long getValueSize() {
        if (!isValid) {
            return -1;
        }

        return readValSize();
    }

    @Override
    public V getValue() {
        if (!isValid) {
            return null;
        }

        return readValue();
    }

    private long readKeySize() {
        return mem.getLong(keyPtr);
    }

    /**
     * Unlike getKey, this ignores isValid and decodes whatever the key buffer holds, caching the
     * result in key as a side effect.
     */
    K readKey() {
        final long keySize = readKeySize();
        final long keyValPtr = mem.getAddress(keyPtr + DirectMemory.LONG_SIZE);
        this.key = store.getConfig().getKeySerializer().deserialize(mem, keyValPtr, keySize);
        return key;
    }

    private long readValSize() {
        return mem.getLong(valPtr);
    }

    /**
     * Decodes the key first (readKey) because the dynamic serializer picks the value serializer
     * per key, so a value cannot be decoded without a valid key buffer.
     */
    V readValue() {
        final long valSize = readValSize();
        final long valValPtr = mem.getAddress(valPtr + DirectMemory.LONG_SIZE);
        final Serializer<V> valSerializer = (Serializer<V>) store.getConfig().getDynamicValSerializer()
                .getValueSerializer(readKey());
        this.val = valSerializer.deserialize(mem, valValPtr, valSize);
        return val;
    }

    @Override
    public V setValue(V value) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Serializes the key into caller-supplied memory at keyValPtr, then records size and address
     * so readKey can find it.
     */
    void setKey(K key, long keyValPtr, long size) {
        this.key = key;
        store.getConfig().getKeySerializer().serialize(key, mem, keyValPtr, size);
        mem.putLong(keyPtr, size);
        mem.putAddress(keyPtr + DirectMemory.LONG_SIZE, keyValPtr);
    }

    void setKey(byte[] keyBytes, long keyValPtr, long size) {
        mem.putBytes(keyValPtr, keyBytes, 0, keyBytes.length);
        mem.putLong(keyPtr, size);
        mem.putAddress(keyPtr + DirectMemory.LONG_SIZE, keyValPtr);
    }

    void setValue(byte[] valBytes, long valValPtr, long size) {
        mem.putBytes(valValPtr, valBytes, 0, valBytes.length);
        mem.putLong(valPtr, size);
        mem.putAddress(valPtr + DirectMemory.LONG_SIZE, valValPtr);
    }

    /**
     * Calls readKey, so setKey must already have been run for this entry or the wrong value
     * serializer may be chosen.
     */
    void setValue(V value, long valValPtr, long size) {
        this.val = value;
        final Serializer<V> valSerializer = (Serializer<V>) store.getConfig().getDynamicValSerializer()
                .getValueSerializer(readKey());
        valSerializer.serialize(value, mem, valValPtr, size);
        mem.putLong(valPtr, size);
        mem.putAddress(valPtr + DirectMemory.LONG_SIZE, valValPtr);
    }

    void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * Pointers are zeroed in finally, so a second free skips both mem.free calls even if the first
     * one threw part way.
     */
    void free() {
        try {
            if (keyPtr != 0)
                mem.free(keyPtr);
            if (valPtr != 0)
                mem.free(valPtr);
        } finally {
            keyPtr = 0;
            valPtr = 0;
            isValid = false;
        }
    }

    /**
     * Shows only the cached key and val, which stay null until a set or read has run.
     */
    @Override
    public String toString() {
        return "CursorEntry:" + key + " Val:" + val;
    }
}
