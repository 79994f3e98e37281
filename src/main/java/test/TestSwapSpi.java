/*
 * Implements Ignite's swap space SPI with one in-memory ConcurrentHashMap keyed by SwapKey.key().
 * Space names, partitions and swap contexts are ignored, so every space shares the same entries.
 * Store, read and remove calls all go through that map. Both count methods report its whole size,
 * while size always reports 0. Partitions always report a single partition, 1. The key and raw
 * iterators wrap the map's live iterators, and the raw one serializes each key with the JDK
 * marshaller. Every operation except getName, getNodeAttributes and setListener prints a line when
 * invoked.
 */
package test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.IgniteException;
import org.apache.ignite.internal.util.typedef.T2;
import org.apache.ignite.lang.IgniteBiInClosure;
import org.apache.ignite.lang.IgniteInClosure;
import org.apache.ignite.marshaller.jdk.JdkMarshaller;
import org.apache.ignite.spi.IgniteSpiAdapter;
import org.apache.ignite.spi.IgniteSpiCloseableIterator;
import org.apache.ignite.spi.IgniteSpiException;
import org.apache.ignite.spi.IgniteSpiMultipleInstancesSupport;
import org.apache.ignite.spi.swapspace.SwapContext;
import org.apache.ignite.spi.swapspace.SwapKey;
import org.apache.ignite.spi.swapspace.SwapSpaceSpi;
import org.apache.ignite.spi.swapspace.SwapSpaceSpiListener;

/**
 * Test {@link SwapSpaceSpi} that keeps swapped entries in an in-memory map
 * and logs each invocation.
 */
@IgniteSpiMultipleInstancesSupport(true)
public class TestSwapSpi extends IgniteSpiAdapter implements SwapSpaceSpi   {
	
	private static final String NAME = "TestSwap";
	/**
	 * Entries are keyed by the unwrapped key object, so two SwapKeys with equal key() overwrite
	 * each other even across spaces or partitions.
	 */
	private Map<Object,byte[]> swapCache = new ConcurrentHashMap<>();
	
	@Override
	public String getName() {
		return NAME;
	}
	

	public Map<String, Object> getNodeAttributes() throws IgniteSpiException {
		return null;
	}

	public void spiStart(String igniteInstanceName) throws IgniteSpiException {
		System.out.println("swap spiStart() invoked");
	}

	public void spiStop() throws IgniteSpiException {
		System.out.println("swap spiStop() invoked");
	}

	public void clear(String spaceName) throws IgniteSpiException {
		System.out.println("swap clear() invoked");
		// Empties the map for all spaces, not only spaceName.
		swapCache.clear();
	}

	public long count(String spaceName) throws IgniteSpiException {
		System.out.println("swap count() invoked");
		return swapCache.size();
	}

	/**
	 * parts is ignored, so this returns the same total as count(spaceName).
	 */
	public long count(String spaceName, Set<Integer> parts) throws IgniteSpiException {
		System.out.println("swap count(part) invoked");
		return swapCache.size();
	}

	public <K> IgniteSpiCloseableIterator<K> keyIterator(String spaceName, SwapContext ctx) throws IgniteSpiException {
		System.out.println("swap keyIterator() invoked");
		// ConcurrentHashMap iterators are weakly consistent, so concurrent stores or removes do
		// not throw ConcurrentModificationException here.
		return new KeyIterator(swapCache.keySet().iterator());
	}

	public Collection<Integer> partitions(String spaceName) throws IgniteSpiException {
		System.out.println("swap partitions() invoked");
		// Partition 1 matches the default that rawIterator(spaceName) passes on.
		List<Integer> part = new ArrayList<Integer>(1);
		part.add(1);
		return part;
	}

	public IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> rawIterator(String spaceName) throws IgniteSpiException {
		return rawIterator(spaceName, 1);
	}

	public IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> rawIterator(String spaceName, int partition) throws IgniteSpiException {
		System.out.println("swap rawIterator() invoked:"+ spaceName + " partition:" + partition);
		// The partition is only logged; all entries are returned.
		return new RawIterator(swapCache.entrySet().iterator());
	}

	public byte[] read(String spaceName, SwapKey swapKey, SwapContext ctx) throws IgniteSpiException {
		System.out.println("swap read() invoked:"+swapKey.toString());
		// Returns null when the key was never stored or has been removed.
		return swapCache.get(swapKey.key());
	}

