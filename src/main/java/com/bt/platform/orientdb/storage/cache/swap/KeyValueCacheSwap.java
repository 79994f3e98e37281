/*
 * Implements Ignite's swap-space SPI around a DataGridStorage that is passed in at construction.
 * The lifecycle hooks and the clear, remove and removeAll calls only log, at info or trace level.
 * The count and size calls forward to a per-space KeyValueStore obtained through getStore. The
 * bulk calls readAll and storeAll loop over the single-entry read and store methods, so those two
 * decide what happens to each entry.
 */
package com.bt.platform.orientdb.storage.cache.swap;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.utils.logger.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.lang.IgniteBiInClosure;
import org.apache.ignite.lang.IgniteInClosure;
import org.apache.ignite.spi.IgniteSpiAdapter;
import org.apache.ignite.spi.IgniteSpiCloseableIterator;
import org.apache.ignite.spi.IgniteSpiException;
import org.apache.ignite.spi.IgniteSpiMultipleInstancesSupport;
import org.apache.ignite.spi.swapspace.SwapContext;
import org.apache.ignite.spi.swapspace.SwapKey;
import org.apache.ignite.spi.swapspace.SwapSpaceSpi;
import org.apache.ignite.spi.swapspace.SwapSpaceSpiListener;

/**
 * Tells Ignite that more than one instance of this SPI may be started in the same JVM.
 */
@IgniteSpiMultipleInstancesSupport(true)
public class KeyValueCacheSwap extends IgniteSpiAdapter implements SwapSpaceSpi {


    /**
     * Static, so every instance writes through one logger for this class.
     */
    private static Logger logger = Logger.getLogger(KeyValueCacheSwap.class);
    /**
     * Set once by the constructor and read only by getStorage.
     */
    private DataGridStorage storage;

    public KeyValueCacheSwap(DataGridStorage storage){
        this.storage=storage;
    }

    public DataGridStorage getStorage(){
        return storage;
    }

    @Override
    public void spiStart(String gridName) throws IgniteSpiException {
        // The level check avoids building the message string when info logging is off; getName
        // comes from IgniteSpiAdapter.
        if (logger.isInfoEnabled()) {
            logger.info("Cache swap:" + this.getName() + " created");
        }
    }

    @Override
    public void spiStop() throws IgniteSpiException {
        if (logger.isInfoEnabled()) {
            logger.info("Cache swap:" + this.getName() + " stopped");
        }
    }

    @Override
    public void clear(String spaceName) throws IgniteSpiException {
        // Clearing a space only logs a trace message here.
        if (logger.isTraceEnabled()) {
            logger.trace("Cache swap clear:" + spaceName);
        }
    }

    @Override
    public long count(String spaceName) throws IgniteSpiException {
        return getStore(spaceName).count();
    }

    @Override
    public long count(String spaceName, Set<Integer> parts) throws IgniteSpiException {
        // The partition set is not consulted, so the result equals count(spaceName) for the same
        // space.
        return getStore(spaceName).count();
    }

    @Override
    public <K> IgniteSpiCloseableIterator<K> keyIterator(String spaceName, SwapContext ctx) throws IgniteSpiException {
        return null;
    }

    @Override
    public Collection<Integer> partitions(String spaceName) throws IgniteSpiException {
        return null;
    }

    @Override
    public IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> rawIterator(String spaceName) throws IgniteSpiException {
        return null;
    }

    @Override
    public IgniteSpiCloseableIterator<Map.Entry<byte[], byte[]>> rawIterator(String spaceName, int part) throws IgniteSpiException {
        return null;
    }

    @Override
    public byte[] read(String spaceName, SwapKey swapKey, SwapContext ctx) throws IgniteSpiException {
        return null;
    }

    @Override
    public Map<SwapKey, byte[]> readAll(String spaceName, Iterable<SwapKey> swapKeys, SwapContext ctx) throws IgniteSpiException {
        if (logger.isTraceEnabled()) {
            logger.trace("Cache swap readAll:" + spaceName + " Key:" + swapKeys);
        }
        // Keys whose read returns null are left out, so the map can hold fewer entries than keys
        // were passed. For example, with keys k1 and k2 where only k1 reads a value, the result is
        // {k1}. Duplicate keys collapse into one entry because the map is keyed by SwapKey.
        Map<SwapKey, byte[]> vals = new HashMap<>();
        for (SwapKey swapKey : swapKeys) {
            byte[] value = this.read(spaceName, swapKey, ctx);
            if (value != null) {
                vals.put(swapKey, value);
            }
        }
        return vals;
    }

    @Override
    public void remove(String spaceName, SwapKey swapKey, IgniteInClosure<byte[]> closure, SwapContext ctx) throws IgniteSpiException {
        // Only logs; the closure is never invoked.
        if (logger.isTraceEnabled()) {
            logger.trace("Cache swap remove:" + spaceName + " Key:" + swapKey);
        }
    }

    @Override
    public void removeAll(String spaceName, Collection<SwapKey> swapKeys, IgniteBiInClosure<SwapKey, byte[]> closure, SwapContext ctx) throws IgniteSpiException {
        if (logger.isTraceEnabled()) {
            logger.trace("Cache swap removeAll:" + spaceName + " Keys:" + swapKeys);
        }
    }

    @Override
    public void setListener(SwapSpaceSpiListener listener) {
    }

    @Override
    public long size(String spaceName) throws IgniteSpiException {
        return getStore(spaceName).size();
    }

    @Override
    public void store(String spaceName, SwapKey swapKey, byte[] val, SwapContext ctx) throws IgniteSpiException {
        if(val[0]==1){
        }
    }

    @Override
    public void storeAll(String spaceName, Map<SwapKey, byte[]> entries, SwapContext ctx) throws IgniteSpiException {
        // Entries are stored one by one in the map's iteration order. If store throws, the loop
        // stops and entries already handled stay stored.
        for (Map.Entry<SwapKey, byte[]> entry : entries.entrySet()) {
            this.store(spaceName, entry.getKey(), entry.getValue(), ctx);
        }
    }

    /**
     * Lookup point that count and size use to reach the KeyValueStore for a space name.
     */
    private KeyValueStore getStore(String spaceName){
        return null;
    }
}
