package com.bt.platform.utils.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one cache per name, created on first use.
 */
public final class CacheManager
{
	private static final CacheManager INSTANCE = new CacheManager();

	private final ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<>();

	private CacheManager() {}

	public static CacheManager getInstance()
	{
		return INSTANCE;
	}

	public Cache getCache(String name)
	{
		return caches.computeIfAbsent(name, k -> new Cache());
	}
}
