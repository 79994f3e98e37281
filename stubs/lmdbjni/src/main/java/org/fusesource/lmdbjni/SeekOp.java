package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): cursor seek operations (KEY: first item of a key).
 */
public enum SeekOp {
    /**
     * lmdbjni also has RANGE.
     */
    KEY
}
