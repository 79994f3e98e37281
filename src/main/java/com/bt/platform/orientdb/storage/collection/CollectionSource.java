package com.bt.platform.orientdb.storage.collection;

import java.io.Externalizable;
import java.util.Collection;

/**
 * Externalizable source of a collection.
 * @param <T> the generic type
 * @see Externalizable
 */
public interface CollectionSource<T> extends Externalizable {

	/**
	 * Gets the collection.
	 * @return the collection
	 */
	public Collection<T> getCollection();
}
