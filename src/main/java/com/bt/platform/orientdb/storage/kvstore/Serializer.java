/*
 * Converts values to and from bytes, either inside a Java byte array at an offset or in direct
 * memory at a pointer, with ready-made serializers for primitives and their boxes, byte arrays,
 * strings, dates, composite keys, key/value entries and arbitrary objects via Kryo. Types maps a
 * class to one of these serializers, and for several classes it builds a CompositeSerializer that
 * pairs each position with a KeyComparator. Callers size the target region with getObjectSize and
 * then call serialize on it. ObjectSerializer depends on that order, because its getObjectSize
 * does the encoding into a per-thread buffer and serialize only copies that buffer out.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.bt.platform.orientdb.storage.collection.KeyValueEntry;
import com.bt.platform.orientdb.storage.jni.DirectMemory;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.orientechnologies.orient.core.index.OAlwaysGreaterKey;
import com.orientechnologies.orient.core.index.OAlwaysLessKey;
import com.orientechnologies.orient.core.index.OCompositeKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Serializer specification to serialize the objects into a byte array and to deserialize them.
 * 
 * @param <T> - type of object to be serialized.
 * 
 */
public interface Serializer<T> {

    /**
     * Serializes the object into a byte array for persistent storage.
     * 
     * @param object      - the object to be serialized.
     * @param bytes       - the byte array to serialize the object.
     * @param offset      - offset to where in the byte array the object needs to be written.
     * @param length      - maximum length upto which the object can be stored into the byte array.
     * 
     */
    void serialize(T object, byte[] bytes, int offset, int length);    
    
    /**
     * Gets the size which this object would occupy for persistent storage
     * 
     * @param object - the object
     * 
     * @return the storage size
     */
    long getObjectSize(T object);

    /**
     * Deserializes the bytes from the persistent storage into an object
     * 
     * @param bytes         - the bytes for persistent storage
     * @param offset        - offset to the point where from which the contents need to be read for deserialization
     * @param length        - no. of bytes that correspond to this object for deserializing it.
     * 
     * @return the deserialized object
     */
    T deserialize(byte[] bytes, int offset, int length);
    
    /**
     * Determines whether the object is of fixed size for persistent storage or not. If the size is not fixed then
     * the size needs to be stored along with the serialized content of the object for deserialization
     * 
     * @return returns true if the size is fixed. Otherwise false.
     */
    boolean isFixedSize();
    
    /**
     * If the the size is fixed then this call would return the size value
     * 
     * @return the size value
     */
    long getFixedSize();    
    
    /**
     * Serializes the object into direct memory.
     * 
     * @param object      - the object to be serialized.
     * @param mem         - the direct memory for storage
     * @param pointer     - pointer to the point in memory from where the object should be stored
     * @param size        - the size of the object as returned by @see Serializer#getObjectSize(Object)
     * 
     */
    void serialize(T object, DirectMemory mem, long pointer, long size);
    
    /**
     * Deserializes the bytes from the memory storage into an object
     * 
     * @param mem           - the direct memory for storage
     * @param pointer       - pointer to the point in memory from where the object should be read
     * @param size          - the size of the object as returned by @see Serializer#getObjectSize(Object)
     * 
     * @return the deserialized object
     */
    T deserialize(DirectMemory mem, long pointer, long size);

    /**
     * Static registry from class to serializer, shared by the whole process; entries added through
     * register are seen by every later lookup.
     */
    static class Types {
        /**
         * Both the primitive class objects and their boxed classes are keys, so int.class and
         * Integer.class resolve to the same serializer instance.
         */
        private static Map<Class, Serializer> classSerializeMap = new HashMap<>();

