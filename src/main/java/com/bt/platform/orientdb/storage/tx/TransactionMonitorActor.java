/*
 * Drives periodic transaction monitoring for the storage. When the actor starts, it schedules a
 * repeating message to itself, and each delivery calls the transaction manager's
 * monitorTransactions. The schedule is cancelled when the actor stops.
 */
package com.bt.platform.orientdb.storage.tx;

import akka.actor.Cancellable;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.actor.StorageActor;

import scala.concurrent.duration.FiniteDuration;

// Transaction Monitor actor
public class TransactionMonitorActor extends StorageActor {

    public final static class TimeoutMessage {
    }

    /**
     * One shared instance suffices because the message carries no data and onReceive matches it by
     * type.
     */
    private final static TimeoutMessage TIMEOUT_MSG = new TimeoutMessage();
    private final FiniteDuration TIMEOUT;

    private Cancellable timeout;

    private void createTimeoutTask() {

        // The first delivery comes after one TIMEOUT and then repeats every TIMEOUT, sent with a
        // null sender.
        timeout = getContext()
                .system()
                .scheduler()
                .schedule(TIMEOUT, TIMEOUT, getSelf(), TIMEOUT_MSG,
                        getContext().dispatcher(), null);

    }

    public TransactionMonitorActor(DataGridStorage storage, FiniteDuration timeout) {
        super(storage);
        TIMEOUT = timeout;
    }

    @Override
    public void preStart() {
        createTimeoutTask();
    }

    @Override
    public void postStop() {
        if (timeout != null)
            timeout.cancel();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof TimeoutMessage) {
            storage.getTM().monitorTransactions();
        }
    }
}
