/*
 * Wraps a native LMDB cursor as a KeyValueCursor, serializing keys and values into reusable
 * direct-memory buffers that a shared KeyValueEntry points at before each JNI call. Each
 * positioning or write call passes the entry's key and value slots to a native function and routes
 * the return code through checkError, which sets the entry's validity and turns errors other than
 * not-found into KeyValueStoreException. For stores that allow duplicates, an inner value cursor
 * walks the values of one key over the same native cursor and buffers, and a ValueStore adapts
 * that cursor into a KeyValueStore view cached per entity index. A cursor must be opened with
 * reopen before use and released with close, which frees its native buffers.
 */
package com.bt.platform.orientdb.storage.kvstore.lmdb;

import com.bt.platform.orientdb.storage.jni.DirectMemory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueCursor;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreException;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKey;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.utils.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.fusesource.lmdbjni.JNI;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.Util;

/**
 * Cursor over one store within one transaction; the native handle, the entry and the key and value
 * buffers are shared by every method here and by the inner value cursor, so each call overwrites
 * the state the previous one left.
 */
final class LMDBCursor<K, V> implements KeyValueCursor<K, V> {
    private static Logger logger = Logger.getLogger(LMDBCursor.class);

    private static final DirectMemory mem = DirectMemory.Factory.getInstance();

    private LMDBKeyValueStore<K, V> store;
    private LMDBKeyValueStoreTx storeTx;
    /**
     * Native cursor handle; zero until reopen runs and again after close.
     */
    private long pointer;
    /**
     * Holds the serialized search key and value and receives the record found; package-private so
     * the value cursor and ValueStore read it, and its validity reflects the last positioning
     * result.
     */
    KeyValueEntry<K, V> entry;
    /**
     * Created on the first values call and reused, so every value cursor handed out is this same
     * object.
     */
    private LMDBValueCursor valCursor;
    /**
     * Value-store views keyed by entity index: the MultiEntityKey index, or 0 for other keys.
     */
    private Map<Integer, KeyValueStore> valStores;
    private KeyValueStoreMap<Object, Object> valMap;

    /**
     * Grow-only native buffer for serialized keys, with its capacity in allocatedKeySize; the
     * value buffer below works the same way.
     */
    private long keyValPtr;
    private int allocatedKeySize;
    private long valValPtr;
    private int allocatedValSize;
    /**
     * True when the transaction was writable at open time; only cursors whose flag is false are
     * closed with mdb_cursor_close here.
     */
    private boolean isTracked;

    /**
     * Opens no native cursor: pointer stays zero until reopen is called, so reopen must precede
     * any navigation or write.
     */
    LMDBCursor(LMDBKeyValueStore<K, V> store, LMDBKeyValueStoreTx storeTx) {
        this.store = store;
        this.storeTx = storeTx;
        this.isTracked = !storeTx.isReadOnly();
        this.entry = new KeyValueEntry<>(store, mem);
    }

    long pointer() {
        return pointer;
    }

    void reopen() {
        try {
            // Uses the flag from the previous open, before it is refreshed below, so the old
            // handle is closed only if it was opened read-only; a zero pointer means there is
            // nothing to close.
            if (pointer > 0 && !isTracked)
                JNI.mdb_cursor_close(pointer);

            final long[] cursorPointer = new long[1];
            // Re-read because the same storeTx may now report a different read-only state than at
            // the last open.
            this.isTracked = !storeTx.isReadOnly();
            int res = JNI.mdb_cursor_open(storeTx.tx.pointer(), store.getDb().pointer(), cursorPointer);
            Util.checkErrorCode(res);
            pointer = cursorPointer[0];
            // The new cursor is unpositioned, so entry() returns null until a positioning call
            // succeeds.
            entry.setValid(false);
        } catch (LMDBException e) {
            logger.fatal("Unable to open cursor for store:" + store, e);
            throw new KeyValueStoreException(e.getErrorCode(), e.getMessage(), store.toString());
        }
    }

