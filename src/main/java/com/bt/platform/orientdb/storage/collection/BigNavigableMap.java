/*
 * Joins NavigableMap with BigCollection and adds no members of its own.
 */
package com.bt.platform.orientdb.storage.collection;

import java.util.NavigableMap;

public interface BigNavigableMap<K, V> extends NavigableMap<K, V>, BigCollection {

}
