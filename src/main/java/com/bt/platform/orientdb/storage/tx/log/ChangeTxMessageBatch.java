/*
 * Gathers change messages in insertion order into one list so they can go out as a single log
 * message. getSize reports how many are queued, and the package-private clear empties the list.
 */
package com.bt.platform.orientdb.storage.tx.log;

import java.util.ArrayList;
import java.util.List;

public class ChangeTxMessageBatch extends TxLogMessage {
    private List<ChangeTxLogMessage> changes = new ArrayList<>();
    public void addChange(ChangeTxLogMessage change) {
        changes.add(change);
    }

    public int getSize() {
        return changes.size();
    }

    void clear() {
        changes.clear();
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
