package org.fusesource.lmdbjni;

import java.util.Iterator;

/**
 * Stands in for the project's LMDB fork (lmdbjni): iterates a database in key order within a transaction.
 */
public class EntryIterator {
    private final Iterator<Item> items;

    EntryIterator(Iterator<Item> items) {
        this.items = items;
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public Entry next() {
        return new Entry(items.next().k);
    }
}
