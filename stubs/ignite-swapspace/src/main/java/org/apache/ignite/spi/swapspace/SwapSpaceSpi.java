package org.apache.ignite.spi.swapspace;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.lang.IgniteBiInClosure;
import org.apache.ignite.lang.IgniteInClosure;
import org.apache.ignite.spi.IgniteSpi;
import org.apache.ignite.spi.IgniteSpiCloseableIterator;
import org.apache.ignite.spi.IgniteSpiException;

/**
 * Stands in for Ignite 1.x's swap-space SPI, which Ignite 2 no longer has: the SPI that keeps the
 * entries a cache swaps out, as byte arrays by key, in named spaces. Only the members that
 * KeyValueCacheSwap and test.TestSwapSpi implement; Ignite 2 calls none of them.
 */
public interface SwapSpaceSpi extends IgniteSpi {

	void clear(String spaceName) throws IgniteSpiException;

	long size(String spaceName) throws IgniteSpiException;

	long count(String spaceName) throws IgniteSpiException;

	long count(String spaceName, Set<Integer> parts) throws IgniteSpiException;

	byte[] read(String spaceName, SwapKey key, SwapContext ctx) throws IgniteSpiException;

	Map<SwapKey, byte[]> readAll(String spaceName, Iterable<SwapKey> keys, SwapContext ctx) throws IgniteSpiException;

	void remove(String spaceName, SwapKey key, IgniteInClosure<byte[]> c, SwapContext ctx) throws IgniteSpiException;

	void removeAll(String spaceName, Collection<SwapKey> keys, IgniteBiInClosure<SwapKey, byte[]> c, SwapContext ctx)
		throws IgniteSpiException;

	void store(String spaceName, SwapKey key, byte[] val, SwapContext ctx) throws IgniteSpiException;

	void storeAll(String spaceName, Map<SwapKey, byte[]> pairs, SwapContext ctx) throws IgniteSpiException;

	void setListener(SwapSpaceSpiListener evictLsnr);

	Collection<Integer> partitions(String spaceName) throws IgniteSpiException;

	<K> IgniteSpiCloseableIterator<K> keyIterator(String spaceName, SwapContext ctx) throws IgniteSpiException;

	IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> rawIterator(String spaceName) throws IgniteSpiException;

	IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> rawIterator(String spaceName, int part)
		throws IgniteSpiException;
}
