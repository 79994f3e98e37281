/*
 * Opens and manages an LMDB environment held in a single file, and hands out named key-value
 * stores and transactions bound to it. open creates the Env, sets flags and map size, and either
 * compacts or records the current transaction version in storeVersion. openKeyValueStore opens or
 * creates databases inside a transaction, widening the database limit as stores grow. Opening a
 * database in write mode moves storeVersion forward and releases the old one. Compaction copies
 * the environment to a temp file, swaps it in and reopens. close resets maxDbs, storeVersion and
 * stores so the object can be opened again.
 */
package com.bt.platform.orientdb.storage.kvstore.lmdb;

import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTx;
import com.bt.platform.utils.logger.Logger;
import com.bt.platform.utils.utilities.SystemEnvUtils;

import java.io.File;

import org.fusesource.lmdbjni.Constants;
import org.fusesource.lmdbjni.Database;
import org.fusesource.lmdbjni.Env;
import org.fusesource.lmdbjni.JNI;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.Stat;
import org.fusesource.lmdbjni.Transaction;
import org.fusesource.lmdbjni.Util;

public final class LMDBKeyValueStoreEnv extends KeyValueStoreEnv {

    /**
     * Starting database limit; when the store count reaches it the limit grows by DB_INCR, so 10
     * open stores raise it to 15.
     */
    private static final int MIN_DB = 10;
    private static final int DB_INCR = 5;

    private static Logger logger = Logger.getLogger(LMDBKeyValueStoreEnv.class);
    private Env env;
    private long storeVersion;
    private int maxDbs = MIN_DB;

    /**
     * Map size is 100 MiB by default and 64 GiB on Linux, chosen in open.
     */
    private static final long DEFAULT_MAP_SIZE = 100 * 1024 * 1024;
    private static final long DEFAULT_LINUX_MAP_SIZE = ((long) 64 * 1024 * 1024 * 1024);

    static {
        logger.info("KeyValueStore version:" + Env.version());
    }

    @Override
    protected void open(boolean createNew, boolean compact) {
        // create new means delete current version and start over again
        String fileName = path + "/" + envName;
        // With createNew the existing file is deleted first; a failed delete is only logged and
        // opening continues on the old file.
        File f = new File(fileName);
        if (f.exists() && createNew)
            if (!f.delete())
                logger.warn("Unable to delete existing env:" + fileName);

        env = new Env();
        env.setMaxDbs(MIN_DB);
        int flags = Constants.CREATE | Constants.NOSYNC | Constants.NOSUBDIR | Constants.NORDAHEAD | Constants.NOTLS
                | Constants.NOMEMINIT;
        if (isReadOnly)
            flags |= Constants.RDONLY;
        env.open(fileName, flags);

        // set the map size depending on the platform
        env.setMapSize(SystemEnvUtils.isLinux() ? DEFAULT_LINUX_MAP_SIZE : DEFAULT_MAP_SIZE);
        if (compact)
            compactAndReopen();
        else {
            // The native call fills a one-element array with the environment's current transaction
            // version, used later as the read snapshot for opening stores.
            long[] version = new long[1];
            int rc = JNI.init_tx_version(env.pointer(), version);
            Util.checkErrorCode(rc);
            storeVersion = version[0];
            logger.info(envName + ":" + env.info());
        }
    }

    /**
     * If the database is missing and create is false, the NOTFOUND handler retries once with
     * create true; that call cannot recurse again because only the non-create path retries.
     */
    @Override
    protected KeyValueStore openKeyValueStore(KeyValueStoreConfig config, boolean create) {
        checkOpen();

        Database db = null;
        int flags = create ? Constants.CREATE : 0;

        if (config.isAllowDuplicates())
            flags |= Constants.DUPSORT;

        if (config.isIntegerKey())
            flags |= Constants.INTEGERKEY;

        Transaction tx = null;

        try {
            // stores.size() is compared before the new database is added, so the limit always
            // leaves room for the one being opened.
            if (stores.size() == maxDbs) {
                maxDbs += DB_INCR;
                env.setMaxDbs(maxDbs);

            }
            // db creation has to go through write transaction
            tx = create ? env.createWriteTransaction() : env.createReadTransaction(storeVersion);
            // Creation takes a write transaction, while a plain open reads at the snapshot in
            // storeVersion.
            db = env.openDatabase(tx, config.getName(), flags);

            // set the native comparators if specified
            if (config.getNativeKeyComparatorFuncIndex() >= 0)
                db.setKeyComparator(tx, config.getNativeKeyComparatorFuncIndex());
            
            if (config.getNativeValComparatorFuncIndex() >= 0)
                db.setValueComparator(tx, config.getNativeValComparatorFuncIndex());
                      
            // Comparators are set inside the same transaction, so they take effect together with
            // the open on commit.
            long version = tx.commit();
            // A write commit yields a newer version; the previous one is released before being
            // replaced so it is not held open.
            if (create) {
                if (storeVersion > 0)
                    releaseStoreVersion(storeVersion);
                storeVersion = version;
            }

            if (logger.isTraceEnabled())
                logger.trace("Store opened:" + (config.getName() != null ? config.getName() : "MAIN_DB") + ":"
                        + db.stat());

            return new LMDBKeyValueStore(config, this, db);
        } catch (LMDBException e) {
            if (tx != null)
                tx.abort();
            // The transaction is aborted before retrying or rethrowing so it is not left open.
            if (e.getErrorCode() == LMDBException.NOTFOUND && !create) {
                if (logger.isTraceEnabled())
                    logger.trace("Store:" + config.getName() + " not found, creating...");
                return this.openKeyValueStore(config, true);
            } else
                throw e;
        }
    }

