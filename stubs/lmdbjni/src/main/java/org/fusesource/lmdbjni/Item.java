package org.fusesource.lmdbjni;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.h2.mvstore.DataUtils;
import org.h2.mvstore.WriteBuffer;
import org.h2.mvstore.type.DataType;

/**
 * Stands in for the project's LMDB fork (lmdbjni): the key of an H2 MVStore map that holds one database.
 * k is the LMDB key; in a duplicate-sorted database d is one of its data items (the map value is then
 * empty), otherwise the map value holds the data. Also the fork's native comparators, chosen by index
 * (numbers in native byte order, a negative index reverses).
 */
final class Item {
    final byte[] k, d;
    /** search probes only: -1 sorts before, +1 after all items that compare equal */
    final int bias;

    Item(byte[] k, byte[] d, int bias) {
        this.k = k;
        this.d = d;
        this.bias = bias;
    }

    private static final VarHandle SHORT = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.nativeOrder());
    private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.nativeOrder());
    private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());

    static short int16(byte[] b, int off) {
        return (short) SHORT.get(b, off);
    }

    static int int32(byte[] b, int off) {
        return (int) INT.get(b, off);
    }

    static long int64(byte[] b, int off) {
        return (long) LONG.get(b, off);
    }

    /**
     * Compares a[ao, ao+al) with b[bo, bo+bl) by comparator index (KeyComparator.NativeComparatorIndex).
     */
    static int compare(int id, byte[] a, int ao, int al, byte[] b, int bo, int bl) {
        if (id < 0)
            return compare(-id, b, bo, bl, a, ao, al);
        switch (id) {
        case 2: // CHAR, unsigned 16 bit
        case 4: // USHORT
            return Integer.compare(int16(a, ao) & 0xffff, int16(b, bo) & 0xffff);
        case 3: // BYTE
            return Byte.compare(a[ao], b[bo]);
        case 5: // SHORT
            return Short.compare(int16(a, ao), int16(b, bo));
        case 6: // UINT
            return Integer.compareUnsigned(int32(a, ao), int32(b, bo));
        case 7: // INT
            return Integer.compare(int32(a, ao), int32(b, bo));
        case 8: // ULONG
            return Long.compareUnsigned(int64(a, ao), int64(b, bo));
        case 9: // LONG
            return Long.compare(int64(a, ao), int64(b, bo));
        case 10: // FLOAT
            return Float.compare(Float.intBitsToFloat(int32(a, ao)), Float.intBitsToFloat(int32(b, bo)));
        case 11: // DOUBLE
            return Double.compare(Double.longBitsToDouble(int64(a, ao)), Double.longBitsToDouble(int64(b, bo)));
        case 12:
            return compareComposite(a, ao, b, bo);
        case 13: { // RID: int32 cluster id, int64 position
            int c = Integer.compare(int32(a, ao), int32(b, bo));
            return c != 0 ? c : Long.compare(int64(a, ao + 4), int64(b, bo + 4));
        }
        case 14: // ENTRY: int16 key length, int16 key comparator, key, value; only the key counts
            return compare(int16(a, ao + 2), a, ao + 4, int16(a, ao) & 0xffff, b, bo + 4, int16(b, bo) & 0xffff);
        case 15:
            return compareMultiEntity(a, ao, al, b, bo, bl);
        default: // NO_CMP, STRING: unsigned bytes, the shorter first
            return Arrays.compareUnsigned(a, ao, ao + al, b, bo, bo + bl);
        }
    }

    /**
     * int16 count, then per element a marker: -1 always-less, 1 always-greater, or 0 followed by int16
     * comparator id, int16 length and the bytes. Keys equal on their common elements compare equal,
     * so a partial key finds the keys it is a prefix of.
     */
    private static int compareComposite(byte[] a, int ao, byte[] b, int bo) {
        int n = Math.min(int16(a, ao), int16(b, bo));
        ao += 2;
        bo += 2;
        for (int i = 0; i < n; i++) {
            if (a[ao] != 0 || b[bo] != 0) {
                if (a[ao] != b[bo])
                    return Integer.compare(a[ao], b[bo]);
                ao++;
                bo++;
                continue;
            }
            int al = int16(a, ao + 3) & 0xffff, bl = int16(b, bo + 3) & 0xffff;
            int c = compare(int16(a, ao + 1), a, ao + 5, al, b, bo + 5, bl);
            if (c != 0)
                return c;
            ao += 5 + al;
            bo += 5 + bl;
        }
        return 0;
    }

    /**
     * int32 index, then nothing, or a marker: -1 always-less, 1 always-greater, or 0 followed by int16
     * comparator id and the sub key.
     */
    private static int compareMultiEntity(byte[] a, int ao, int al, byte[] b, int bo, int bl) {
        int c = Integer.compare(int32(a, ao), int32(b, bo));
        if (c != 0 || al == 4 || bl == 4)
            return c != 0 ? c : Integer.compare(al, bl);
        if (a[ao + 4] != b[bo + 4] || a[ao + 4] != 0)
            return Integer.compare(a[ao + 4], b[bo + 4]);
        return compare(int16(a, ao + 5), a, ao + 7, al - 7, b, bo + 7, bl - 7);
    }

    /**
     * Orders the items of one database: by key, then (duplicate-sorted) by data, then a probe's bias.
     */
    static final class Type implements DataType {
        final boolean dup;
        int keyCmp, valCmp;

        Type(boolean dup, int keyCmp, int valCmp) {
            this.dup = dup;
            this.keyCmp = keyCmp;
            this.valCmp = valCmp;
        }

        int compareKeys(byte[] a, byte[] b) {
            return Item.compare(keyCmp, a, 0, a.length, b, 0, b.length);
        }

        int compareData(byte[] a, byte[] b) {
            return Item.compare(valCmp, a, 0, a.length, b, 0, b.length);
        }

        /** the item if it has key k, else null */
        Item same(Item item, byte[] k) {
            return item != null && compareKeys(item.k, k) == 0 ? item : null;
        }

        @Override
        public int compare(Object x, Object y) {
            Item a = (Item) x, b = (Item) y;
            int c = compareKeys(a.k, b.k);
            if (c == 0 && a.d != null && b.d != null)
                c = compareData(a.d, b.d);
            return c != 0 ? c : Integer.compare(a.bias, b.bias);
        }

        @Override
        public int getMemory(Object obj) {
            Item item = (Item) obj;
            return 48 + item.k.length + (item.d != null ? item.d.length : 0);
        }

        @Override
        public void write(WriteBuffer buff, Object obj) {
            Item item = (Item) obj;
            buff.putVarInt(item.k.length).put(item.k);
            if (item.d == null)
                buff.putVarInt(0);
            else
                buff.putVarInt(item.d.length + 1).put(item.d);
        }

        @Override
        public void write(WriteBuffer buff, Object[] obj, int len, boolean key) {
            for (int i = 0; i < len; i++)
                write(buff, obj[i]);
        }

        @Override
        public Object read(ByteBuffer buff) {
            byte[] k = new byte[DataUtils.readVarInt(buff)];
            buff.get(k);
            int n = DataUtils.readVarInt(buff);
            byte[] d = n > 0 ? new byte[n - 1] : null;
            if (d != null)
                buff.get(d);
            return new Item(k, d, 0);
        }

        @Override
        public void read(ByteBuffer buff, Object[] obj, int len, boolean key) {
            for (int i = 0; i < len; i++)
                obj[i] = read(buff);
        }
    }
}
