/*
 * A document database that adds nested client transactions on DataGridStorageClient storage and
 * batched record reads on Storage. bulkLoad wraps an id iterator in BulkLoadIterator. That
 * iterator takes up to 500 ids at a time, reads them with a single readBulk call and builds each
 * record from its raw buffer through populate. On any other storage, bulkLoad returns the given
 * iterator unchanged.
 */
package com.bt.platform.orientdb.storage;

import com.bt.platform.orientdb.storage.client.ClientTransaction;
import com.bt.platform.orientdb.storage.client.DataGridStorageClient;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.tx.OTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
public class DatabaseDocumentTx extends ODatabaseDocumentTx implements DatabaseDocument {

    public DatabaseDocumentTx(String iURL) {
        super(iURL);
    }

    public DatabaseDocumentTx(String iURL, boolean keepStorageOpen) {
        super(iURL, keepStorageOpen);
    }

    /**
     * On a DataGrid client storage a transaction is a {@link ClientTransaction}; one begun in an active one suspends it.
     */
    @Override
    public ODatabaseDocumentTx begin(OTransaction.TXTYPE iType) {
        // A non-transactional begin, or any storage other than the client storage, uses the
        // default OrientDB behaviour.
        if (iType == OTransaction.TXTYPE.NOTX || !(getStorage() instanceof DataGridStorageClient)) {
            return super.begin(iType);
        }
        OTransaction tx = getTransaction();
        // The current transaction becomes the new one's parent only if it is an active
        // ClientTransaction; otherwise the new transaction has no parent.
        begin(new ClientTransaction(this, tx instanceof ClientTransaction && tx.isActive() ? (ClientTransaction) tx : null));
        return this;
    }


    @Override
    public Iterator<OIdentifiable> bulkLoad(Iterator<OIdentifiable> ridIterator) {
        if (getStorage() instanceof Storage) {
            return new BulkLoadIterator(ridIterator);
        }
        return ridIterator;
    }

    /**
     * The buffer's record type picks the record class, and fill sets the id, version and content.
     * A null buffer, meaning nothing was read for that id, gives null.
     */
    private <RET extends ORecord> RET populate(ORID rid, ORawBuffer buf) {
        if(buf==null){
            return null;
        }
        final ORecord iRecord = Orient.instance().getRecordFactoryManager().newInstance(buf.recordType);
        ORecordInternal.fill(iRecord, rid, buf.version, buf.buffer, false);
        iRecord.fromStream(buf.buffer);
        return (RET)iRecord;
    }

    final class BulkLoadIterator implements Iterator<OIdentifiable> {
        private static final int DEFAULT_BATCH_SIZE = 500;
        private Iterator<OIdentifiable> ridIter;
        /**
         * batch holds the ids of the current fetch, and results is aligned with it by index.
         * currIndex is the next position to build, and currDoc is a record staged by hasNext but
         * not yet returned.
         */
        private List<ORID> batch = new ArrayList<ORID>();
        private ORawBuffer[] results;
        private int currIndex = 0;
        private ODocument currDoc;

        public BulkLoadIterator(Iterator<OIdentifiable> iterator) {
            ridIter = iterator;
        }

        @Override
        public boolean hasNext() {
            // Loops because populate returns null for ids with no buffer, and those are skipped.
            // For example, in a batch of three where results[1] is null, a call that starts at
            // index 1 stages index 2.
            while (currDoc == null) {
                if (currIndex == batch.size()) {
                    fetchBatch();
                    if (batch.size() == 0) {
                        return false;
                    }
                }
                currDoc = DatabaseDocumentTx.this.populate(batch.get(currIndex), results[currIndex]);
                currIndex++;
            }
            return true;
        }

        @Override public OIdentifiable next() {
            // Returns the record staged by hasNext and clears it, so next depends on hasNext being
            // called first.
            ODocument temp = currDoc;
            currDoc = null;
            return temp;
        }

        private void fetchBatch() {
            batch.clear();
            currIndex = 0;
            int i = 0;
            // Takes at most 500 ids per batch. With 1200 ids the batches are 500, 500 and 200, and
            // then an empty one ends the iteration.
            while (i++ < DEFAULT_BATCH_SIZE && ridIter.hasNext()) {
                batch.add(ridIter.next().getIdentity());
            }
            // An empty batch skips the storage call, and hasNext then reports the end.
            if (batch.size() > 0) {
                OStorageOperationResult<ORawBuffer[]> res = ((Storage)getStorage()).readBulk(batch);
                results = res.getResult();
            }
        }
    }

}
