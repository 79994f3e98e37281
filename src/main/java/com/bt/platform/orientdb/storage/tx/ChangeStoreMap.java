/*
 * Presents one transaction's changes to a store as a map over a multi-entity store, with substore
 * 1 holding the changed entries. The ChangeSummary is persisted as value 0 of a store, chosen by
 * updateSummary. clear only marks the summary cleared. getValues wraps a key's nested store in a
 * reused ChangeStoreMap flagged as a value map.
 */
package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKeyValueStore;
import com.orientechnologies.orient.core.id.ORID;

public final class ChangeStoreMap<K, V> extends KeyValueStoreMap<K, V> {
  /**
   * init resets this object in place before it may be replaced by a stored summary.
   */
  private Change.ChangeSummary changeSummary = new Change.ChangeSummary();
  private ChangeStoreMap valChangeMap;
  private MultiEntityKeyValueStore multiEntityChangeStore;
  private KeyValueStoreMap summarySubMap;
  private KeyValueStoreMap multiEntityMap;
  private StorageTransaction tx;
  private ORID baseStoreId;
  /**
   * Must be set before init, which reads it to decide whether to load an existing summary; only
   * getValues sets it.
   */
  private boolean isValueMap;

  public ChangeStoreMap(MultiEntityKeyValueStore multiEntityStore, ORID baseStoreId, StorageTransaction tx) {
    init(multiEntityStore);
    this.tx = tx;
    this.baseStoreId = baseStoreId;
  }

  ChangeStoreMap() {

  }

  private void init(MultiEntityKeyValueStore multiEntityStore) {
    this.multiEntityChangeStore = multiEntityStore;
    this.multiEntityMap = new KeyValueStoreMap(multiEntityStore);
    this.summarySubMap = new KeyValueStoreMap(multiEntityChangeStore.getSubstore(0));
    this.store = multiEntityStore.getSubstore(1);
    changeSummary.init();
    // Only a value map picks up a summary already stored at value 0; other maps start from a
    // zeroed summary that updateSummary writes back.
    if (isValueMap && multiEntityStore.getValue(0) != null) {
      changeSummary = (Change.ChangeSummary) multiEntityStore.getValue(0); // the key's summary so far in this transaction
    }
    updateSummary();
  }

  @Override
  public V put(K k, V v) {
    return super.put(k, v);
  }

  @Override
  public void append(K k, V v) {
    super.append(k, v);
  }

  @Override
  public V putIfAbsent(K key, V value) {
    return super.putIfAbsent(key, value);
  }

  @Override
  public V remove(Object key) {
    return super.remove(key);
  }

  /**
   * Stored entries are left in place; the clear is recorded in the summary as count 0 and cleared
   * true, then persisted.
   */
  @Override
  public void clear() {
    changeSummary.setCleared();
    updateSummary();
  }

  public Change.ChangeSummary getSummary() {
    return changeSummary;
  }

  void updateSummary() {
    if (isValueMap) {
      multiEntityChangeStore.setValue(0, changeSummary);
    } else if (isMultiValue()) {
      // For multi-value maps the summary goes into the store behind the values of key 0 in
      // substore 0, not this map's own store.
      KeyValueStoreMap valuesSumMap = (KeyValueStoreMap) summarySubMap.getValues(0);
      MultiEntityKeyValueStore valueSummaryMulStore = (MultiEntityKeyValueStore) valuesSumMap.getStore();
      valueSummaryMulStore.setValue(0, changeSummary);
    } else {
      multiEntityChangeStore.setValue(0, changeSummary);
    }
  }

  public KeyValueStore getUnderlyingStore() {
    return multiEntityChangeStore.getUnderlyingStore();
  }

  @Override
  public <Vk, Vv> AbstractNavigableMap<Vk, Vv> getValues(Object key) {
    KeyValueStoreMap valMap = (KeyValueStoreMap) super.getValues(key);
    // The same value map is returned by each call and re-pointed, so a map returned earlier then
    // follows the latest key.
    if (valChangeMap == null) {
      valChangeMap = new ChangeStoreMap();
    }
    valChangeMap.isValueMap = true;
    valChangeMap.init((MultiEntityKeyValueStore) valMap.getStore());
    return valChangeMap;
  }

  @Override
  public String toString() {
    return multiEntityMap.toString();
  }
}
