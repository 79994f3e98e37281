package org.fusesource.lmdbjni;

import org.h2.mvstore.MVMap;

/**
 * Stands in for the project's LMDB fork (lmdbjni): a database, one H2 MVStore map of the environment.
 * Comparators are not transactional: they are set on the handle, before the data is used.
 */
public class Database extends NativeObject implements AutoCloseable {
    final Env env;
    final MVMap<Item, byte[]> map;
    final Item.Type type;

    @SuppressWarnings("unchecked")
    Database(Env env, MVMap<?, ?> map) {
        this.env = env;
        this.map = (MVMap<Item, byte[]>) map;
        this.type = (Item.Type) map.getKeyType();
    }

    public void setKeyComparator(Transaction tx, int index) {
        type.keyCmp = index;
    }

    public void setValueComparator(Transaction tx, int index) {
        type.valCmp = index;
    }

    public Stat stat() {
        try (Transaction tx = env.createReadTransaction()) {
            return stat(tx);
        }
    }

    public Stat stat(Transaction tx) {
        return new Stat(tx.view(this).sizeAsLong(), 0);
    }

    /**
     * @param delete true deletes the database, false empties it
     */
    public void drop(Transaction tx, boolean delete) {
        MVMap<Item, byte[]> m = tx.writeMap(this);
        if (delete)
            env.drop(this);
        else
            m.clear();
    }

    /**
     * The handle holds nothing that needs freeing.
     */
    @Override
    public void close() {
    }

    public void put(Transaction tx, byte[] key, byte[] value) {
        Util.checkErrorCode(Cursor.put(tx, this, key, value, 0, null));
    }

    public byte[] get(Transaction tx, byte[] key) {
        MVMap<Item, byte[]> m = tx.view(this);
        Item item = type.same(m.higherKey(new Item(key, null, -1)), key);
        return item != null ? data(m, item) : null;
    }

    public EntryIterator iterate(Transaction tx) {
        return new EntryIterator(tx.view(this).keyIterator(null));
    }

    public Cursor openCursor(Transaction tx) {
        return new Cursor(tx, this);
    }

    byte[] data(MVMap<Item, byte[]> m, Item item) {
        return type.dup ? item.d : m.get(item);
    }
}
