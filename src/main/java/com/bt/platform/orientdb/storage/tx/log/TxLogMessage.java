/*
 * Base for every log message, which renders itself as key and value bytes.
 */
package com.bt.platform.orientdb.storage.tx.log;

public abstract class TxLogMessage {
    public abstract byte[] toKey();

    public abstract byte[] toValue();
}