    @Override
    public boolean first() {
        // Positions on the smallest key; in a duplicate store LMDB lands on that key's first
        // value.
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_FIRST);
        return checkError(res);
    }

    @Override
    public boolean last() {
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_LAST);
        return checkError(res);
    }

    @Override
    public boolean next() {
        // With duplicates enabled, MDB_NEXT_NODUP skips the remaining values of the current key,
        // so this cursor steps key by key while the value cursor walks values. Example: keys a
        // with values x and y, then b with z; from a/x, next lands on b/z, not a/y.
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                store.getConfig().isAllowDuplicates() ? JNI.MDB_NEXT_NODUP : JNI.MDB_NEXT);
        return checkError(res);
    }

    @Override
    public boolean prev() {
        // Mirror of next: MDB_PREV_NODUP moves to the previous distinct key.
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                store.getConfig().isAllowDuplicates() ? JNI.MDB_PREV_NODUP : JNI.MDB_PREV);
        return checkError(res);
    }

    @Override
    public long count() {
        long[] count = new long[1];
        // Counts values under the current key; any error, such as an unpositioned cursor, is
        // thrown by Util.checkErrorCode rather than mapped to false.
        int res = JNI.mdb_cursor_count(pointer, count);
        Util.checkErrorCode(res);
        return count[0];
    }

    @Override
    public <Vk, Vv> KeyValueCursor<Vk, Vv> values() {
        // Passing null makes the value cursor use the key this cursor is already on.
        return values(null);
    }

    @Override
    public <Vk, Vv> KeyValueCursor<Vk, Vv> values(K key) {
        if (store.getConfig().isAllowDuplicates()) {
            if (valCursor == null) {
                valCursor = new LMDBValueCursor<>();
            }
            // init moves the shared native cursor to the key, so this cursor's position changes
            // too and any value cursor returned earlier is repositioned.
            valCursor.init(key);
            return valCursor;
        } else
            throw new UnsupportedOperationException("Value cursor not supported for unique key value store");
    }

    @Override
    public <Vk, Vv> Entry<K, KeyValueCursor<Vk, Vv>> valueEntries(K key) {
        return null;
    }

    @Override
    public <Vk, Vv> KeyValueStore<Vk, Vv> valuesStore(K key) {
        // Positions valCursor first, because the ValueStore constructor reads the current key from
        // it to pick its serializer.
        values(key);
        if (valStores == null)
            valStores = new HashMap<>();
        // One view per entity index: its config is fixed when first created and kept for later
        // keys with the same index.
        int index = key instanceof MultiEntityKey ? ((MultiEntityKey) key).getIndex() : 0;
        KeyValueStore valStore = valStores.get(index);
        if (valStore == null) {
            valStore = new ValueStore<>();
            // A multi-entity value serializer gets the MultiEntityKeyValueStore wrapper, with the
            // raw ValueStore inside it.
            if (((ValueStore) valStore).isMultiEntity) {
                valStore = new MultiEntityKeyValueStore<>(valStore);
            }
            valStores.put(index, valStore);
        }
        return valStore;
    }

    @Override
    public <Vk, Vv> KeyValueStoreMap<Vk, Vv> valuesMap(K key) {
        // One map object is reused and rebound to the value store of the latest key, so a map
        // returned earlier follows later calls.
        if (valMap == null)
            valMap = new KeyValueStoreMap<>();
        final KeyValueStore valStore = valuesStore(key);
        valMap.setStore(valStore);

        return (KeyValueStoreMap<Vk, Vv>) valMap;
    }

    @Override
    public boolean lower(K key) {
        // setKey fills the key buffer; the native helper gets both slots and its return code sets
        // validity through checkError, as in floor, ceiling and higher below.
        setKey(key);
        int res = JNI.kv_cursor_lower(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean floor(K key) {
        setKey(key);
        int res = JNI.kv_cursor_floor(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean ceiling(K key) {
        setKey(key);
        int res = JNI.kv_cursor_ceiling(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean higher(K key) {
        setKey(key);
        int res = JNI.kv_cursor_higher(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public Entry<K, V> entry() {
        // Null after any failed or not-found call, since checkError marks the entry invalid.
        return entry.isValid ? entry : null;
    }

    @Override
    public boolean firstValue(K key) {
        setKey(key);
        // MDB_FIRST_DUP moves to the first value of the key the cursor sits on.
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_FIRST_DUP);
        return checkError(res);
    }

    @Override
    public boolean lastValue(K key) {
        setKey(key);
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_LAST_DUP);
        return checkError(res);
    }

    @Override
    public boolean lowerValue(K key, V value) {
        // Key is serialized before value because setValue picks the value serializer from the key
        // held in the entry.
        setKey(key);
        setValue(value);
        int res = JNI.kv_cursor_lower_data(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean floorValue(K key, V value) {
        setKey(key);
        setValue(value);
        int res = JNI.kv_cursor_floor_data(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean ceilingValue(K key, V value) {
        setKey(key);
        setValue(value);
        int res = JNI.kv_cursor_ceiling_data(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean higherValue(K key, V value) {
        setKey(key);
        setValue(value);
        int res = JNI.kv_cursor_higher_data(pointer, entry.getKeyPointer(), entry.getValuePointer());
        return checkError(res);
    }

    @Override
    public boolean set(K key, V value) {
        // A null value falls back to key-only positioning with MDB_SET_KEY.
        if (value == null)
            return set(key);

        setKey(key);
        setValue(value);
        // MDB_GET_BOTH matches the exact key and value pair; on success MDB_GET_CURRENT reloads
        // both slots from the stored record so entry holds database data rather than the search
        // buffers.
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_GET_BOTH);
        if (res == 0)
            res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                    JNI.MDB_GET_CURRENT);
        return checkError(res);
    }

    @Override
    public boolean set(K key) {
        setKey(key);
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_SET_KEY);
        return checkError(res);
    }

    @Override
    public boolean replace(K key, V value, boolean replaceCurrent) {
        // The transaction is asked to allow writes before any buffer is filled or the put is
        // issued; every write method here follows this order.
        storeTx.enableWrite();
        setKey(key);
        setValue(value);
        // MDB_CURRENT overwrites the record under the cursor; flag 0 is a plain put, which in a
        // duplicate store adds the pair and otherwise overwrites the key's value.
        int res = cursorPut(replaceCurrent ? JNI.MDB_CURRENT : 0);
        return checkError(res);
    }

    @Override
    public boolean put(K key, V value) {
        storeTx.enableWrite();
        setKey(key);
        setValue(value);
        // MDB_NOOVERWRITE makes LMDB return KEYEXIST instead of overwriting, so put returns true
        // only when a new key was written.
        int res = cursorPut(JNI.MDB_NOOVERWRITE);
        // an existing key is kept: not put, as when not found
        return checkError(res != LMDBException.KEYEXIST ? res : LMDBException.NOTFOUND);
    }

    @Override
    public boolean putValue(K key, V value) {
        storeTx.enableWrite();
        setKey(key);
        setValue(value);
        // MDB_NODUPDATA rejects a key and value pair that already exists; that KEYEXIST is not
        // remapped here, so checkError throws it.
        int res = cursorPut(JNI.MDB_NODUPDATA);
        return checkError(res);
    }

    @Override
    public boolean append(K key, V value) {
        storeTx.enableWrite();
        setKey(key);
        setValue(value);
        // MDB_APPEND writes at the end of the database without a search; LMDB reports a key that
        // does not sort after the last one as an error, which checkError throws.
        int res = cursorPut(JNI.MDB_APPEND);
        return checkError(res);
    }

    @Override
    public boolean appendValue(K key, V value) {
        storeTx.enableWrite();
        setKey(key);
        setValue(value);
        // MDB_APPENDDUP applies the same rule to the values of one key.
        int res = cursorPut(JNI.MDB_APPENDDUP);
        return checkError(res);
    }

    @Override
    public boolean remove(K key, V value) {
        storeTx.enableWrite();
        // Removal first positions on the pair, or on the key when value is null; a miss returns
        // false without deleting.
        if (set(key, value)) {
            int res = -1;
            // A key-only removal in a duplicate store uses MDB_NODUPDATA so LMDB deletes every
            // value of the key; otherwise only the positioned record goes.
            if (value == null && store.getConfig().isAllowDuplicates())
                res = JNI.mdb_cursor_del(pointer, JNI.MDB_NODUPDATA);
            else
                res = JNI.mdb_cursor_del(pointer, 0);
            return checkError(res);
        }
        return false;
    }

    @Override
    public boolean remove() {
        // Deletes only when the last positioning succeeded; in a duplicate store the whole value
        // list of the current key is removed.
        if (entry.isValid) {
            storeTx.enableWrite();
            int res = store.getConfig().isAllowDuplicates() ? JNI.mdb_cursor_del(pointer, JNI.MDB_NODUPDATA)
                    : JNI.mdb_cursor_del(pointer, 0);
            return checkError(res);
        }
        return false;
    }

    /**
     * Writes whatever the entry's slots hold, so setKey and setValue must run first.
     */
    private final int cursorPut(int operation) {
        return JNI.mdb_cursor_put_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                operation);
    }

    @Override
    public void close() throws IOException {
        // Write-transaction cursors are left open here; only read-only ones are closed, matching
        // reopen.
        if (!isTracked)
            JNI.mdb_cursor_close(pointer);

        // Zeroed so toString and a later reopen see no live handle.
        pointer = 0;
        if (entry != null)
            entry.free();

        // Buffer pointers are zeroed after freeing so allocateKey and allocateValue allocate anew
        // if the cursor is reopened.
        if (keyValPtr != 0) {
            mem.free(keyValPtr);
            keyValPtr = 0;
        }

        if (valValPtr != 0) {
            mem.free(valValPtr);
            valValPtr = 0;
        }

        if (valCursor != null)
            valCursor.close();
    }

    /**
     * Maps an LMDB code to a boolean: 0 gives true and a valid entry, NOTFOUND gives false and an
     * invalid entry, anything else is logged and thrown as KeyValueStoreException with the entry
     * invalid. Example: put on an existing key passes NOTFOUND, so it returns false without an
     * exception.
     */
    boolean checkError(int res) {
        entry.setValid(res == 0);
        if (res != LMDBException.NOTFOUND) {
            try {
                Util.checkErrorCode(res);
            } catch (LMDBException e) {
                logger.error("Exception in cursor for store:" + store + " for " + entry, e);
                throw new KeyValueStoreException(e.getErrorCode(), e.getMessage(), store.toString());
            }
        }
        return entry.isValid;
    }

    /**
     * Refreshes entry from the current position without throwing; any nonzero code just leaves the
     * entry invalid.
     */
    void setCurrent() {
        int res = JNI.mdb_cursor_get_address(pointer, entry.getKeyPointer(), entry.getValuePointer(),
                JNI.MDB_GET_CURRENT);
        entry.setValid(res == 0);
    }

    void setKey(K key) {
        // Size comes from the key serializer; the buffer is reused when large enough and
        // entry.setKey writes the key into it.
        long keySize = store.getConfig().getKeySerializer().getObjectSize(key);
        long keyValPtr = allocateKey(keySize);
        entry.setKey(key, keyValPtr, keySize);
    }

    void setValue(V value) {
        // The value serializer depends on the key read back from entry, so setKey must have run
        // for this key first.
        Serializer<V> valSerializer = (Serializer<V>) store.getConfig().getDynamicValSerializer().getValueSerializer(entry.readKey());
        long valSize = valSerializer.getObjectSize(value);
        long valValPtr = allocateValue(valSize);
        entry.setValue(value, valValPtr, valSize);
    }

    private long allocateKey(long size) {
        // Grows only: reallocates when there is no buffer or the request exceeds capacity.
        // Example: sizes 16, 8, 32 allocate 16, reuse it for 8, then free it and allocate 32.
        if (keyValPtr == 0 || size > allocatedKeySize) {
            if (keyValPtr != 0)
                mem.free(keyValPtr);
            keyValPtr = mem.allocate(size);
            allocatedKeySize = (int) size;
        }
        return keyValPtr;
    }

    private long allocateValue(long size) {
        if (valValPtr == 0 || size > allocatedValSize) {
            if (valValPtr != 0)
                mem.free(valValPtr);
            valValPtr = mem.allocate(size);
            allocatedValSize = (int) size;
        }
        return valValPtr;
    }

    @Override
    public String toString() {
        return "Cursor:" + pointer + " " + store + " " + storeTx;
    }

    /**
     * Iterates and edits the values of one key over the outer native cursor, entry and buffers, so
     * moving it moves the outer cursor. parentKey remembers a key that currently has no values so
     * the next write can create it through the outer cursor.
     */
    final class LMDBValueCursor<Vk, Vv> implements KeyValueCursor<Vk, Vv> {
        private K key;
        private K parentKey;
        private KeyValueEntry<K, V> keyValueEntry;
        private ValueEntry<Vk, Vv> valueEntry;

        LMDBValueCursor() {
            // Shares the outer entry, not a copy; validity checks here read the same flag the
            // outer cursor sets.
            keyValueEntry = entry;
        }

        void init(K key) {
            if (key == null)
                key = keyValueEntry.getKey(); // the key the cursor is on
            // When both the argument and the entry's current key are null, the previous state is
            // left untouched.
            if (key != null) {
                long keySize = store.getConfig().getKeySerializer().getObjectSize(key);
                long keyValPtr = allocateKey(keySize);
                keyValueEntry.setKey(key, keyValPtr, keySize);
                this.key = key;
                this.parentKey = null;

                // MDB_SET positions on the key; the inner checkError marks the entry valid even on
                // NOTFOUND, so a missing key must be invalidated explicitly here.
                if (!setParentKey()) {
                    this.parentKey = key; // For creating new value entries. Reset on
                    // first operation
                    keyValueEntry.isValid = false;
                }

                // Values of type Map.Entry are exposed as key and value pairs; other values are
                // exposed as keys with a null value.
                final Class valType = store.getConfig().getDynamicValSerializer().getValueType(key);
                final boolean isEntry = valType.equals(Map.Entry.class);
                valueEntry = isEntry ? new EntryValueEntry<>() : new SingleValueEntry<>();
            }
        }

        private ValueEntry<Vk, Vv> getValueEntry() {
            return valueEntry;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public boolean first() {
            // With no positioned key, every navigation returns false without a native call.
            if (!keyValueEntry.isValid)
                return false;

            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_FIRST_DUP);
            return checkError(res);
        }

        @Override
        public boolean last() {
            if (!keyValueEntry.isValid)
                return false;
            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_LAST_DUP);
            return checkError(res);
        }

        @Override
        public boolean set(Vk key) {
            if (!keyValueEntry.isValid)
                return false;

            // The lookup value is built from the value key alone; MDB_GET_BOTH finds that exact
            // value under the current key and MDB_GET_CURRENT reloads the slots.
            setValue(getValueEntry().createValue(key, null));
            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_GET_BOTH);
            if (res == 0)
                res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                        keyValueEntry.getValuePointer(), JNI.MDB_GET_CURRENT);
            return checkError(res);
        }

        @Override
        public boolean lower(Vk key) {
            if (!keyValueEntry.isValid)
                return false;

            setValue(getValueEntry().createValue(key, null));
            // The value buffer holds the built value while the key buffer still holds the current
            // key.
            int res = JNI.kv_cursor_lower_data(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer());
            return checkError(res);
        }

        @Override
        public boolean floor(Vk key) {
            if (!keyValueEntry.isValid)
                return false;

            setValue(getValueEntry().createValue(key, null));
            int res = JNI.kv_cursor_floor_data(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer());
            return checkError(res);
        }

        @Override
        public boolean ceiling(Vk key) {
            if (!keyValueEntry.isValid)
                return false;

            setValue(getValueEntry().createValue(key, null));
            int res = JNI.kv_cursor_ceiling_data(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer());
            return checkError(res);
        }

        @Override
        public boolean higher(Vk key) {
            if (!keyValueEntry.isValid)
                return false;

            setValue(getValueEntry().createValue(key, null));
            int res = JNI.kv_cursor_higher_data(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer());
            return checkError(res);
        }

        @Override
        public boolean firstValue(Vk key) {
            return false;
        }

        @Override
        public boolean lastValue(Vk key) {
            return false;
        }

        @Override
        public boolean set(Vk key, Vv value) {
            if (!keyValueEntry.isValid)
                return false;
            // Positions on the exact value built from the key and value pair.
            return position(getValueEntry().createValue(key, value));
        }

        private boolean position(V val) {
            setValue(val);
            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_GET_BOTH);
            if (res == 0)
                res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                        keyValueEntry.getValuePointer(), JNI.MDB_GET_CURRENT);
            return checkError(res);
        }

        @Override
        public boolean lowerValue(Vk key, Vv value) {
            return false;
        }

        @Override
        public boolean floorValue(Vk key, Vv value) {
            return false;
        }

        @Override
        public boolean ceilingValue(Vk key, Vv value) {
            return false;
        }

        @Override
        public boolean higherValue(Vk key, Vv value) {
            return false;
        }

        @Override
        public boolean next() {
            if (!keyValueEntry.isValid)
                return false;

            // MDB_NEXT_DUP stays within the current key and returns NOTFOUND after its last value,
            // which ends iteration with false.
            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_NEXT_DUP);
            return checkError(res);
        }

        @Override
        public boolean prev() {
            if (!keyValueEntry.isValid)
                return false;

            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_PREV_DUP);
            return checkError(res);
        }

        @Override
        public Entry<Vk, Vv> entry() {
            if (!keyValueEntry.isValid)
                return null;

            // The view reads from the shared entry, so it changes whenever the cursor moves.
            return (Entry<Vk, Vv>) getValueEntry();
        }

        @Override
        public long count() {
            long countPtr[] = new long[1];
            // Number of values under the current key; unlike the outer count, an error yields 0
            // instead of an exception.
            int res = JNI.mdb_cursor_count(pointer, countPtr);
            if (res == 0)
                return countPtr[0];
            return 0;
        }

        @Override
        public <Vkk, Vvv> KeyValueCursor<Vkk, Vvv> values() {
            throw new UnsupportedOperationException("Value cursor not supported");
        }

        @Override
        public <Vkk, Vvv> KeyValueCursor<Vkk, Vvv> values(Vk key) {
            throw new UnsupportedOperationException("Value cursor not supported");
        }

        @Override
        public boolean replace(Vk key, Vv value, boolean replaceCurrent) {
            // A pending parentKey means the key has no values yet, so the write goes through the
            // outer cursor, which serializes the key again, and parentKey is cleared after one
            // attempt whatever the result.
            final V val = getValueEntry().createValue(key, value);
            if (parentKey != null) {
                boolean res = LMDBCursor.this.replace(parentKey, val, replaceCurrent);
                parentKey = null;
                return res;
            }

            if (!keyValueEntry.isValid)
                return false;

            // Otherwise the value is written under the key already in the key buffer.
            storeTx.enableWrite();
            setValue(val);
            int res = JNI.mdb_cursor_put_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), replaceCurrent ? JNI.MDB_CURRENT : 0);
            return checkError(res);
        }

        @Override
        public boolean put(Vk key, Vv value) {
            // As in replace, a pending parentKey routes through the outer put, which returns false
            // if the key already exists.
            final V val = getValueEntry().createValue(key, value);
            if (parentKey != null) {
                boolean res = LMDBCursor.this.put(parentKey, val);
                parentKey = null;
                return res;
            }

            if (!keyValueEntry.isValid)
                return false;

            storeTx.enableWrite();
            setValue(val);
            // MDB_NODUPDATA rejects a value already stored under the key.
            int res = JNI.mdb_cursor_put_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_NODUPDATA);
            // an existing value is kept: not put, as when not found
            return checkError(res != LMDBException.KEYEXIST ? res : LMDBException.NOTFOUND);
        }

        @Override
        public boolean putValue(Vk key, Vv value) {
            return false;
        }

        @Override
        public boolean append(Vk key, Vv value) {
            // A pending key goes through the outer append; otherwise MDB_APPENDDUP appends to the
            // current key's values.
            final V val = getValueEntry().createValue(key, value);
            if (parentKey != null) {
                boolean res = LMDBCursor.this.append(parentKey, val);
                parentKey = null;
                return res;
            }

            if (!keyValueEntry.isValid)
                return false;

            storeTx.enableWrite();
            setValue(val);
            int res = JNI.mdb_cursor_put_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_APPENDDUP);
            return checkError(res);
        }

        @Override
        public boolean appendValue(Vk key, Vv value) {
            return false;
        }

        @Override
        public boolean remove(Vk key, Vv value) {
            // A null value key removes every value of the current key.
            if (key == null)
                return remove();

            if (!keyValueEntry.isValid)
                return false;

            storeTx.enableWrite();
            // Positions on the exact pair; deletion with flag 0 then removes only that value.
            if (set(key, value)) {
                int res = JNI.mdb_cursor_del(pointer, 0);
                if (res == 0) {
                    // Last value gone: remember the key so the next write recreates it
                    if (count() == 0) {
                        parentKey = this.key;
                        keyValueEntry.isValid = false;
                    }

                    return true;
                }
                return checkError(res);
            }
            return false;
        }

        @Override
        public boolean remove() {
            if (!keyValueEntry.isValid)
                return false;

            storeTx.enableWrite();
            // MDB_NODUPDATA deletes every value of the current key; on success the key is kept in
            // parentKey so a later write recreates it.
            int res = JNI.mdb_cursor_del(pointer, JNI.MDB_NODUPDATA);
            boolean status = checkError(res);
            if (status) {
                parentKey = key;
                keyValueEntry.isValid = false;
            }
            return status;
        }

        @Override
        public <Vkk, Vvv> Entry<Vk, KeyValueCursor<Vkk, Vvv>> valueEntries(Vk key) {
            return null;
        }

        @Override
        public <Vkk, Vvv> KeyValueStore<Vkk, Vvv> valuesStore(Vk key) {
            return null;
        }

        @Override
        public <Vkk, Vvv> KeyValueStoreMap<Vkk, Vvv> valuesMap(Vk key) {
            return null;
        }

        /**
         * Adapts the stored value of the current record to the Map.Entry view the value cursor
         * returns; createValue does the reverse, building a stored value from a value key and
         * value.
         */
        abstract class ValueEntry<Vk, Vv> implements Map.Entry<Vk, Vv> {
            public abstract V createValue(Vk key, Vv value);

            public Vv setValue(Vv value) {
                return null;
            }
        }

        /**
         * Stored values are the value keys themselves: getKey returns the stored value and
         * createValue ignores its value argument.
         */
        final class SingleValueEntry<Vk, Vv> extends ValueEntry<Vk, Vv> {

            @Override
            public Vk getKey() {
                return (Vk) keyValueEntry.getValue();
            }

            @Override
            public Vv getValue() {
                return null;
            }

            @Override
            public V createValue(Vk key, Vv val) {
                return (V) key;
            }
        }

        /**
         * Stored values are Map.Entry pairs split into key and value; createValue wraps both in a
         * collection KeyValueEntry.
         */
        final class EntryValueEntry<Vk, Vv> extends ValueEntry<Vk, Vv> {

            @Override
            public Vk getKey() {
                final V val = keyValueEntry.getValue();
                return val != null ? (Vk) ((Entry) val).getKey() : null;
            }

            @Override
            public Vv getValue() {
                final V val = keyValueEntry.getValue();
                return val != null ? (Vv) ((Entry) val).getValue() : null;
            }

            @Override
            public V createValue(Vk key, Vv val) {
                return (V) new com.bt.platform.orientdb.storage.collection.KeyValueEntry<>(key, val);
            }
        }

        /**
         * The boolean comes from the inner checkError, so it reports whether the key was found
         * while leaving the entry marked valid.
         */
        public boolean setParentKey() {
            int res = JNI.mdb_cursor_get_address(pointer, keyValueEntry.getKeyPointer(),
                    keyValueEntry.getValuePointer(), JNI.MDB_SET);
            return checkError(res);
        }

        /**
         * Writes through keyValueEntry, choosing the serializer from the key currently in the
         * entry.
         */
        void setValue(V value) {
            Serializer<V> valSerializer = (Serializer<V>) store.getConfig().getDynamicValSerializer().getValueSerializer(keyValueEntry.readKey());
            long valSize = valSerializer.getObjectSize(value);
            long valValPtr = allocateValue(valSize);
            keyValueEntry.setValue(value, valValPtr, valSize);
        }

        /**
         * Unlike the outer checkError, NOTFOUND returns false but marks the entry valid, so a
         * missed lookup keeps the cursor usable on its key; only thrown errors invalidate it.
         * Example: set on a missing value returns false and a later next still runs.
         */
        boolean checkError(int res) {
            if (res != LMDBException.NOTFOUND) {
                try {
                    Util.checkErrorCode(res);
                } catch (LMDBException e) {
                    keyValueEntry.isValid = false;
                    logger.error("Exception in value cursor for store:" + store + " " + entry, e);
                    throw new KeyValueStoreException(e.getErrorCode(), e.getMessage(), store.toString());
                }
            }
            keyValueEntry.isValid = true;
            return res == 0;
        }
    }

    /**
     * KeyValueStore view over the values of the key valCursor is on; each lookup and write
     * delegates to valCursor, so all views share its position.
     */
    final class ValueStore<Vk, Vv> implements KeyValueStore<Vk, Vv> {
        private boolean isMultiEntity;
        private KeyValueStoreConfig config;

        ValueStore() {
            // Must be built after valCursor.init, since it reads the current key to pick the value
            // serializer.
            KeyValueStoreConfig baseConfig = store.getConfig();
            
            Serializer valSer = baseConfig.getDynamicValSerializer().getValueSerializer((K)valCursor.keyValueEntry.readKey());
            if (valSer instanceof MultiEntityKey.MultiEntityEntrySerializer) {
                // The multi-entity serializer supplies the whole config; valuesStore wraps this
                // store accordingly.
                isMultiEntity = true;
                config = (KeyValueStoreConfig<Vk, Vv>) ((MultiEntityKey.MultiEntityEntrySerializer) valSer)
                    .getMultiEntityConfig();
            } else if (valSer instanceof Serializer.EntrySerializer) {
                // Values of the parent become this view's keys, so key type, comparator and
                // serializer come from the parent's value settings.
                config = new KeyValueStoreConfig<>();
                config.setName(store.getConfig().getName());
                config.setKeyType(store.getConfig().getValueType());
                config.setKeyComparator(store.getConfig().getValComparator());
                config.setKeySerializer(store.getConfig().getValSerializer());
            } else {
                config = new KeyValueStoreConfig<>();
                config.setName(store.getConfig().getName());
                config.setKeyType(store.getConfig().getValueType());
                config.setKeyComparator(store.getConfig().getValComparator());
                config.setKeySerializer(store.getConfig().getValSerializer());
            }
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public KeyValueStoreEnv getEnv() {
            return store.getEnv();
        }

        @Override
        public KeyValueStoreConfig<Vk, Vv> getConfig() {
            return config;
        }

        @Override
        public Vv get(Vk key) {
            Entry<Vk, Vv> entry = getEntry(key);
            return entry != null ? entry.getValue() : null;
        }

        @Override
        public Entry<Vk, Vv> getEntry(Vk key) {
            // A found entry is the value cursor's live view and changes with the next cursor move.
            return valCursor.set(key) ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Entry<Vk, Vv> first() {
            return valCursor.first() ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Entry<Vk, Vv> last() {
            return valCursor.last() ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Vv firstValue(Vk key) {
            return null;
        }

        @Override
        public Vv lastValue(Vk key) {
            return null;
        }

        @Override
        public Entry<Vk, Vv> lower(Vk key) {
            return valCursor.lower(key) ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Entry<Vk, Vv> floor(Vk key) {
            return valCursor.floor(key) ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Entry<Vk, Vv> ceiling(Vk key) {
            return valCursor.ceiling(key) ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Entry<Vk, Vv> higher(Vk key) {
            return valCursor.higher(key) ? (Entry<Vk, Vv>) valCursor.entry() : null;
        }

        @Override
        public Vv getValue(Vk key, Vv value) {
            return null;
        }

        @Override
        public Vv lowerValue(Vk key, Vv value) {
            return null;
        }

        @Override
        public Vv floorValue(Vk key, Vv value) {
            return null;
        }

        @Override
        public Vv ceilingValue(Vk key, Vv value) {
            return null;
        }

        @Override
        public Vv higherValue(Vk key, Vv value) {
            return null;
        }

        @Override
        public boolean contains(Vk key) {
            return valCursor.set(key);
        }

        @Override
        public boolean contains(Vk key, Vv value) {
            return valCursor.set(key, value);
        }

        @Override
        public void put(Vk key, Vv value) {
            // put becomes a native put with flag 0; putIfAbsent below uses MDB_NODUPDATA and
            // leaves an existing value.
            valCursor.replace(key, value, false);
        }

        @Override
        public void putIfAbsent(Vk key, Vv value) {
            valCursor.put(key, value);
        }

        @Override
        public void append(Vk key, Vv value) {
            valCursor.append(key, value);
        }

        @Override
        public void appendValue(Vk key, Vv value) {
        }

        @Override
        public boolean remove(Vk key) {
            // Key-only removal builds the stored value with a null value part.
            return valCursor.remove(key, null);
        }

        @Override
        public boolean remove(Vk key, Vv value) {
            return valCursor.remove(key, value);
        }

        @Override
        public KeyValueCursor<Vk, Vv> cursor() {
            // Returns the shared valCursor itself, not a new cursor.
            return valCursor;
        }

        @Override
        public long count() {
            return valCursor.count();
        }

        @Override
        public boolean isEmpty() {
            return count() == 0;
        }

        @Override
        public long count(Vk key) {
            return count();
        }

        @Override
        public long size() {
            return 0;
        }

        @Override
        public void clear() {
            // Passes a null key, so the value cursor deletes every value of the current key and
            // sets parentKey for a later write.
            remove(null, null);
        }

        @Override
        public void drop() {
        }

        @Override
        public void merge(KeyValueStore<Vk, Vv> changeStore) {
            
        }

        @Override
        public <Vkk, Vvv> KeyValueCursor<Vkk, Vvv> valueCursor(Vk key) {
            return null;
        }

        @Override
        public <Vkk, Vvv> KeyValueStore<Vkk, Vvv> valueStore(Vk key) {
            return null;
        }

        @Override
        public <Vkk, Vvv> KeyValueStoreMap<Vkk, Vvv> valueMap(Vk key) {
            return null;
        }
    }
}
