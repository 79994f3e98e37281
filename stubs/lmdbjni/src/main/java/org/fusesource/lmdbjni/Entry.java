package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): a key/data pair read from a database.
 */
public class Entry {
    private final byte[] key;

    Entry(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
