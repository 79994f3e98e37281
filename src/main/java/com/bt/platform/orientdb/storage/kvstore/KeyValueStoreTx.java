package com.bt.platform.orientdb.storage.kvstore;

public interface KeyValueStoreTx
{
	public boolean isAutoCommit();
	public void setAutoCommit(boolean autoCommit);
	public boolean isReadOnly();
	/**
	 * Scopes keep handing out the same transaction until this returns false, then create a new
	 * one.
	 */
	public boolean isActive();

	/**
	 * commit with releasePrevVersion == true
	 */
	public void commit();

	/**
	 * Commit and release the review version of the store.
	 * true - indicates to release the current storeReadVersion
	 * false - does not release the current storeReadVersion
	 */
	public void commit(boolean releasePrevVersion);

	public void abort();
}
