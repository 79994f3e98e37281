package org.apache.ignite.spi.swapspace;

/**
 * Stands in for Ignite 1.x's swap-space SPI (see SwapSpaceSpi): the listener of swap events that
 * Ignite hands to the SPI. KeyValueCacheSwap and test.TestSwapSpi call nothing on it.
 */
public interface SwapSpaceSpiListener {
}
