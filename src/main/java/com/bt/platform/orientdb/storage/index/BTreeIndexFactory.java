/*
 * Builds OrientDB indexes backed by B-trees stored in the platform's DataGridStorage. getTypes and
 * getAlgorithms advertise four index types and the single BTREE algorithm. createIndex fills in
 * defaults for the value container and version, rejects any other algorithm, and unwraps the
 * database storage. It then hands off to createBTreeIndex, which picks the index class by type
 * name and gives each one a new BTreeIndexEngine.
 */
package com.bt.platform.orientdb.storage.index;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.exception.OConfigurationException;
import com.orientechnologies.orient.core.index.OIndexDictionary;
import com.orientechnologies.orient.core.index.OIndexFactory;
import com.orientechnologies.orient.core.index.OIndexFullText;
import com.orientechnologies.orient.core.index.OIndexInternal;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BTreeIndexFactory implements OIndexFactory{
	
	private static Logger logger = Logger.getLogger(BTreeIndexFactory.class);
	
	public static final String BTREE_ALGORITHM             = "BTREE";
	
	public static final String NONE_VALUE_CONTAINER     = "NONE";
	/**
	 * Index type names this factory accepts; wrapped unmodifiable so callers of getTypes cannot
	 * change what the factory reports it supports.
	 */
	private static final Set<String> TYPES;
	private static final Set<String> ALGORITHMS;
	
	static {
        final Set<String> types = new HashSet<String>();
        types.add(OClass.INDEX_TYPE.UNIQUE.toString());
        types.add(OClass.INDEX_TYPE.NOTUNIQUE.toString());
        types.add(OClass.INDEX_TYPE.FULLTEXT.toString());
        types.add(OClass.INDEX_TYPE.DICTIONARY.toString());

        TYPES = Collections.unmodifiableSet(types);
    }

    static {
        final Set<String> algorithms = new HashSet<String>();
        algorithms.add(BTREE_ALGORITHM);
        ALGORITHMS = Collections.unmodifiableSet(algorithms);
    }
    
	@Override
	public Set<String> getTypes() {
		return TYPES;
	}

	@Override
	public Set<String> getAlgorithms() {
		return ALGORITHMS;
	}

	@Override
	public OIndexInternal<?> createIndex(ODatabaseDocumentInternal database, String indexType, String algorithm,
			String valueContainerAlgorithm, ODocument metadata, int version) throws OConfigurationException {
		// A null container name is replaced with NONE before it reaches the index constructor.
		if (valueContainerAlgorithm == null) {
          valueContainerAlgorithm = NONE_VALUE_CONTAINER;
        }
    	// A negative version asks for the newest one, so a caller passing -1 gets version 1 from
    	// getLastVersion.
    	if(version < 0) {
    		version = getLastVersion();
    	}
    	// Comparing from the constant side means a null algorithm fails the check and reaches the
    	// throw instead of raising a NullPointerException.
    	if(BTREE_ALGORITHM.equals(algorithm)) {
    		// The cast requires the database's underlying storage to be a DataGridStorage; any
    		// other storage fails here with a ClassCastException.
    		return createBTreeIndex(indexType, valueContainerAlgorithm, metadata, (DataGridStorage)database.getStorage().getUnderlying(), version);
    	}else {
    		throw new OConfigurationException("Unsupported type : " + indexType);
    	}
	}
	
	/**
	 * Matches indexType against the four type names in turn. The engine's boolean is true only for
	 * UNIQUE, so NOTUNIQUE, FULLTEXT and DICTIONARY all get non-unique engines. A name matching
	 * none of them reaches the final throw.
	 */
	private OIndexInternal<?> createBTreeIndex(String indexType, String valueContainerAlgorithm, ODocument metadata, DataGridStorage storage, int version) {
		if (OClass.INDEX_TYPE.UNIQUE.toString().equals(indexType)) {
			return new UniqueIndex(indexType, BTREE_ALGORITHM, new BTreeIndexEngine<>(storage, true, version), valueContainerAlgorithm, metadata);
	    } else if (OClass.INDEX_TYPE.NOTUNIQUE.toString().equals(indexType)) {
	    	return new NonUniqueIndex(indexType, BTREE_ALGORITHM, new BTreeIndexEngine<>(storage, false, version), valueContainerAlgorithm, metadata);
	    } else if (OClass.INDEX_TYPE.FULLTEXT.toString().equals(indexType)) {
	    	return new OIndexFullText(indexType, BTREE_ALGORITHM, new BTreeIndexEngine<>(storage, false, version), valueContainerAlgorithm, metadata);
	    } else if (OClass.INDEX_TYPE.DICTIONARY.toString().equals(indexType)) {
	    	return new OIndexDictionary(indexType, BTREE_ALGORITHM, new BTreeIndexEngine<>(storage, false, version), valueContainerAlgorithm, metadata);
	    } 
		throw new OConfigurationException("Unsupported type : " + indexType);
	}

	/**
	 * Used by createIndex as the default when the requested version is negative.
	 */
	public int getLastVersion() {
		return 1;
	}

}
