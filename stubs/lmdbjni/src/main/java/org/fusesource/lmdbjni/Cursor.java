package org.fusesource.lmdbjni;

import java.util.Arrays;
import java.util.Iterator;

import org.h2.mvstore.MVMap;

/**
 * Stands in for the project's LMDB fork (lmdbjni): a cursor, positioned on an item of its database.
 * After a delete it stays on the deleted item, so that the next item is the one after it. Results go
 * to MDB_val structs (size, address) in native memory; the addresses point into one key and one data
 * buffer of the cursor.
 */
public class Cursor extends NativeObject {
    private static final byte[] EMPTY = new byte[0];
    private static final int VERSION_MISMATCH = -30601, VERSION_MISMATCH_DELETED = -30602;
    private static final int CREATE = 0, UPDATE = 1, DELETE = 2;

    final Transaction tx;
    final Database db;
    private Item current;
    private final long[] buffers = new long[2];
    private final long[] capacities = new long[2];

    Cursor(Transaction tx, Database db) {
        tx.view(db);
        this.tx = tx;
        this.db = db;
        tx.cursors.add(this);
    }

    public Entry seek(SeekOp op, byte[] key) {
        Item item = db.type.same(tx.view(db).higherKey(new Item(key, null, -1)), key);
        current = item;
        return item != null ? new Entry(item.k) : null;
    }

    private Item positioned() {
        if (current == null)
            throw new LMDBException("Cursor not positioned", LMDBException.EINVAL);
        return current;
    }

    int get(long key, long data, int op) {
        MVMap<Item, byte[]> m = tx.view(db);
        Item.Type t = db.type;
        Item item;
        boolean writeKey = true;
        switch (op) {
        case JNI.MDB_FIRST:
            item = m.firstKey();
            break;
        case JNI.MDB_LAST:
            item = m.lastKey();
            break;
        case JNI.MDB_NEXT:
            item = current == null ? m.firstKey() : m.higherKey(current);
            break;
        case JNI.MDB_PREV:
            item = current == null ? m.lastKey() : m.lowerKey(current);
            break;
        case JNI.MDB_NEXT_NODUP:
            item = current == null ? m.firstKey() : m.higherKey(new Item(current.k, null, 1));
            break;
        case JNI.MDB_PREV_NODUP:
            item = current == null ? m.lastKey() : m.lowerKey(new Item(current.k, null, -1));
            break;
        case JNI.MDB_NEXT_DUP:
            item = t.same(m.higherKey(positioned()), current.k);
            break;
        case JNI.MDB_PREV_DUP:
            item = t.same(m.lowerKey(positioned()), current.k);
            break;
        case JNI.MDB_FIRST_DUP:
            item = t.same(m.higherKey(new Item(positioned().k, null, -1)), current.k);
            break;
        case JNI.MDB_LAST_DUP:
            item = t.same(m.lowerKey(new Item(positioned().k, null, 1)), current.k);
            break;
        case JNI.MDB_GET_CURRENT:
            item = m.ceilingKey(positioned());
            break;
        case JNI.MDB_SET:
        case JNI.MDB_SET_KEY: {
            byte[] k = JNI.read(key);
            item = current = t.same(m.higherKey(new Item(k, null, -1)), k);
            writeKey = op == JNI.MDB_SET_KEY;
            break;
        }
        case JNI.MDB_GET_BOTH: {
            byte[] k = JNI.read(key), d = JNI.read(data);
            Item first = t.same(m.higherKey(new Item(k, null, -1)), k);
            item = t.dup ? t.same(m.higherKey(new Item(k, d, -1)), k) : first;
            if (item != null && t.compareData(db.data(m, item), d) != 0)
                item = null;
            current = first;
            writeKey = false;
            break;
        }
        default:
            throw new LMDBException("Unsupported cursor operation:" + op, LMDBException.EINVAL);
        }
        return found(m, item, writeKey, key, data);
    }

