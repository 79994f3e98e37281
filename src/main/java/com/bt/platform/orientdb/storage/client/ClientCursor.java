/*
 * Client-side handle to a cursor identified by cursorId, which is the only field serialized.
 * Iteration pulls results in batches. Each new IteratorImpl sends a First message, then sends a
 * Next message whenever its current batch runs out, until a response marks the last batch. Closing
 * sends a Close message once and marks the cursor closed even if that request throws.
 */
package com.bt.platform.orientdb.storage.client;

import com.bt.platform.orientdb.storage.grid.StorageNode;
import com.bt.platform.orientdb.storage.message.CursorMessage;

import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Iterator;

public class ClientCursor<T> implements Iterable<T>, Externalizable, Closeable {

    /**
     * Only cursorId is written by writeExternal. A deserialized cursor therefore starts with
     * isClosed false and with no transaction or node.
     */
    protected int cursorId;
    private boolean isClosed;

    private transient ClientTransaction tx;
    private transient StorageNode node;


    @Override
    public Iterator<T> iterator() {
        // Each call builds a fresh iterator, which starts again from a First request rather than
        // continuing an earlier one.
        if(isClosed) throw new IllegalStateException("cursor closed");
        return new IteratorImpl<>();
    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(cursorId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.cursorId =  in.readInt();
    }


    @Override
    public void close() throws IOException {
        if(isClosed) return;
        // The finally block sets isClosed even when the Close request fails, so a second close
        // returns early instead of resending.
        try{
            getResponse(new CursorMessage.Close(cursorId));
        }finally {
           isClosed =true;
        }
    }

    protected CursorMessage.CursorResponse getResponse(CursorMessage message) {
        return null;
    }

    public final class IteratorImpl<T> implements Iterator<T>, Externalizable{

        private boolean hasMoreEntries = true;

        private Iterator<T> batch;

        public IteratorImpl() {
            fetchNextBatch(true);
        }

        @Override
        public boolean hasNext() {
            // A fetch happens only when the current batch is used up. Once a response has marked
            // the last batch, fetchNextBatch does nothing and the exhausted batch makes this
            // return false.
            if(!batch.hasNext()) {
                fetchNextBatch(false);
            }
            return batch.hasNext();
        }

        @Override
        public T next() {
            // This does not fetch, so calling next without hasNext at a batch boundary is left to
            // the batch iterator to reject.
            return batch.next();
        }

        private void fetchNextBatch(boolean isFirst){
            if(hasMoreEntries) {
                CursorMessage message = isFirst? new CursorMessage.First<T>(cursorId) : new CursorMessage.Next<>(cursorId);
                CursorMessage.NextResponse<T> response = (CursorMessage.NextResponse<T>)getResponse(message);
                // A null batch in a response is treated as an empty one.
                batch = response.getBatch()!=null? response.getBatch().iterator() : Collections.emptyIterator();
                hasMoreEntries = !response.isLast();
            }
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {

        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        }
    }


}
