/*
 * Sends a log message to a topic partition, either blocking for a long result or asynchronously
 * with a completion callback.
 */
package com.bt.platform.orientdb.storage.tx.log;

public interface MessagePublisher {
    long publish(TxLogMessage message,String topic,int partition);

    void publishAsync(TxLogMessage message,String topic,int partition,Callback cb);

    public static interface Callback {
        void onComplete();
    }
}
