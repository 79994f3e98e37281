/*
 * Buffers one partition's change messages and writes them to the log in two phases. publish
 * batches changes and sends them to the change topic once the batch passes the limit. prepare
 * sends the rest, then publishes a prepared message with the change count, first change offset and
 * cluster change ids, and keeps that message's offset. commit or rollback publishes a commit
 * message naming that offset, and clear resets the reused messages.
 */
package com.bt.platform.orientdb.storage.tx.log;

import com.orientechnologies.orient.core.id.ORID;

public class LogPartition {
    private Log log;
    private int partitionId;
    private long preparedOffset;
    private PreparedTxLogMessage preparedMsg = new PreparedTxLogMessage();
    private CommitTxLogMessage commitMsg = new CommitTxLogMessage();
    private ChangeTxMessageBatch batch = new ChangeTxMessageBatch();

    public LogPartition(int partitionId,Log log) {
        this.partitionId = partitionId;
        preparedMsg.partition = partitionId;
        this.log = log;
    }

    public void publish(ChangeTxLogMessage change){
        batch.addChange(change);
        // The test is strictly greater, so a flushed batch holds one change over the limit.
        if(batch.getSize()>Log.MAX_CHANGE_BATCH_SIZE){
            flushBatch();
        }
    }

    public int getPartitionId(){
        return partitionId;
    }

    public long getPreparedOffset() {
        return preparedOffset;
    }

    public void addClusterChangeId(ORID storeId,long lastTxId) {
        preparedMsg.getClusterChangeIds().put(storeId,lastTxId);
    }

    public void prepare(){
        if(batch.getSize()>0) {
            flushBatch();
        }

        // The prepared message is published even with no changes, and commit and rollback refer to
        // the offset it returns.
        this.preparedOffset = log.publishMessage(preparedMsg,Log.COMMIT_TOPIC);
    }

    public void rollback() {
        commitMsg.setPreparedOffset(preparedOffset);
        commitMsg.setRolledback(true);
        log.publishMessage(commitMsg, Log.COMMIT_TOPIC);
    }

    public void commit(){
        commitMsg.setPreparedOffset(preparedOffset);
        commitMsg.setRolledback(false);
        log.publishMessage(commitMsg, Log.COMMIT_TOPIC);
    }

    private void flushBatch() {
        long offset = log.publishMessage(batch, Log.CHANGE_TOPIC, partitionId);
        // The count adds up across flushes, and only a flush made while startOffset is -1 sets it.
        preparedMsg.count = preparedMsg.count + batch.getSize();
        batch.clear();

        if(preparedMsg.startOffset==-1) {
            preparedMsg.startOffset = offset;
        }
    }

    public void complete() {

    }

    void clear() {
        this.preparedOffset = -1;
        preparedMsg.clear();
        commitMsg.clear();
        batch.clear();
    }
}
