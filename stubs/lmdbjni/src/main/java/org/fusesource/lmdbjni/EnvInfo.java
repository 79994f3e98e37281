package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): environment information.
 */
public class EnvInfo {
    private final long mapSize;
    private final long lastTxnId;

    EnvInfo(long mapSize, long lastTxnId) {
        this.mapSize = mapSize;
        this.lastTxnId = lastTxnId;
    }

    public long getLastTxnId() {
        return lastTxnId;
    }

    @Override
    public String toString() {
        return "EnvInfo{mapSize=" + mapSize + ", lastTxnId=" + lastTxnId + "}";
    }
}
