/*
 * Adapts an OrientDB index cursor to CursorDataSource by forwarding hasNextRecord and nextRecord
 * to it, so the base class applies any filter to each index entry.
 */
package com.bt.platform.orientdb.query;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndexCursor;

public final class IndexCursorDataSource extends CursorDataSource {

    private OIndexCursor cursor;
    /**
     * @param cursor
     */
    public IndexCursorDataSource(final OIndexCursor cursor) {
        this.cursor = cursor;
    }

    @Override
    protected boolean hasNextRecord() {
        return cursor.hasNext();
    }

    @Override
    protected OIdentifiable nextRecord() {
        return cursor.next();
    }
}
