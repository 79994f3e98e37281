/*
 * Static registry from a store type string to a KeyValueStoreEnv subclass: addStoreType registers
 * a class, and createKeyValueStoreEnv builds a fresh instance of it by reflection.
 */
package com.bt.platform.orientdb.storage.kvstore;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStoreFactory
{
	/**
	 * A later addStoreType call with the same type string replaces the class registered earlier.
	 */
	private static Map<String,Class<? extends KeyValueStoreEnv>> registeredStores = new HashMap<>();

	public static void addStoreType(String storeType, Class<? extends KeyValueStoreEnv> storeClass)
	{
		registeredStores.put(storeType, storeClass);
	}

	public static KeyValueStoreEnv createKeyValueStoreEnv(String storeType)
	{
		Class storeClass = registeredStores.get(storeType);
		if (storeClass != null) {
			try{
				// Needs an accessible no-argument constructor; any failure here is rethrown as a
				// RuntimeException.
				return((KeyValueStoreEnv)storeClass.newInstance());
			}catch (Exception ex) {
				throw new RuntimeException("Unable to create KeyValueStoreEnv:" + storeClass);
			}
		} else {
			throw new RuntimeException("Store:" + storeType + " not registered");
		}
	}
}
