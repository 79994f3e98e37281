/*
 * Hands out KeyValueStoreTx objects for one KeyValueStoreEnv, reusing a cached transaction until
 * it is no longer active and then asking the env for a new one. LocalScope keeps a single
 * transaction for the whole scope, while ThreadLocalScope keeps one per thread. setEnv has to run
 * before getTransaction, because every creation call goes through env.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.bt.platform.utils.logger.Logger;

public abstract class KeyValueStoreTxScope
{
	protected static Logger logger = Logger.getLogger(KeyValueStoreTxScope.class);

	protected KeyValueStoreEnv env;

	/**
	 * Package-private and called from the env's init; a scope binds to one env, and a second call
	 * throws.
	 */
	void setEnv(KeyValueStoreEnv env)
	{
		if (this.env != null) {
			throw new IllegalArgumentException("KeyValueTxScope can not be shared across store env");
		}
		this.env = env;
	}

	public KeyValueStoreEnv getEnv() {
		return(env);
	}

	/**
	 * In both subclasses readOnly only chooses what kind of transaction to create; an active
	 * cached transaction is returned whatever the flag says.
	 */
	public abstract KeyValueStoreTx getTransaction(boolean readOnly);

	protected KeyValueStoreTx createTransaction(long storeReadVersion)
	{
		return env.createTx(storeReadVersion);
	}

	protected KeyValueStoreTx createTransaction()
	{
		return env.createTx();
	}

	protected KeyValueStoreTx createWriteTransaction() {
		return env.createTx();
	}

	public void close()
	{
	}

	public static final class LocalScope extends KeyValueStoreTxScope
	{
		/**
		 * Read version handed to new read-only transactions; changing it affects only transactions
		 * created afterwards.
		 */
		private long readVersion;
		private KeyValueStoreTx tx;

		public LocalScope()
		{

		}

		public LocalScope(long readVersion)
		{
			this.readVersion = readVersion;
		}

		public void setReadVersion(long readVersion)
		{
			this.readVersion = readVersion;
		}

		@Override
		public KeyValueStoreTx getTransaction(boolean readOnly)
		{
			// Not per thread: every caller of this scope shares the one cached transaction.
			if (tx == null || !tx.isActive()) {
				if (readOnly) {
					tx = createTransaction(readVersion);
				} else {
					tx = createTransaction();
				}
			}
			return tx;
		}
	}

	public static final class ThreadLocalScope extends KeyValueStoreTxScope
	{
		private long readVersion;

		private ThreadLocal<KeyValueStoreTx> txCtx = new ThreadLocal<>();

		public ThreadLocalScope(long readVersion)
		{
			this.readVersion = readVersion;
		}

		public ThreadLocalScope()
		{

		}

		public void setReadVersion(long readVersion)
		{
			this.readVersion = readVersion;
		}

		@Override
		public KeyValueStoreTx getTransaction(boolean readOnly)
		{
			// Each thread sees only its own slot, so this scope never passes a transaction between
			// threads.
			KeyValueStoreTx storeTx = txCtx.get();
			if (storeTx == null || !storeTx.isActive()) {
				if (!readOnly) {
					storeTx = createWriteTransaction();
				} else {
					storeTx = createTransaction(readVersion);
				}
				txCtx.set(storeTx);
			}
			return storeTx;
		}

		@Override
		protected KeyValueStoreTx createTransaction(long storeReadVersion)
		{
			return super.createTransaction(storeReadVersion);
		}

		final class WrappedTx implements KeyValueStoreTx
		{
			private KeyValueStoreTx tx;

			WrappedTx(KeyValueStoreTx tx)
			{
				this.tx = tx;
			}

			@Override
			public boolean isActive()
			{
				return tx.isActive();
			}

			@Override
			public void commit()
			{
				// The finally clears this thread's slot even when commit throws, so the next
				// getTransaction builds a fresh transaction.
				try {
					tx.commit();
				} finally {
					txCtx.remove();
				}
			}

			@Override
			public void abort()
			{
				try {
					tx.abort();
				} finally {
					txCtx.remove();
				}
			}

			@Override
			public boolean isAutoCommit()
			{
				return tx.isAutoCommit();
			}

			@Override
			public void setAutoCommit(boolean autoCommit)
			{
				tx.setAutoCommit(autoCommit);
			}

			@Override
			public boolean isReadOnly()
			{
				return false;
			}

			@Override
			public void commit(boolean releasePrevVersion) {
				try {
					tx.commit(releasePrevVersion);
				} finally {
					txCtx.remove();
				}
			}
		}
	}
}
