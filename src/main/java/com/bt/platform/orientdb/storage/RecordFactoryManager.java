package com.bt.platform.orientdb.storage;

import com.bt.platform.orientdb.storage.record.Document;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordFactoryManager;

public final class RecordFactoryManager extends ORecordFactoryManager {

    public RecordFactoryManager() {
        recordFactories[100] = new ORecordFactoryManager.ORecordFactory() {

            @Override
            public ORecord newRecord() {
                return new Document();
            }
        };
    }
}
