/*
 * Streams the records of several cursors one after another, in list order, so the base class can
 * filter them as a single source. hasNextRecord moves along the list lazily, and nextRecord reads
 * from the iterator it leaves in place.
 */
package com.bt.platform.orientdb.query;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CursorListDataSource extends CursorDataSource {

    private List<Cursor> cursors;
    private int currIndex;
    private Iterator<OIdentifiable> iter;
    
    public CursorListDataSource(List<Cursor> cursors) {
        this.cursors = cursors;
    }
    
    public CursorListDataSource() {
    }
    
    public void addCursor(Cursor c) {
        if (cursors == null) {
            cursors = new ArrayList<Cursor>();
        }
        cursors.add(c);
    }
    
    
    @Override
    protected boolean hasNextRecord() {
        // This branch runs only on the first call. With no cursors yet, iter stays null, so
        // cursors added later are still read from index zero.
        if (iter == null) {
            if (cursors == null || cursors.isEmpty()) {
                return false;
            }
            iter = cursors.get(currIndex).iterator();
        }
        // skip exhausted and empty cursors
        while (!iter.hasNext()) {
            currIndex++;
            if (currIndex >= cursors.size()) {
                return false;
            }
            iter = cursors.get(currIndex).iterator();
        }
        return true;
    }

    @Override
    protected OIdentifiable nextRecord() {
        return iter.next();
    }
    
}