        static {
            classSerializeMap.put(byte[].class, Serializer.BYTE_ARRAY_SERIALIZER);
            classSerializeMap.put(int.class, Serializer.INT_SERIALIZER);
            classSerializeMap.put(Integer.class, Serializer.INT_SERIALIZER);
            classSerializeMap.put(short.class, Serializer.SHORT_SERIALIZER);
            classSerializeMap.put(Short.class, Serializer.SHORT_SERIALIZER);
            classSerializeMap.put(char.class, Serializer.CHAR_SERIALIZER);
            classSerializeMap.put(Character.class, Serializer.CHAR_SERIALIZER);
            classSerializeMap.put(byte.class, Serializer.BYTE_SERIALIZER);
            classSerializeMap.put(Byte.class, Serializer.BYTE_SERIALIZER);
            classSerializeMap.put(long.class, Serializer.LONG_SERIALIZER);
            classSerializeMap.put(Long.class, Serializer.LONG_SERIALIZER);
            classSerializeMap.put(String.class, Serializer.STRING_SERIALIZER);
            classSerializeMap.put(float.class, Serializer.FLOAT_SERIALIZER);
            classSerializeMap.put(Float.class, Serializer.FLOAT_SERIALIZER);
            classSerializeMap.put(double.class, Serializer.DOUBLE_SERIALIZER);
            classSerializeMap.put(Double.class, Serializer.DOUBLE_SERIALIZER);
            classSerializeMap.put(Date.class, Serializer.DATE_SERIALIZER);
        }

        /**
         * Replaces any serializer already mapped to the exact class. It can also become the
         * supertype fallback that getSerializer uses for unregistered subclasses.
         */
        public static void register(Class type, Serializer ser) {
            classSerializeMap.put(type, ser);
        }

        /**
         * Tries an exact class match first and then scans for a registered supertype or interface;
         * for example, java.sql.Timestamp has no entry of its own and falls back to the Date
         * entry. HashMap iteration order is unspecified, so when several registered types are
         * assignable, which one is chosen is not defined.
         */
        public static Serializer getSerializer(Class type) {
            Serializer s = classSerializeMap.get(type);
            if (s == null) {
                // fall back to a serializer registered for a supertype
                for (Entry<Class, Serializer> entry : classSerializeMap.entrySet()) {
                    // True when the registered class is the same as, or a supertype of, the
                    // requested type.
                    if (entry.getKey().isAssignableFrom(type)) {
                        s = entry.getValue();
                        break;
                    }
                }
            }
            // Reached when neither the exact match nor the supertype scan found anything; the
            // caller gets an unchecked exception instead of null.
            if (s == null) {
                throw new RuntimeException("Serializer not defined for type:" + type);
            }
            return s;
        }

        /**
         * A single class returns its plain serializer with no composite wrapper, so one-column
         * keys are stored without the composite header. With two or more classes, position i of
         * every composite key must hold a value of types[i]. An empty argument list produces a
         * CompositeSerializer with no positions.
         */
        public static Serializer getSerializer(Class... types) {
            if (types.length == 1) {
                return getSerializer(types[0]);
            }
            CompositeSerializer ser = new CompositeSerializer();
            for (int i = 0; i < types.length; i++) {
                Class compKeyType = types[i];
                Serializer keySer = getSerializer(compKeyType);
                // The comparator is fetched only so that its native comparator id can be written
                // next to each key by CompositeSerializer.
                KeyComparator keyComp = KeyComparator.getComparator(compKeyType);
                ser.addKeySerializer(keySer, keyComp);
            }
            return ser;
        }
    }

    Serializer<byte[]> BYTE_ARRAY_SERIALIZER = new ByteArraySerializer();

    /**
     * Stores the array's bytes raw, with no length prefix; the caller must keep the length
     * elsewhere, which is why isFixedSize is false.
     */
    public static final class ByteArraySerializer implements Serializer<byte[]> {
        @Override
        public byte[] deserialize(byte[] bytes, int offset, int length) {
            // At offset 0 the input array is returned as is, sharing storage with the caller and
            // ignoring length. At any other offset exactly length bytes are copied into a new
            // array.
            if (offset == 0) {
                return bytes;
            }
            byte[] val = new byte[length];
            System.arraycopy(bytes, offset, val, 0, length);
            return val;
        }

        @Override
        public void serialize(byte[] object, byte[] bytes, int offset, int length) {
            // Copies length bytes starting at index 0 of object, so length must not exceed
            // object.length, or System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(object, 0, bytes, offset, length);
        }

        @Override
        public long getObjectSize(byte[] object) {
            // A null array is counted as zero bytes.
            return object != null ? object.length : 0;
        }

        @Override
        public boolean isFixedSize() {
            return false;
        }

        @Override
        public long getFixedSize() {
            return 0;
        }

