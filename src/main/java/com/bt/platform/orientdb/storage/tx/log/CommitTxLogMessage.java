/*
 * Closes a transaction in the log by pointing back to the offset of its prepared message and
 * flagging whether it rolled back.
 */
package com.bt.platform.orientdb.storage.tx.log;

public final class CommitTxLogMessage extends ControlTxLogMessage {
    private long preparedMsgOffset;
    private boolean isRolledback;

    void setPreparedOffset(long offset){
        this.preparedMsgOffset = offset;
    }

    void setRolledback(boolean isRolledBack) {
        this.isRolledback = isRolledBack;
    }

    /**
     * Resets only the offset, to -1; the rollback flag keeps its last value until setRolledback is
     * called again.
     */
    void clear(){
        this.preparedMsgOffset = -1;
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
