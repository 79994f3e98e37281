/*
 * Replaces the factory for the document record type, so that document records created through this
 * manager are instances of this package's Document.
 */
package com.bt.platform.orientdb.storage;

import com.bt.platform.orientdb.storage.record.Document;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordFactoryManager;
import com.orientechnologies.orient.core.record.impl.ODocument;

public final class RecordFactoryManager extends ORecordFactoryManager {

    public RecordFactoryManager() {
        recordFactories[ODocument.RECORD_TYPE] = new ORecordFactoryManager.ORecordFactory() {

            @Override
            public ORecord newRecord() {
                return new Document();
            }
        };
    }
}
