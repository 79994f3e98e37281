/*
 * Plays the JNI entry points in Java on objects looked up by handle; each call returns an
 * LMDBException's error code instead of throwing, as a native call would return it.
 */
package org.fusesource.lmdbjni;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Stands in for the project's LMDB fork (lmdbjni): its JNI functions, in Java. Keys and data come and go
 * as MDB_val structs in native memory: 8 bytes size, then the address of the bytes. Inputs are read
 * before outputs are written, since an input may point into the previous output of the same cursor.
 */
public class JNI {
    /**
     * Only these cursor operations are defined here; LMDB's MDB_GET_BOTH_RANGE, MDB_GET_MULTIPLE,
     * MDB_NEXT_MULTIPLE and MDB_SET_RANGE (3, 5, 10 and 17) have no constant in this stub.
     */
    public static final int MDB_FIRST = 0;
    public static final int MDB_FIRST_DUP = 1;
    public static final int MDB_GET_BOTH = 2;
    public static final int MDB_GET_CURRENT = 4;
    public static final int MDB_LAST = 6;
    public static final int MDB_LAST_DUP = 7;
    public static final int MDB_NEXT = 8;
    public static final int MDB_NEXT_DUP = 9;
    public static final int MDB_NEXT_NODUP = 11;
    public static final int MDB_PREV = 12;
    public static final int MDB_PREV_DUP = 13;
    public static final int MDB_PREV_NODUP = 14;
    public static final int MDB_SET = 15;
    public static final int MDB_SET_KEY = 16;

    public static final int MDB_NOOVERWRITE = 0x10;
    public static final int MDB_NODUPDATA = 0x20;
    public static final int MDB_CURRENT = 0x40;
    public static final int MDB_RESERVE = 0x10000;
    public static final int MDB_APPEND = 0x20000;
    public static final int MDB_APPENDDUP = 0x40000;

    static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static byte[] read(long address, long size) {
        byte[] bytes = new byte[(int) size];
        UNSAFE.copyMemory(null, address, bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, size);
        return bytes;
    }

    static byte[] read(long val) {
        return read(UNSAFE.getAddress(val + 8), UNSAFE.getLong(val));
    }

    static void write(long val, byte[] bytes, long buffer) {
        UNSAFE.copyMemory(bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, buffer, bytes.length);
        UNSAFE.putLong(val, bytes.length);
        UNSAFE.putAddress(val + 8, buffer);
    }

    private interface Call {
        int run();
    }

    private static int call(Call call) {
        try {
            return call.run();
        } catch (LMDBException e) {
            return e.getErrorCode();
        }
    }

    private static Cursor cursor(long cursor) {
        return NativeObject.lookup(cursor, Cursor.class);
    }

    public static int mdb_cursor_open(long txn, long dbi, long[] cursor) {
        return call(() -> {
            cursor[0] = new Cursor(NativeObject.lookup(txn, Transaction.class), NativeObject.lookup(dbi, Database.class)).pointer();
            return 0;
        });
    }

    public static void mdb_cursor_close(long cursor) {
        call(() -> {
            cursor(cursor).free();
            return 0;
        });
    }

    public static int mdb_cursor_get_address(long cursor, long key, long data, int op) {
        return call(() -> cursor(cursor).get(key, data, op));
    }

    public static int mdb_cursor_put_address(long cursor, long key, long data, int flags) {
        return call(() -> cursor(cursor).put(key, data, flags));
    }

    public static int mdb_cursor_del(long cursor, int flags) {
        return call(() -> cursor(cursor).del(flags));
    }

    public static int mdb_cursor_count(long cursor, long[] count) {
        return call(() -> cursor(cursor).count(count));
    }

    /**
     * With MDB_RESERVE only the data size is given: the data's address is written back and the caller
     * writes the data there before the transaction's next operation.
     */
    public static int mdb_put_address(long txn, long dbi, long key, long data, int flags) {
        return call(() -> {
            Transaction tx = NativeObject.lookup(txn, Transaction.class);
            Database db = NativeObject.lookup(dbi, Database.class);
            byte[] k = read(key);
            if ((flags & MDB_RESERVE) == 0)
                return Cursor.put(tx, db, k, read(data), flags, null);
            // In LMDB the reserved address points into the database itself, so the caller's writes
            // land there directly. Here a zero-filled entry is put now and a separate buffer is
            // handed back, and its bytes are stored only when the transaction next takes a view or
            // commits.
            long size = UNSAFE.getLong(data);
            int rc = Cursor.put(tx, db, k, new byte[(int) size], flags & ~MDB_RESERVE, null);
            if (rc == 0) {
                long address = UNSAFE.allocateMemory(Math.max(size, 1));
                UNSAFE.putAddress(data + 8, address);
                tx.reserve(db, k, address, size);
            }
            return rc;
        });
    }

    public static int kv_cursor_lower(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, true, false, false));
    }

    public static int kv_cursor_floor(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, true, true, false));
    }

    public static int kv_cursor_ceiling(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, false, true, false));
    }

    public static int kv_cursor_higher(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, false, false, false));
    }

    public static int kv_cursor_lower_data(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, true, false, true));
    }

    public static int kv_cursor_floor_data(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, true, true, true));
    }

    public static int kv_cursor_ceiling_data(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, false, true, true));
    }

    public static int kv_cursor_higher_data(long cursor, long key, long data) {
        return call(() -> cursor(cursor).search(key, data, false, false, true));
    }

    public static int init_tx_version(long env, long[] version) {
        return call(() -> {
            version[0] = NativeObject.lookup(env, Env.class).pinLastVersion();
            return 0;
        });
    }

    public static int release_tx_version(long env, long version) {
        return call(() -> NativeObject.lookup(env, Env.class).releaseVersion(version));
    }

    public static int merge_store_changes(long changeCursor, long cursor) {
        return call(() -> cursor(cursor).merge(cursor(changeCursor)));
    }

    public static int merge_dup_store_changes(long changeCursor, long cursor) {
        return call(() -> cursor(cursor).merge(cursor(changeCursor)));
    }
}
