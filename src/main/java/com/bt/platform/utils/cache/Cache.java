package com.bt.platform.utils.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache; CacheManager hands out one per name.
 */
public class Cache
{
	private final ConcurrentHashMap<Object, Object> entries = new ConcurrentHashMap<>();

	public Object get(Object key)
	{
		return entries.get(key);
	}

	public void put(Object key, Object value)
	{
		entries.put(key, value);
	}
}