    /**
     * kv_cursor_lower/floor/ceiling/higher(_data): the last item below (lower) or up to (floor) the key,
     * the first from (ceiling) or above (higher) it; with data, among the items of that key.
     */
    int search(long key, long data, boolean below, boolean inclusive, boolean withData) {
        MVMap<Item, byte[]> m = tx.view(db);
        byte[] k = JNI.read(key), d = withData ? JNI.read(data) : null;
        Item probe = new Item(k, d, below == inclusive ? 1 : -1);
        Item item = below ? m.lowerKey(probe) : m.higherKey(probe);
        current = withData ? db.type.same(item, k) : item;
        return found(m, current, true, key, data);
    }

    private int found(MVMap<Item, byte[]> m, Item item, boolean writeKey, long key, long data) {
        if (item == null)
            return LMDBException.NOTFOUND;
        current = item;
        if (writeKey)
            output(0, key, item.k);
        output(1, data, db.data(m, item));
        return 0;
    }

    private void output(int i, long val, byte[] bytes) {
        if (bytes.length > capacities[i]) {
            if (buffers[i] != 0)
                db.env.retire(buffers[i]);
            capacities[i] = Math.max(bytes.length, 64);
            buffers[i] = JNI.UNSAFE.allocateMemory(capacities[i]);
        }
        JNI.write(val, bytes, buffers[i]);
    }

    int put(long key, long data, int flags) {
        byte[] k = JNI.read(key), d = JNI.read(data);
        if ((flags & JNI.MDB_CURRENT) == 0)
            return put(tx, db, k, d, flags, this);
        MVMap<Item, byte[]> m = tx.writeMap(db);
        Item item = m.ceilingKey(positioned());
        if (item == null)
            return LMDBException.NOTFOUND;
        if (db.type.dup) {
            m.remove(item);
            m.put(item = new Item(item.k, d, 0), EMPTY);
        } else
            m.put(item, d);
        current = item;
        return 0;
    }

    /**
     * Puts a key/data pair; an equal data item of a duplicate-sorted database is replaced.
     */
    static int put(Transaction tx, Database db, byte[] k, byte[] d, int flags, Cursor cursor) {
        MVMap<Item, byte[]> m = tx.writeMap(db);
        Item.Type t = db.type;
        Item stored = t.same(m.higherKey(new Item(k, null, -1)), k);
        if ((flags & JNI.MDB_NOOVERWRITE) != 0 && stored != null)
            return LMDBException.KEYEXIST;
        if ((flags & JNI.MDB_APPEND) != 0 && m.lastKey() != null && t.compareKeys(k, m.lastKey().k) <= 0)
            return LMDBException.KEYEXIST;
        Item item;
        if (t.dup) {
            item = new Item(stored != null ? stored.k : k, d, 0);
            Item same = m.higherKey(new Item(item.k, d, -1));
            same = same != null && t.compare(same, item) == 0 ? same : null;
            if ((flags & JNI.MDB_NODUPDATA) != 0 && same != null)
                return LMDBException.KEYEXIST;
            if ((flags & JNI.MDB_APPENDDUP) != 0 && stored != null
                    && t.compareData(d, m.lowerKey(new Item(item.k, null, 1)).d) <= 0)
                return LMDBException.KEYEXIST;
            if (same != null)
                m.remove(same);
            m.put(item, EMPTY);
        } else {
            item = stored != null ? stored : new Item(k, null, 0);
            m.put(item, d);
        }
        if (cursor != null)
            cursor.current = item;
        return 0;
    }

    /**
     * @param flags MDB_NODUPDATA deletes all data items of the key
     */
    int del(int flags) {
        MVMap<Item, byte[]> m = tx.writeMap(db);
        Item item = m.ceilingKey(positioned());
        if (item == null)
            return LMDBException.NOTFOUND;
        if (db.type.dup && (flags & JNI.MDB_NODUPDATA) != 0)
            deleteAll(m, item.k);
        else
            m.remove(item);
        current = item;
        return 0;
    }

