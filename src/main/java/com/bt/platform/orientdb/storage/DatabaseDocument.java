/*
 * A document database contract with one addition, bulkLoad, which turns record ids into loaded
 * records.
 */
package com.bt.platform.orientdb.storage;

import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;

public interface DatabaseDocument extends ODatabaseDocumentInternal {

    Iterator<OIdentifiable> bulkLoad(Iterator<OIdentifiable> ridIterator) ;
}