        @Override
        public void serialize(byte[] object, DirectMemory mem, long pointer, long size) {
            mem.putBytes(pointer, object, 0L, size);
        }

        @Override
        public byte[] deserialize(DirectMemory mem, long pointer, long size) {
            // The long size is narrowed to int, so only regions that fit a Java array can be read
            // back.
            byte[] val = new byte[(int)size];
            mem.getBytes(pointer, val, 0L, size);
            return val;
        }

    }

    Serializer<Integer> INT_SERIALIZER = new IntSerializer();

    /**
     * Four-byte int in native byte order for the array form; the direct-memory form delegates to
     * DirectMemory.putInt and getInt.
     */
    public static final class IntSerializer implements Serializer<Integer> {

        @Override
        public Integer deserialize(byte[] bytes, int offset, int length) {
            // wrap(bytes, offset, length) puts the position at offset and the limit at offset +
            // length, so getInt reads from offset and throws BufferUnderflowException if length is
            // under four.
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            // Native order decides the byte layout: on a little-endian host the value 1 is stored
            // as 01 00 00 00. Bytes written on one byte order read back wrongly on the other.
            buf.order(ByteOrder.nativeOrder());
            return buf.getInt();
        }

        @Override
        public void serialize(Integer object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putInt(object);
        }

        @Override
        public long getObjectSize(Integer object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.INT_SIZE;
        }

        @Override
        public void serialize(Integer object, DirectMemory mem, long pointer, long size) {
            // The size argument is not used; the width comes from putInt itself.
            mem.putInt(pointer, object);
        }

