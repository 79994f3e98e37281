/*
 * Identifies a record by a 64-bit record id paired with the version held by the base Key.
 */
package com.bt.platform.orientdb.storage.record;

import com.bt.platform.orientdb.storage.Key;

/**
 * A global unique key for a record.
 * 
 */
public final class RecordKey extends Key {

  private long recordId;

  public RecordKey() {

  }

  public RecordKey(int version, long recordId) {
    super(version);
    this.recordId = recordId;
  }

  public long getRecordId() {
    return recordId;
  }

  @Override
  public Object getId() {
    return recordId;
  }

  @Override
  public int hashCode() {
    // Folds the id's upper and lower 32 bits together, then adds 31 times the version; version 1
    // and id 5 give 36.
    return 31 * version + (int) (recordId ^ (recordId >>> 32));
  }

}
