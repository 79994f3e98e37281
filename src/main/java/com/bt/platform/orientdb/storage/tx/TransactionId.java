package com.bt.platform.orientdb.storage.tx;

import java.io.Serializable;

/**
 * Identity of a storage transaction: a global id and the branch id the transaction manager issues (from 1).
 * A branch id of 0 or less marks a transaction not begun yet.
 */
public final class TransactionId implements Serializable {

    private final int globalId;
    private final int branchId;

    public TransactionId(int globalId, int branchId) {
        this.globalId = globalId;
        this.branchId = branchId;
    }

    public int getGlobalId() {
        return globalId;
    }

    public int getBranchId() {
        return branchId;
    }

    public boolean isTransient() {
        return branchId <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransactionId))
            return false;
        TransactionId other = (TransactionId) o;
        return globalId == other.globalId && branchId == other.branchId;
    }

    @Override
    public int hashCode() {
        return 31 * globalId + branchId;
    }

    @Override
    public String toString() {
        return globalId + "-" + branchId;
    }
}
