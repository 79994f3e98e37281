/*
 * Runs the Ignite sample programs TestCache and TestCluster with their output captured, and calls
 * TestSwapSpi directly through its swap-space methods. The run helper swaps System.out and
 * System.err for one shared buffer and afterwards checks that no Ignite node is left running. The
 * swap tests store, read, remove and iterate entries in one space. The raw helper reads the stored
 * byte keys back through the JDK marshaller.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.Ignition;
import org.apache.ignite.marshaller.jdk.JdkMarshaller;
import org.apache.ignite.spi.IgniteSpiCloseableIterator;
import org.apache.ignite.spi.swapspace.SwapContext;
import org.apache.ignite.spi.swapspace.SwapKey;
import org.junit.Test;

/**
 * The Ignite test programs: TestCache and TestCluster as their README commands run them, TestSwapSpi
 * driven as Ignite 1.x drove a swap-space SPI.
 */
public class IgniteProgramsTest {

	/** Runs a main and returns what it printed (stack traces included); its Ignite node must be stopped. */
	private static String run(Runnable main) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(buf, true));
		// Both streams are restored in finally, so a failing main does not leave later tests
		// writing into the buffer.
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(Ignition.allGrids().isEmpty());
		return buf.toString();
	}

	@Test
	public void testCacheReadsCopies() {
		String out = run(() -> TestCache.main(new String[0]));
		// The (?s) flag lets .* run across line breaks. The match expects the modified object
		// printed with val0, followed after whitespace by a cache size of 2.
		assertTrue(out, out.matches("(?s).*Object1 after mod:test\\.TestCache\\$ValueObject@\\w+ : val0\\s+Cache Size:2\\s.*"));
		assertTrue(out, !out.contains("Exception"));
	}

	@Test
	public void testClusterPrintsDefaultCache() {
		String out = run(() -> TestCluster.main(new String[0]));
		assertTrue(out, out.contains("CacheConfiguration [name=default,"));
		assertTrue(out, !out.contains("Exception"));
	}

	@Test
	public void testSwapSpiStoresReadsRemovesIterates() throws Exception {
		TestSwapSpi spi = new TestSwapSpi();
		SwapContext ctx = new SwapContext();
		spi.spiStart("test");
		spi.store("space", new SwapKey("a"), new byte[] { 1 }, ctx);
		spi.storeAll("space", Map.of(new SwapKey("b"), new byte[] { 2 }, new SwapKey("c"), new byte[] { 3 }), ctx);
		assertArrayEquals(new byte[] { 1 }, spi.read("space", new SwapKey("a"), ctx));
		assertArrayEquals(new byte[] { 3 }, spi.readAll("space", Arrays.asList(new SwapKey("a"), new SwapKey("c")), ctx).get(new SwapKey("c")));
		assertEquals(3, spi.count("space"));

		// A null closure is passed because the removed bytes are not needed here. The read then
		// gives null and the count drops from 3 to 2.
		spi.remove("space", new SwapKey("b"), null, ctx);
		assertNull(spi.read("space", new SwapKey("b"), ctx));
		assertEquals(2, spi.count("space"));

		Set<Object> keys = new HashSet<>();
		for (IgniteSpiCloseableIterator<Object> it = spi.keyIterator("space", ctx); it.hasNext();)
			keys.add(it.next());
		// The key iterator yields the unwrapped cache keys, the strings a and c, not SwapKey
		// objects.
		assertEquals(Set.of("a", "c"), keys);
		assertEquals(Map.of("a", (byte) 1, "c", (byte) 3), raw(spi));
		spi.spiStop();
	}

	@Test
	public void testSwapSpiHandsRemovedValuesBackAndIteratesAnyKeys() throws Exception {
		TestSwapSpi spi = new TestSwapSpi();
		SwapContext ctx = new SwapContext();
		for (int i = 1; i <= 3; i++)
			spi.store("space", new SwapKey(i), new byte[] { (byte) i }, ctx);
		assertEquals(Map.of(1, (byte) 1, 2, (byte) 2, 3, (byte) 3), raw(spi));
		List<byte[]> removed = new ArrayList<>();
		// The closures receive the removed values: 1 for key 1 through remove, and 2 and 3 keyed
		// by SwapKey through removeAll. After that the space is empty.
		spi.remove("space", new SwapKey(1), removed::add, ctx);
		Map<SwapKey, byte[]> removedAll = new HashMap<>();
		spi.removeAll("space", Arrays.asList(new SwapKey(2), new SwapKey(3)), removedAll::put, ctx);
		assertArrayEquals(new byte[] { 1 }, removed.get(0));
		assertArrayEquals(new byte[] { 2 }, removedAll.get(new SwapKey(2)));
		assertArrayEquals(new byte[] { 3 }, removedAll.get(new SwapKey(3)));
		assertEquals(0, spi.count("space"));
	}

	/** The raw entries of a space: the unmarshalled key and the value's first byte. */
	private static Map<Object, Byte> raw(TestSwapSpi spi) throws Exception {
		Map<Object, Byte> raw = new HashMap<>();
		for (IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> it = spi.rawIterator("space"); it.hasNext();) {
			Map.Entry<byte[], byte[]> e = it.next();
			// Keys come back as marshalled bytes and are unmarshalled with the JDK marshaller and
			// a null class loader. Only the value's first byte is kept, since every test value is
			// one byte long.
			raw.put(JdkMarshaller.DEFAULT.unmarshal(e.getKey(), null), e.getValue()[0]);
		}
		return raw;
	}
}