    /**
     * Failures are logged as fatal and swallowed, so callers never see a sync exception.
     */
    @Override
    public void sync(boolean force) {
        try {
            if (env != null)
                env.sync(force);
        } catch (Exception e) {
            logger.fatal("sync failed for store:" + this.envName, e);
        }
    }

    Env getEnv() {
        return env;
    }

    @Override
    public long getStoreVersion() {
        return storeVersion;
    }

    /**
     * Non-positive versions are ignored, and a native error is logged rather than thrown.
     */
    @Override
    public void releaseStoreVersion(long version) {
        if (version > 0) {
            int rc = JNI.release_tx_version(env.pointer(), version);
            try {
                Util.checkErrorCode(rc);
            } catch (Exception e) {
                logger.fatal("Unable to release version:" + version, e);
            }
        }
    }

    /**
     * Lets a caller adopt a newer version, optionally releasing the current one first when it is
     * positive.
     */
    void setStoreVersion(long version, boolean releasePrevVersion) {
        if (releasePrevVersion && storeVersion > 0)
            releaseStoreVersion(storeVersion);
        this.storeVersion = version;
    }

    public long getLastTxId() {
        return env.info().getLastTxnId();
    }

    /**
     * Create snapshot tx
     */
    @Override
    protected KeyValueStoreTx createTx(long storeReadVersion) {
        checkOpen();

        return new LMDBKeyValueStoreTx(this, storeReadVersion);
    }

    /**
     * Create a read/write tx
     */
    @Override
    protected KeyValueStoreTx createTx() {
        checkOpen();

        // write tx
        return new LMDBKeyValueStoreTx(this);
    }

    /**
     * Restores the database limit so a later open starts again from MIN_DB.
     */
    @Override
    public void drop() {
        super.drop();
        maxDbs = MIN_DB;
    }

    @Override
    public void compact() {
        compactAndReopen();
    }

    /**
     * Only runs on an open env; after env.close, failure of the delete or rename leaves the env
     * closed and throws RuntimeException.
     */
    private void compactAndReopen() {
        String existingFileName = path + "/" + envName;
        File f = new File(existingFileName);
        checkCompactThreshold(f);
        if (logger.isInfoEnabled())
            logger.info("Compacting store:" + envName);

        // A leftover temp file from an earlier run is removed before copying.
        String newPath = path + "/" + envName + "_temp";
        File newFile = new File(newPath);
        if (newFile.exists())
            newFile.delete();
        env.copyCompact(newPath);
        env.close();

        if (logger.isInfoEnabled())
            logger.info("Compacted store:" + envName);

        // delete and rename back
        if (f.delete() && newFile.renameTo(f))
            open(false, false);
        else {
            logger.fatal("Failed to delete/rename file:" + f);
            throw new RuntimeException("Failed to delete/rename file:" + f);
        }
    }

    @Override
    public void logStats() {
        if (defaultStore != null)
            logger.warn(this + ":" + env.stat());
    }

    /**
     * Only traces the estimate and enforces no threshold; for example 100 used pages of 4096 bytes
     * in a 1,000,000-byte file gives 590,400 free bytes.
     */
    private void checkCompactThreshold(java.io.File storeFile) {
        long fileSize = storeFile.length();
        Stat s = env.stat();
        long occupiedPageSize = (s.ms_branch_pages + s.ms_leaf_pages + s.ms_overflow_pages) * s.ms_psize;
        long freePageSize = fileSize - occupiedPageSize;

        if (logger.isTraceEnabled())
            logger.trace(envName + " FileSize:" + fileSize + " FreePageSize:" + freePageSize + " Entries:"
                    + s.ms_entries);
    }

    @Override
    public boolean isOpen() {
        return env != null && env.isAllocated();
    }

    /**
     * With sync false the environment is closed without flushing, which matters because it is
     * opened with NOSYNC.
     */
    @Override
    public void close(boolean sync) {
        if (env != null) {
            if (sync)
                env.sync(sync);

            // Transactions are closed before the env that owns them.
            txScope.close();
            env.close();

            // Clearing env makes isOpen false and lets open be called again from a clean state.
            env = null;
            maxDbs = MIN_DB;
            this.storeVersion = 0;
            this.stores.clear();
        }
    }
}