        @Override
        public Integer deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getInt(pointer);
        }

    }

    Serializer<Short> SHORT_SERIALIZER = new ShortSerializer();

    /**
     * Same scheme as IntSerializer but two bytes wide, using getShort and putShort.
     */
    public static final class ShortSerializer implements Serializer<Short> {

        @Override
        public Short deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            return buf.getShort();
        }

        @Override
        public void serialize(Short object, byte[] bytes, int offset, int length) {
            // Throws BufferOverflowException if length is smaller than two bytes.
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putShort(object);
        }

        @Override
        public long getObjectSize(Short object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.SHORT_SIZE;
        }

        @Override
        public void serialize(Short object, DirectMemory mem, long pointer, long size) {
            mem.putShort(pointer, object);
        }

        @Override
        public Short deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getShort(pointer);
        }

    }

    Serializer<Character> CHAR_SERIALIZER = new CharSerializer();

    /**
     * Stores the UTF-16 code unit of the character as two bytes in native order; the direct-memory
     * form uses DirectMemory.putChar and getChar.
     */
    public static final class CharSerializer implements Serializer<Character> {

        @Override
        public Character deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            return buf.getChar();
        }

        @Override
        public void serialize(Character object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putChar(object);
        }

        @Override
        public long getObjectSize(Character object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.CHAR_SIZE;
        }

        @Override
        public void serialize(Character object, DirectMemory mem, long pointer, long size) {
            mem.putChar(pointer, object);
        }

        @Override
        public Character deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getChar(pointer);
        }

    }

    Serializer<Byte> BYTE_SERIALIZER = new ByteSerializer();

    /**
     * One raw byte; no ByteBuffer is needed because byte order does not matter for a single byte.
     */
    public static final class ByteSerializer implements Serializer<Byte> {

        @Override
        public Byte deserialize(byte[] bytes, int offset, int length) {
            // length is ignored, and only bytes[offset] is read.
            return bytes[offset];
        }

        @Override
        public void serialize(Byte object, byte[] bytes, int offset, int length) {
            bytes[offset] = object;
        }

        @Override
        public long getObjectSize(Byte object) {
            // Always one byte, whatever the value.
            return 1;
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return 1;
        }

        @Override
        public void serialize(Byte object, DirectMemory mem, long pointer, long size) {
            mem.putByte(pointer, object);
        }

        @Override
        public Byte deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getByte(pointer);
        }

    }

    Serializer<Long> LONG_SERIALIZER = new LongSerializer();

    /**
     * Eight-byte long in native order in the array form; the direct-memory width is whatever
     * DirectMemory.LONG_SIZE reports.
     */
    public static final class LongSerializer implements Serializer<Long> {

        @Override
        public Long deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            return buf.getLong();
        }

        @Override
        public void serialize(Long object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putLong(object);
        }

        @Override
        public long getObjectSize(Long object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.LONG_SIZE;
        }

        @Override
        public void serialize(Long object, DirectMemory mem, long pointer, long size) {
            mem.putLong(pointer, object);
        }

        @Override
        public Long deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getLong(pointer);
        }

    }

    public static final Serializer<String> STRING_SERIALIZER = new StringSerializer();

    /**
     * Stores the string's encoded bytes with no length prefix or terminator, so the stored length
     * must be kept by the caller.
     */
    public static final class StringSerializer implements Serializer<String> {

        @Override
        public String deserialize(byte[] bytes, int offset, int length) {
            // Decodes with the platform default charset, so the reading JVM must have the same
            // default charset as the writing one.
            return new String(bytes, offset, length);
        }

        @Override
        public void serialize(String object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            // Byte order has no effect on a raw put of bytes. If the encoded form is longer than
            // length, the put throws BufferOverflowException.
            buf.put(object.getBytes());
        }

        @Override
        public long getObjectSize(String object) {
            // Encodes the whole string just to measure it, so the result counts encoded bytes, not
            // chars; in UTF-8 "é" is one char but two bytes.
            return object.getBytes().length;
        }

        @Override
        public boolean isFixedSize() {
            return false;
        }

        @Override
        public long getFixedSize() {
            return 0;
        }

        @Override
        public void serialize(String object, DirectMemory mem, long pointer, long size) {
            byte[] bytes = object.getBytes();
            // Encodes the string again and copies size bytes, so size must be the value
            // getObjectSize returned for the same string.
            mem.putBytes(pointer, bytes, 0, size);
        }

        @Override
        public String deserialize(DirectMemory mem, long pointer, long size) {
            byte [] bytes = new byte[(int)size];
            mem.getBytes(pointer, bytes, 0, size);
            return new String(bytes);
        }
    }

    Serializer<Float> FLOAT_SERIALIZER = new FloatSerializer();

    /**
     * Four-byte IEEE float in native order for the array form, mirroring IntSerializer.
     */
    public static final class FloatSerializer implements Serializer<Float> {

        @Override
        public Float deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            return buf.getFloat();
        }

        @Override
        public void serialize(Float object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putFloat(object);
        }

        @Override
        public long getObjectSize(Float object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.FLOAT_SIZE;
        }

        @Override
        public void serialize(Float object, DirectMemory mem, long pointer, long size) {
            mem.putFloat(pointer, object);
        }

        @Override
        public Float deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getFloat(pointer);
        }
    }

    Serializer<Double> DOUBLE_SERIALIZER = new DoubleSerializer();

    /**
     * Eight-byte IEEE double in native order for the array form, mirroring LongSerializer.
     */
    public static final class DoubleSerializer implements Serializer<Double> {

        @Override
        public Double deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            return buf.getDouble();
        }

        @Override
        public void serialize(Double object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putDouble(object);
        }

        @Override
        public long getObjectSize(Double object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.DOUBLE_SIZE;
        }

        @Override
        public void serialize(Double object, DirectMemory mem, long pointer, long size) {
            mem.putDouble(pointer, object);
        }

        @Override
        public Double deserialize(DirectMemory mem, long pointer, long size) {
            return mem.getDouble(pointer);
        }
    }

    Serializer<Date> DATE_SERIALIZER = new DateSerializer();

    /**
     * A Date is stored as its epoch milliseconds in a long, so reading it back builds a new Date
     * with the same millisecond value.
     */
    public static final class DateSerializer implements Serializer<Date> {

        @Override
        public Date deserialize(byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            return new Date(buf.getLong());
        }

        @Override
        public void serialize(Date object, byte[] bytes, int offset, int length) {
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            buf.putLong(object.getTime());

        }

        @Override
        public long getObjectSize(Date object) {
            return getFixedSize();
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }

        @Override
        public long getFixedSize() {
            return DirectMemory.LONG_SIZE;
        }

        @Override
        public void serialize(Date object, DirectMemory mem, long pointer, long size) {
            mem.putLong(pointer, object.getTime());
        }

        @Override
        public Date deserialize(DirectMemory mem, long pointer, long size) {
            return new Date(mem.getLong(pointer));
        }
    }

    /**
     * Encodes an OCompositeKey field by field using the layout documented on serialize. Positions
     * must be added with addKeySerializer in the same order as the keys inside every composite
     * key.
     */
    public static final class CompositeSerializer implements Serializer<OCompositeKey> {

        /**
         * serializers and nativeCompIndices are parallel lists, and entry i in each belongs to key
         * position i.
         */
        private List<Serializer<?>> serializers  = new ArrayList<>();
        private List<Short>         nativeCompIndices = new ArrayList<>();

        public void addKeySerializer(Serializer<?> serializer, KeyComparator<?> comparator) {
            serializers.add(serializer);
            // The comparator's native id is narrowed to a short and written before every ordinary
            // key at this position.
            nativeCompIndices.add((short) comparator.getNativeComparatorId());
        }

        @Override
        public OCompositeKey deserialize(byte[] bytes, int offset, int length) {
            // Relative reads start at offset, but the absolute reads below take indexes into the
            // whole array, since wrap does not rebase indexes. The local offset therefore tracks
            // an absolute array index.
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            OCompositeKey ckey = new OCompositeKey();
            // The stored key count may be lower than the number of registered positions; a higher
            // count makes serializers.get throw IndexOutOfBoundsException.
            int size = buf.getShort();
            offset += 2;
            for (int i = 0; i < size; i++) {
                Serializer s = serializers.get(i);
                int b = buf.get(offset);
                if (b == 0) {
                    // Skips the marker byte and the two-byte comparator id, which decoding does
                    // not use. Example: a key ("ab", always-greater) is stored as count 2, then 0,
                    // id, length 2, 'a', 'b', then marker 1, for 10 bytes in total.
                    offset += 3;
                    int keyLength = buf.getShort(offset);
                    offset += 2;
                    Object key = s.deserialize(bytes, offset, keyLength);
                    offset += keyLength;
                    ckey.addKey(key);
                } else if (b == 1) {
                    ckey.addKey(KeyComparator.ALWAYS_GREATER_KEY);
                    offset += 1;
                } else {
                    ckey.addKey(KeyComparator.ALWAYS_LESS_KEY);
                    offset += 1;
                }
            }
            return ckey;
        }

        /**
         * Layout: key count (short), then per key a marker byte: 1 for always-greater, -1 for always-less,
         * or 0 followed by the native comparator id (short), the key length (short) and the key bytes.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void serialize(OCompositeKey object, byte[] bytes, int offset, int length) {
            // Puts through buf advance its position, while key serializers write straight into the
            // array; offset mirrors the absolute write index so the two can be resynchronised.
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.order(ByteOrder.nativeOrder());
            List keys = object.getKeys();
            buf.putShort((short) keys.size());
            offset += 2;
            for (int i = 0; i < keys.size(); i++) {
                Object key = keys.get(i);
                Serializer s = serializers.get(i);
                // A null key is stored as the always-less sentinel, which is why getObjectSize
                // also counts null as one byte.
                if (key == null)
                    key = KeyComparator.ALWAYS_LESS_KEY;
                if (key instanceof OAlwaysGreaterKey) {
                    buf.put((byte) 1);
                    offset += 1;
                } else if (key instanceof OAlwaysLessKey) {
                    buf.put((byte) -1);
                    offset += 1;
                } else {
                    buf.put((byte) 0);
                    buf.putShort(nativeCompIndices.get(i));
                    // The size is computed immediately before serializing the same key.
                    // ObjectSerializer needs this, because its serialize copies whatever its
                    // getObjectSize just encoded on this thread.
                    long size = s.getObjectSize(key);
                    // The length is stored as a short, which is the width deserialize reads back
                    // with getShort.
                    buf.putShort((short) size);
                    // Five header bytes: the marker (1), the comparator id (2) and the key length
                    // (2).
                    offset += 5;
                    s.serialize(key, bytes, offset, (int) size);
                    offset += size;
                }
                // Moves the buffer past the bytes the key serializer wrote directly; without this,
                // the next marker would overwrite the key just written.
                buf.position(offset);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public long getObjectSize(OCompositeKey object) {
            List keys = object.getKeys();
            // Two bytes for the key count, one byte per sentinel or null key, and five header
            // bytes plus the key's own size for every other key. Example: ("ab", always-greater)
            // gives 2 + (5 + 2) + 1 = 10 with a UTF-8 default charset.
            long size = 2;
            for (int i = 0; i < keys.size(); i++) {
                Object key = keys.get(i);
                if (key == null || key instanceof OAlwaysGreaterKey || key instanceof OAlwaysLessKey) {
                    size += 1;
                } else {
                    Serializer ser = serializers.get(i);
                    size += 5;
                    size += ser.getObjectSize(key);
                }
            }
            return size;
        }

        @Override
        public boolean isFixedSize() {
            return false;
        }

        @Override
        public long getFixedSize() {
            return 0;
        }

        @Override
        public void serialize(OCompositeKey object, DirectMemory mem, long pointer, long size) {
            // Encodes into a temporary heap array of exactly size bytes and then copies it, so
            // size must equal getObjectSize for this key or a put overflows.
            final byte[] bytes = new byte[(int) size];
            serialize(object, bytes, 0, (int)size);
            mem.putBytes(pointer, bytes, 0, size);
        }

        @Override
        public OCompositeKey deserialize(DirectMemory mem, long pointer, long size) {
            // Copies the region onto the heap and reuses the array decoder starting at index 0.
            final byte[] bytes = new byte[(int) size];
            mem.getBytes(pointer, bytes, 0, size);
            return deserialize(bytes, 0, (int)size);
        }
    }

    /**
     * Layout: key length (short), key comparator id (short), key bytes, then value bytes. The
     * value length is not stored and is inferred from the total size, so a null value is written
     * as nothing and read back as null.
     */
    public static final class EntrySerializer<K, V> implements Serializer<Entry<K, V>> {
        private Serializer<K> keySerializer;
        private Serializer<V> valSerializer;
        private KeyComparator<K> keyComparator;
        /**
         * Cached native comparator id of the key comparator, narrowed to short, written into every
         * entry header.
         */
        private short compIndexId;

        public EntrySerializer(Serializer<K> keySerializer, KeyComparator<K> comparator, Serializer<V> valSerializer) {
            this.keySerializer = keySerializer;
            this.keyComparator = comparator;
            this.compIndexId = (short) comparator.getNativeComparatorId();
            this.valSerializer = valSerializer;
        }

        public Serializer<K> getKeySerializer() {
            return keySerializer;
        }

        public KeyComparator<K> getKeyComparator() {
            return keyComparator;
        }

        public Serializer<V> getValSerializer() {
            return valSerializer;
        }

        @Override
        public Entry<K, V> deserialize(byte[] bytes, int offset, int length) {
            // The order is not set, so the two header shorts here use the ByteBuffer default of
            // big-endian.
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            int keyLength = buf.getShort();
            // Skips the key length and the comparator id; the id is not read back.
            offset += 4;
            K key = keySerializer.deserialize(bytes, offset, keyLength);
            // Whatever follows the four header bytes and the key is the value. Example: a 2-byte
            // key and a 3-byte array value give length 9, so valLength = 9 - 2 - 4 = 3.
            int valLength = length - keyLength - 4;
            V val = null;
            // A value that encodes to zero bytes, such as an empty string or empty byte array,
            // also comes back as null, because nothing is read when valLength is 0.
            if (valLength > 0) {
                offset += keyLength;
                val = valSerializer.deserialize(bytes, offset, valLength);
            }
            return new KeyValueEntry<>(key, val);
        }

        @Override
        public void serialize(Entry<K, V> object, byte[] bytes, int offset, int length) {
            // The key is measured before it is written. For an ObjectSerializer key this call is
            // also what fills the per-thread buffer that serialize then copies.
            int keyLength = (int) keySerializer.getObjectSize(object.getKey());
            ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
            buf.putShort((short) keyLength);
            buf.putShort(compIndexId);
            offset += 4;
            keySerializer.serialize(object.getKey(), bytes, offset, keyLength);
            if (object.getValue() != null) {
                offset += keyLength;
                // Java evaluates the getObjectSize argument before serialize runs, so an
                // ObjectSerializer value is encoded just before it is copied, after the key bytes
                // are already in place.
                valSerializer.serialize(object.getValue(), bytes, offset, (int) valSerializer.getObjectSize(object.getValue()));
            }
        }

        @Override
        public long getObjectSize(Entry<K, V> object) {
            // Four header bytes plus the key size, plus the value size only when the value is
            // non-null. Example: a 2-byte key with a 3-byte value gives 9.
            return 4 + keySerializer.getObjectSize(object.getKey())
                    + (object.getValue() != null ? valSerializer.getObjectSize(object.getValue()) : 0l);
        }

        @Override
        public boolean isFixedSize() {
            // The entry is fixed-size only when both the key and the value are fixed-size.
            return keySerializer.isFixedSize() && valSerializer.isFixedSize();
        }

        @Override
        public long getFixedSize() {
            // The fixed total is meaningful only when isFixedSize is true, since variable-size
            // serializers report 0 here.
            return 4 + keySerializer.getFixedSize() + valSerializer.getFixedSize();
        }

        @Override
        public void serialize(Entry<K, V> object, DirectMemory mem, long pointer, long size) {
            // Writes the same layout as the array form, moving the pointer through two shorts and
            // then the key, and relies on DirectMemory for the byte order of the shorts.
            final int keyLength = (int) keySerializer.getObjectSize(object.getKey());
            mem.putShort(pointer, (short) keyLength);
            pointer += 2;
            mem.putShort(pointer, compIndexId);
            pointer += 2;
            keySerializer.serialize(object.getKey(), mem, pointer, keyLength);
            if (object.getValue() != null) {
                pointer += keyLength;
                valSerializer.serialize(object.getValue(), mem, pointer, valSerializer.getObjectSize(object.getValue()));
            }
        }

        @Override
        public Entry<K, V> deserialize(DirectMemory mem, long pointer, long size) {
            // The key length is read as a signed short, and the following comparator id is skipped
            // together with it by the pointer step of 4.
            final int keyLength = mem.getShort(pointer);
            pointer += 4;
            K key = keySerializer.deserialize(mem, pointer, keyLength);
            // The value length is derived as in the array form: the total size minus the key and
            // the four header bytes.
            int valLength = (int) size - keyLength - 4;
            V val = null;
            if (valLength > 0) {
                pointer += keyLength;
                val = valSerializer.deserialize(mem, pointer, valLength);
            }
            return new KeyValueEntry<>(key, val);
        }
    };

    Serializer<Object> OBJECT_SERIALIZER = new ObjectSerializer();

    /**
     * Handles any object through Kryo, writing its class together with its data, with per-class
     * Kryo serializers supplied through addSerializer.
     */
    public static final class ObjectSerializer implements Serializer<Object> {

        /**
         * Each update swaps in a new map rather than changing the old one. Per-thread contexts are
         * looked up by map identity, so the swap makes every thread build a fresh Kryo with the
         * new registrations.
         */
        private Map<Class, com.esotericsoftware.kryo.Serializer> kryoSerializers = new HashMap<>();

        public void addSerializer(Class clazz, com.esotericsoftware.kryo.Serializer kryoSerializer) {
            // a new map, so that the threads make new contexts for the changed registrations
            kryoSerializers = new HashMap<>(kryoSerializers);
            kryoSerializers.put(clazz, kryoSerializer);
        }

        public void addSerializer(Class clazz, CustomObjectSerializer objSerializer) {
            // Wraps the plain read and write callbacks in a Kryo serializer so that callers never
            // see the Kryo instance.
            addSerializer(clazz, new KryoSerializerImpl(objSerializer));
        }

        @Override
        public Object deserialize(byte[] bytes, int offset, int length) {
            ByteBufferInput stream = new ByteBufferInput(ByteBuffer.wrap(bytes, offset, length));
            // readClassAndObject expects the class information that writeClassAndObject stored, so
            // data must have been written by this serializer.
            return SerializerContext.getCurrent(kryoSerializers).readObject(stream);
        }

        // Copies the bytes written by the preceding getObjectSize call on this thread.
        @Override
        public void serialize(Object object, byte[] bytes, int offset, int length) {
            // The object argument is never read here. If no getObjectSize has run on this thread
            // with the current registration map, the context has no output buffer yet.
            SerializerContext serCtx = SerializerContext.getCurrent(kryoSerializers);
            System.arraycopy(serCtx.outStream.getBuffer(), 0, bytes, offset, length);
        }

        @Override
        public long getObjectSize(Object object) {
            SerializerContext serCtx = SerializerContext.getCurrent(kryoSerializers);
            // Encoding happens here rather than in serialize. The returned size is the buffer
            // position after writing, which equals the encoded length because writeObject clears
            // the buffer first.
            serCtx.writeObject(object);
            return serCtx.outStream.position();
        }

        @Override
        public boolean isFixedSize() {
            return false;
        }

        @Override
        public long getFixedSize() {
            return 0;
        }

        // Copies the bytes written by the preceding getObjectSize call on this thread.
        @Override
        public void serialize(Object object, DirectMemory mem, long pointer, long size) {
            SerializerContext serCtx = SerializerContext.getCurrent(kryoSerializers);
            mem.putBytes(pointer, serCtx.outStream.getBuffer(), 0, size);
        }

        @Override
        public Object deserialize(DirectMemory mem, long pointer, long size) {
            byte[] bytes = new byte[(int) size];
            mem.getBytes(pointer, bytes, 0, size);
            // Decodes from a heap copy of the region, using the current thread's Kryo for the
            // current registration map.
            return SerializerContext.getCurrent(kryoSerializers).readObject(new Input(bytes));
        }

        /**
         * Per-thread holder of a Kryo instance and its output buffer, so each thread encodes and
         * decodes with its own Kryo and its own buffer.
         */
        static final class SerializerContext {

            // per thread, a context for each registration set (a set is replaced, never changed)
            private static ThreadLocal<Map<Map<Class, com.esotericsoftware.kryo.Serializer>, SerializerContext>> ctx = ThreadLocal.withInitial(IdentityHashMap::new);
            private Kryo kryo = new Kryo();
            /**
             * Created lazily on the first write and then reused; it holds the encoded bytes until
             * the next write on this thread.
             */
            private Output outStream;

            SerializerContext(Map<Class, com.esotericsoftware.kryo.Serializer> serializers) {
                // Registers every class-to-serializer pair of the given map on this context's Kryo
                // when the context is created.
                serializers.forEach((k, v) -> kryo.register(k, v));
            }

            public static SerializerContext getCurrent(Map<Class, com.esotericsoftware.kryo.Serializer> serializers) {
                // On the first use of a registration map on a thread, a new context is built and
                // cached under that exact map instance.
                SerializerContext serializerCtx = ctx.get().get(serializers);
                if (serializerCtx == null) {
                    serializerCtx = new SerializerContext(serializers);
                    ctx.get().put(serializers, serializerCtx);
                }
                return serializerCtx;
            }

            public Object readObject(Input input) {
                return kryo.readClassAndObject(input);
            }

            public void writeObject(Object obj) {
                if (outStream == null) {
                    // Starts with a 4096-byte buffer; a maximum of -1 lets Kryo grow it without
                    // limit for large objects.
                    outStream = new Output(4096, -1);
                }
                // Resets the position to 0 so the buffer holds only the object about to be
                // written, and its position equals that object's size.
                outStream.clear();
                kryo.writeClassAndObject(outStream, obj);
            }
        }

        /**
         * Read and write callbacks for one class, working directly on Kryo's Input and Output
         * streams.
         */
        public static interface CustomObjectSerializer {
            public Object read(Input input);

            public void write(Output output, Object obj);
        }

        /**
         * Adapts a CustomObjectSerializer to Kryo's Serializer type, passing only the stream and
         * the object and ignoring the Kryo instance and the class arguments.
         */
        static final class KryoSerializerImpl extends com.esotericsoftware.kryo.Serializer {

            private CustomObjectSerializer objSerializer;

            KryoSerializerImpl(CustomObjectSerializer objSerializer) {
                this.objSerializer = objSerializer;
            }

            @Override
            public Object read(Kryo kryo, Input input, Class clazz) {
                return objSerializer.read(input);
            }

            @Override
            public void write(Kryo kryo, Output output, Object obj) {
                objSerializer.write(output, obj);
            }
        }
    }
}
