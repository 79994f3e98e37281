package org.apache.ignite.spi.swapspace;

/**
 * Stands in for Ignite 1.x's swap-space SPI (see SwapSpaceSpi): the context handed to each call.
 * KeyValueCacheSwap and test.TestSwapSpi read nothing from it.
 */
public class SwapContext {
}
