/*
 * Wraps a key together with the integer index of the sub-store it belongs to, so that several key
 * types can share one ordered store. It also encodes such keys, or key-plus-value entries, into
 * byte arrays or DirectMemory. Every encoding starts with the 4-byte index: a null key ends there,
 * the ALWAYS_GREATER_KEY and ALWAYS_LESS_KEY bounds add one marker byte (1 or -1), and a real key
 * adds a 0 byte, a 2-byte native comparator id and then the bytes from the serializer chosen by
 * that index. getObjectSize gives the exact length the serialize methods fill, and the readers
 * rely on that total length to tell a null key apart from the others.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.bt.platform.orientdb.storage.collection.KeyValueEntry;
import com.bt.platform.orientdb.storage.jni.DirectMemory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The index picks which sub-store configuration or entry serializer encodes the key; the key may
 * be null, a real key, or one of the two KeyComparator bound sentinels.
 */
public final class MultiEntityKey {

    /**
     * Has no setter; MultiEntityEntrySerializer reads it directly as well as through getIndex.
     */
    private int   keyIndex;
    private Object key;

    /**
     * Leaves the key null, which serializes as the 4-byte index alone.
     */
    public MultiEntityKey(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public MultiEntityKey(int keyIndex, Object key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public int getIndex() {
        return keyIndex;
    }

    @Override
    public String toString() {
        // Produces, for example, MultiKey[3] for a null key and MultiKey[3]:abc when the key
        // prints as abc.
        StringBuilder sb = new StringBuilder().append("MultiKey[").append(keyIndex).append("]");
        if(key != null) {
            sb.append(":").append(key);
        }
        return sb.toString();
    }

    /**
     * Encodes a MultiEntityKey with the key serializer and comparator of the configuration at the
     * key's index, so configs must hold an entry for every index that is encoded.
     */
    public static final class MultiEntityKeySerializer implements Serializer<MultiEntityKey> {

        private List<KeyValueStoreConfig> configs;

        public MultiEntityKeySerializer(List<KeyValueStoreConfig> configs) {
            this.configs = configs;
        }

        /**
         * The 4-byte index is always read, so length must be at least 4.
         */
        @Override
        public MultiEntityKey deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            int index = buf.getInt();
            Object key = null;

            // A length of exactly 4 is what serialize writes for a null key; anything longer means
            // a marker byte follows.
            if(length > 4) {
                int val = buf.get();

                if(val == 1) {
                    key = KeyComparator.ALWAYS_GREATER_KEY;
                } else if(val == -1) {
                    key = KeyComparator.ALWAYS_LESS_KEY;
                } else {
                    // For marker 0 the reader skips the marker and the 2-byte comparator id, so
                    // the key bytes start at offset + 7 and span length - 7; the id itself is not
                    // read back.
                    Serializer keySer = configs.get(index).getKeySerializer();
                    key = keySer.deserialize(bytes, offset + 7, length - 7);
                }
            }

            return new MultiEntityKey(index, key);
        }

        @Override
        public void serialize(MultiEntityKey object, byte[] bytes, int offset, int length) {
            // The buffer's limit is offset + length, so writing more than length bytes throws
            // BufferOverflowException; length should come from getObjectSize.
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            int index = object.getIndex();
            buf.putInt(index);

            if(object.getKey() != null) {
                // Sentinels are matched by identity, so an equal but distinct object is encoded as
                // a real key.
                if(object.getKey() == KeyComparator.ALWAYS_GREATER_KEY) {
                    buf.put((byte) 1);
                } else if(object.getKey() == KeyComparator.ALWAYS_LESS_KEY) {
                    buf.put((byte) - 1);
                } else {

                    buf.put((byte) 0);

                    KeyValueStoreConfig config = configs.get(index);
                    // Writes the configuration's native comparator id as a short ahead of the key
                    // bytes; ids wider than 16 bits are truncated by the cast.
                    buf.putShort((short) config.getKeyComparator().getNativeComparatorId());
                    Serializer keySer = configs.get(index).getKeySerializer();
                    keySer.serialize(object.getKey(), bytes, offset + 7, length - 7);
                }
            }
        }

        /**
         * Returns 4, 5 or 7 plus the key size, matching serialize; e.g. index 2 with a key its
         * serializer sizes at 8 bytes gives 15, and deserialize then reads that key from offset +
         * 7 with length 8. The configuration lookup runs even for null and sentinel keys, so the
         * index must always be valid in configs.
         */
        @Override
        public long getObjectSize(MultiEntityKey object) {
            int index = object.getIndex();
            Serializer keySer = configs.get(index).getKeySerializer();

            if(object.getKey() != null) {
                if(object.getKey() == KeyComparator.ALWAYS_GREATER_KEY || object.getKey() == KeyComparator.ALWAYS_LESS_KEY) {
                    return 5;
                } else {
                    return 7 + keySer.getObjectSize(object.getKey());
                }
            } else {
                return 4;
            }
        }

        /**
         * The size depends on the key, so callers must size buffers with getObjectSize rather than
         * getFixedSize.
         */
        @Override
        public boolean isFixedSize() {
            return false;
        }

        @Override
        public long getFixedSize() {
            return 0;
        }

        /**
         * Uses the same layout as the byte-array writer, advancing pointer field by field; size is
         * the total encoded length, so the key serializer is given size - 7.
         */
        @Override
        public void serialize(MultiEntityKey object, DirectMemory mem, long pointer, long size) {
            int index = object.getIndex();
            mem.putInt(pointer, index);
            pointer += 4;

            if(object.getKey() != null) {
                if(object.getKey() == KeyComparator.ALWAYS_GREATER_KEY) {
                    mem.putByte(pointer++, (byte) 1);
                } else if(object.getKey() == KeyComparator.ALWAYS_LESS_KEY) {
                    mem.putByte(pointer++, (byte) - 1);
                } else {

                    mem.putByte(pointer++, (byte) 0);

                    KeyValueStoreConfig config = configs.get(index);
                    mem.putShort(pointer, (short) config.getKeyComparator().getNativeComparatorId());
                    pointer += 2;

                    Serializer keySer = configs.get(index).getKeySerializer();
                    keySer.serialize(object.getKey(), mem, pointer, size - 7);
                }
            }
        }

        /**
         * Mirrors the byte-array reader: a size of 4 means a null key, and the pointer moves past
         * the marker and the comparator id before the key serializer reads size - 7 bytes.
         */
        @Override
        public MultiEntityKey deserialize(DirectMemory mem, long pointer, long size) {
            int index = mem.getInt(pointer);
            Object key = null;

            if(size > 4) {
                pointer += 4;
                int val = mem.getByte(pointer++);

                if(val == 1) {
                    key =  KeyComparator.ALWAYS_GREATER_KEY;
                } else if(val == -1) {
                    key =  KeyComparator.ALWAYS_LESS_KEY;
                } else {

                    pointer += 2;

                    Serializer keySer = configs.get(index).getKeySerializer();
                    key = keySer.deserialize(mem, pointer, size - 7);
                }
            }

            return new MultiEntityKey(index, key);
        }
    }

    /**
     * Encodes a whole map entry whose key is a MultiEntityKey: after the same header, the entry
     * serializer at the key's index writes the inner key together with the value, so a value is
     * stored only when the key is a real key.
     */
    public static final class MultiEntityEntrySerializer<V> implements Serializer<Map.Entry<MultiEntityKey, V>> {

        /**
         * Built from the entry serializers and passed to multiEntityConfig; the encode and decode
         * methods below use entrySerializers directly, not these configs.
         */
        private List<KeyValueStoreConfig>     configs;
        private List<EntrySerializer>         entrySerializers;
        private MultiEntityStoreConfig multiEntityConfig = new MultiEntityStoreConfig();

        /**
         * Each sub-configuration copies the key serializer, comparator and value serializer of its
         * entry serializer, so configuration i lines up with entrySerializers[i].
         */
        public MultiEntityEntrySerializer(EntrySerializer ... entrySerializers) {
            this.configs = new ArrayList<>();
            this.entrySerializers = Arrays.asList(entrySerializers);

            for(EntrySerializer entrySer: entrySerializers) {
                KeyValueStoreConfig config = new KeyValueStoreConfig();
                config.setKeySerializer(entrySer.getKeySerializer());
                config.setKeyComparator(entrySer.getKeyComparator());
                config.setValSerializer(entrySer.getValSerializer());
                configs.add(config);
            }

            multiEntityConfig.addSubConfig(configs);
        }

        /**
         * Each sub-configuration here treats the whole Map.Entry as the key, serialized by the
         * entry serializer and ordered by ENTRY_CMP, with no value serializer set; the given list
         * is kept as passed, not copied.
         */
        public MultiEntityEntrySerializer(List<EntrySerializer> entrySerializers) {
            this.configs = new ArrayList<>();
            this.entrySerializers = entrySerializers;

            for(EntrySerializer entrySer: entrySerializers) {
                KeyValueStoreConfig config = new KeyValueStoreConfig();
                config.setKeyType(Map.Entry.class);
                config.setKeySerializer(entrySer);
                config.setKeyComparator(KeyComparator.ENTRY_CMP);
                configs.add(config);
            }

            multiEntityConfig.addSubConfig(configs);
        }

        /**
         * Holds one sub-configuration per entry serializer, in the same order as the indexes
         * written by this serializer.
         */
        public MultiEntityStoreConfig getMultiEntityConfig() {
            return multiEntityConfig;
        }

        /**
         * Null and sentinel keys come back with a null value, since no value was written for them;
         * for marker 0 the decoded inner entry supplies both the key and the value.
         */
        @Override
        public Map.Entry<MultiEntityKey, V> deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            int index = buf.getInt();
            Map.Entry entry = null;
            Object key = null;

            if(length > 4) {
                int val = buf.get();

                if(val == 1) {
                    key = KeyComparator.ALWAYS_GREATER_KEY;
                } else if(val == -1) {
                    key = KeyComparator.ALWAYS_LESS_KEY;
                } else {
                    EntrySerializer keySer = entrySerializers.get(index);
                    entry = keySer.deserialize(bytes, offset + 7, length - 7);
                    key = entry.getKey();
                }
            }

            return new KeyValueEntry(new MultiEntityKey(index, key), entry != null ? entry.getValue() : null);
        }

        @Override
        public void serialize(Map.Entry<MultiEntityKey, V> object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            int index = object.getKey().keyIndex;
            buf.putInt(index);
            Object key = object.getKey().key;

            if(key != null) {
                if(key == KeyComparator.ALWAYS_GREATER_KEY) {
                    buf.put((byte) 1);
                } else if(key == KeyComparator.ALWAYS_LESS_KEY) {
                    buf.put((byte) - 1);
                } else {

                    buf.put((byte) 0);
                    // Always writes the id of ENTRY_CMP, whatever comparator the per-index
                    // configuration holds.
                    buf.putShort((short) KeyComparator.ENTRY_CMP.getNativeComparatorId());
                    EntrySerializer keySer = entrySerializers.get(index);
                    // The inner key and the outer value are joined into a KeyValueEntry so the
                    // index's entry serializer writes them together after the 7-byte header.
                    keySer.serialize(new KeyValueEntry(key, object.getValue()), bytes, offset + 7, length - 7);
                }
            }
        }

        /**
         * Follows the same 4, 5 or 7-plus rule, but the payload covers key and value; e.g. an
         * entry serializer reporting 20 bytes for the pair gives 27. entrySerializers.get(index)
         * runs even for null or sentinel keys, so the index must always be in range.
         */
        @Override
        public long getObjectSize(Map.Entry<MultiEntityKey, V> object) {
            int index = object.getKey().getIndex();
            EntrySerializer keySer = entrySerializers.get(index);
            Object key = object.getKey().key;

            if(key != null) {
                if(key == KeyComparator.ALWAYS_GREATER_KEY || key == KeyComparator.ALWAYS_LESS_KEY) {
                    return 5;
                } else {
                    return 7 + keySer.getObjectSize(new KeyValueEntry(key, object.getValue()));
                }
            } else {
                return 4;
            }
        }

        @Override
        public boolean isFixedSize() {
            return false;
        }

        @Override
        public long getFixedSize() {
            return 0;
        }

        /**
         * Pointer-based form of the array writer; size - 7 is the room left for the entry
         * serializer after the header.
         */
        @Override
        public void serialize(Map.Entry<MultiEntityKey, V> object, DirectMemory mem, long pointer, long size) {
            int index = object.getKey().keyIndex;
            mem.putInt(pointer, index);
            pointer += 4;
            Object key = object.getKey().key;

            if(key != null) {
                if(key == KeyComparator.ALWAYS_GREATER_KEY) {
                    mem.putByte(pointer++, (byte) 1);
                } else if(key == KeyComparator.ALWAYS_LESS_KEY) {
                    mem.putByte(pointer++, (byte) - 1);
                } else {

                    mem.putByte(pointer++, (byte) 0);
                    mem.putShort(pointer, (short) KeyComparator.ENTRY_CMP.getNativeComparatorId());
                    pointer += 2;
                    EntrySerializer keySer = entrySerializers.get(index);
                    keySer.serialize(new KeyValueEntry(key, object.getValue()), mem, pointer, size - 7);
                }
            }
        }

        /**
         * Skips the marker and the 2-byte comparator id before delegating; as in the array reader,
         * a size of exactly 4 yields a null key and a null value.
         */
        @Override
        public Map.Entry<MultiEntityKey, V> deserialize(DirectMemory mem, long pointer, long size) {
            int index = mem.getInt(pointer);
            Object key = null;
            Map.Entry entry = null;

            if(size > 4) {
                pointer += 4;
                int val = mem.getByte(pointer++);

                if(val == 1) {
                    key = KeyComparator.ALWAYS_GREATER_KEY;
                } else if(val == -1) {
                    key = KeyComparator.ALWAYS_LESS_KEY;
                } else {
                    pointer += 2;
                    EntrySerializer keySer = entrySerializers.get(index);
                    entry = keySer.deserialize(mem, pointer, size - 7);
                    key = entry.getKey();
                }
            }

            return new KeyValueEntry(new MultiEntityKey(index, key), entry != null ? entry.getValue() : null);
        }
    }
}
