package org.apache.ignite.spi.swapspace;

/**
 * Stands in for Ignite 1.x's swap-space SPI (see SwapSpaceSpi): the key of a swapped entry. Keys are
 * equal when the cache keys they wrap are equal.
 */
public class SwapKey {
	private final Object key;

	public SwapKey(Object key) {
		this.key = key;
	}

	public Object key() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SwapKey && key.equals(((SwapKey) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return "SwapKey [key=" + key + "]";
	}
}