	public Map<SwapKey, byte[]> readAll(String spaceName, Iterable<SwapKey> keys, SwapContext ctx) throws IgniteSpiException {
		System.out.println("swap readAll() invoked");
		Map<SwapKey,byte[]> map = new HashMap<>();
		for(SwapKey swapKey : keys) {
			// Keys that are absent map to null in the result, since HashMap accepts null values.
			map.put(swapKey, swapCache.get(swapKey.key()));
		}
		return map;
	}

	public void remove(String spaceName, SwapKey swapKey, IgniteInClosure<byte[]> closure, SwapContext ctx)
			throws IgniteSpiException {
		System.out.println("swap remove() invoked");
		byte[] removed = swapCache.remove(swapKey.key());
		if (closure != null) {
			// The closure receives null when nothing was stored under the key.
			closure.apply(removed);
		}
	}

	public void removeAll(String spaceName, Collection<SwapKey> keys, IgniteBiInClosure<SwapKey, byte[]> closure, SwapContext ctx) throws IgniteSpiException {
		System.out.println("swap removeAll() invoked");
		for(SwapKey swapKey: keys) {
			byte[] removed = swapCache.remove(swapKey.key());
			if (closure != null) {
				closure.apply(swapKey, removed);
			}
		}
	}

	/**
	 * The listener is not kept, so no swap events are reported.
	 */
	public void setListener(SwapSpaceSpiListener listener) {
	}

	public long size(String spaceName) throws IgniteSpiException {
		System.out.println("swap size() invoked");
		return 0;
	}

	public void store(String spaceName, SwapKey swapKey, byte[] value, SwapContext ctx) throws IgniteSpiException {
		System.out.println("swap store() invoked");
		// ConcurrentHashMap rejects a null value with NullPointerException.
		swapCache.put(swapKey.key(), value);
		
	}

	public void storeAll(String spaceName, Map<SwapKey, byte[]> values, SwapContext ctx) throws IgniteSpiException {
		System.out.println("swap storeAll() invoked");
		for(Map.Entry<SwapKey, byte[]> entry: values.entrySet()) {
			swapCache.put(entry.getKey().key(), entry.getValue());
		}
	}
	
	

	/**
	 * A raw-typed iterator over the live key set; keys are returned as stored.
	 */
	static class KeyIterator implements IgniteSpiCloseableIterator{
		private Iterator<Object> keys;
		
		KeyIterator(Iterator<Object> keys){
			this.keys = keys;
		}
		
		public boolean hasNext() {
			return keys.hasNext();
		}

		public Object next() {
			return keys.next();
		}

		public void remove() {
			// Removing through the key-set iterator deletes that entry from swapCache.
			keys.remove();
		}

		/**
		 * Nothing to release, so close does nothing.
		 */
		public void close() throws IgniteCheckedException {}

		
	}
	
	static class RawIterator implements IgniteSpiCloseableIterator{
		
		private Iterator<Map.Entry<Object, byte[]>> entries;

		RawIterator(Iterator<Map.Entry<Object,byte[]>> entries){
			this.entries = entries;
		}
		
		public boolean hasNext() {
			return entries.hasNext();
		}

		public Object next() {
			Map.Entry<Object, byte[]> e = entries.next();
			try {
				// The key is serialized to bytes so each element pairs a byte[] key with the
				// stored byte[] value. The checked marshalling exception is wrapped in an
				// unchecked IgniteException because Iterator.next cannot throw checked exceptions.
				return new T2<>(JdkMarshaller.DEFAULT.marshal(e.getKey()), e.getValue());
			} catch (IgniteCheckedException ex) {
				throw new IgniteException(ex);
			}
		}

		public void remove() {
			entries.remove();
		}

		public void close() throws IgniteCheckedException {}
		
	}
	
	/**
	 * A Serializable byte-array key/value pair that holds both arrays by reference.
	 */
	static class RawEntry implements Map.Entry<byte[],byte[]>, Serializable {
		private byte[] key;
		private byte[] val;
		
		RawEntry(byte[] key, byte[] val){
			this.key = key;
			this.val = val;
		}
		
		@Override
		public byte[] getKey() {
			return key;
		}

		@Override
		public byte[] getValue() {
			return val;
		}

		@Override
		public byte[] setValue(byte[] value) {
			// The previous value is returned, as Map.Entry.setValue requires.
			byte[] old = val;
			val=value;
			return old;
		}
		
	}

}