    private void deleteAll(MVMap<Item, byte[]> m, byte[] k) {
        for (Item item; (item = db.type.same(m.higherKey(new Item(k, null, -1)), k)) != null;)
            m.remove(item);
    }

    int count(long[] count) {
        MVMap<Item, byte[]> m = tx.view(db);
        Item item = m.ceilingKey(positioned());
        if (item == null)
            return LMDBException.NOTFOUND;
        count[0] = db.type.dup ? m.getKeyIndex(new Item(item.k, null, -1)) - m.getKeyIndex(new Item(item.k, null, 1)) : 1;
        return 0;
    }

    /**
     * Applies a change store (key: int32 index, marker, int16 comparator, main key) to this cursor's
     * database. Index 1 holds the changes; a change is an op byte (CREATE, UPDATE with an int32 count of
     * updates, DELETE), then the record, which starts with its int32 version. An update must find the
     * record at its version before those updates.
     */
    int merge(Cursor changes) {
        MVMap<Item, byte[]> source = changes.tx.view(changes.db), m = tx.writeMap(db);
        for (Iterator<Item> it = source.keyIterator(null); it.hasNext();) {
            Item change = it.next();
            byte[] k = change.k, v = changes.db.data(source, change);
            if (k.length < 7 || Item.int32(k, 0) != 1 || k[4] != 0)
                continue;
            k = Arrays.copyOfRange(k, 7, k.length);
            int rc = 0;
            if (db.type.dup)
                rc = mergeDup(m, k, v);
            else if (v[0] == CREATE)
                rc = put(tx, db, k, Arrays.copyOfRange(v, 1, v.length), 0, this);
            else if (v[0] == UPDATE) {
                Item stored = db.type.same(m.higherKey(new Item(k, null, -1)), k);
                if (stored == null)
                    return VERSION_MISMATCH_DELETED;
                if (Item.int32(m.get(stored), 0) != Item.int32(v, 5) - Item.int32(v, 1))
                    return VERSION_MISMATCH;
                rc = put(tx, db, k, Arrays.copyOfRange(v, 5, v.length), 0, this);
            } else if (v[0] == DELETE) {
                Item stored = db.type.same(m.higherKey(new Item(k, null, -1)), k);
                if (stored != null)
                    m.remove(stored);
            }
            if (rc != 0)
                return rc;
        }
        return 0;
    }

    /**
     * A data item of a duplicate-sorted change store: int32 sub index, marker, int16 14 (entry), then an
     * entry: int16 key length, int16 comparator, the main data item, the change. Sub index 0 holds the
     * key's summary (int32 count, cleared flag), sub index 1 the changes of its data items.
     */
    private int mergeDup(MVMap<Item, byte[]> m, byte[] k, byte[] v) {
        if (v.length < 11 || v[4] != 0)
            return 0;
        int length = Item.int16(v, 7) & 0xffff;
        byte[] d = Arrays.copyOfRange(v, 11, 11 + length), change = Arrays.copyOfRange(v, 11 + length, v.length);
        int index = Item.int32(v, 0);
        if (index == 0 && change.length > 4 && change[4] == 1)
            deleteAll(m, k);
        else if (index == 1 && (change[0] == CREATE || change[0] == UPDATE))
            return put(tx, db, k, d, 0, this);
        else if (index == 1 && change[0] == DELETE) {
            Item stored = m.higherKey(new Item(k, d, -1));
            if (stored != null && db.type.compare(stored, new Item(k, d, 0)) == 0)
                m.remove(stored);
        }
        return 0;
    }

    @Override
    void free() {
        if (isAllocated()) {
            for (long buffer : buffers)
                if (buffer != 0)
                    db.env.retire(buffer);
            super.free();
        }
    }
}
