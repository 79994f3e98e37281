package com.bt.platform.orientdb.storage.collection;

import java.io.Closeable;

/**
 * Interface for collection like data that may hold external resources.
 * Closing should allow for stopping and cleaning up those resources.
 */
public interface BigCollection extends Closeable {
	
	/**
	 * Gets the number of entries in the collection.
	 * @return the long
	 */
	public long count();

}
