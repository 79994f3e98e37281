/*
 * Records one change against a store named by its ORID: whether it updates, deletes or clears,
 * plus the key and value involved. The constructor sets all four fields, and there are no setters.
 */
package com.bt.platform.orientdb.storage.tx.log;

import com.orientechnologies.orient.core.id.ORID;

public final class ChangeTxLogMessage extends TxLogMessage {
    public static enum Operation {
        UPDATE,DELETE,CLEAR
    }

    private ORID storeId;
    private Operation op;
    private Object key;
    private Object val;


    public ChangeTxLogMessage(ORID storeId,Operation op,Object key,Object val) {
        this.storeId = storeId;
        this.op = op;
        this.key = key;
        this.val = val;
    }

    @Override
    public byte[] toKey() {
        return null;
    }

    @Override
    public byte[] toValue() {
        return null;
    }
}
