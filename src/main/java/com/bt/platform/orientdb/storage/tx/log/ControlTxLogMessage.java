/*
 * Base for transaction control messages, sharing one transaction id field.
 */
package com.bt.platform.orientdb.storage.tx.log;

import com.bt.platform.orientdb.storage.tx.TransactionId;

public abstract class ControlTxLogMessage extends TxLogMessage {
    protected TransactionId txId;
}
