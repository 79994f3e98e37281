package com.bt.platform.orientdb.query;

import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;

/**
 * Abstract class representing source of OrientDB identities.
 */
public abstract class CursorDataSource
                                implements Iterator<OIdentifiable> {

    /**
     * Filter to be applied on records to check if they need to be included in this cursor.
     */
    private BooleanExpression filterExpression;
    
    /**
     * Current record holder.
     */
    private OIdentifiable currRec;
    
    /** Applies a filter to this CursorDataSource.
     * @param filterExpression the expression to be applied.
     */
    protected void setFilterExpression(final BooleanExpression filterExpression) {
        this.filterExpression = filterExpression;
    }
   
    /**
     * Checks if there are any more elements in this source.
     * @return boolean, true if any more records exist else false.
     */
    public final boolean hasNext() {
        // A record that has already passed the filter is held until next(), so repeated hasNext()
        // calls do not advance the source.
        if (currRec != null) {
            return true;
        }

        while (hasNextRecord()) {
            currRec = nextRecord();
            // The filter result is unboxed as a Boolean. A null result throws
            // NullPointerException.
            if (filterExpression == null 
                                   || (Boolean)filterExpression.evaluate(currRec)) {
                return true;
            }
        }
        
        currRec = null; // the last record was filtered out
        return false;
    }

    /* 
     * @return the current record of this source.
     */
    public final OIdentifiable next() {
        // If hasNext() did not return true first, this returns null when assertions are disabled.
        assert currRec != null: "CurrId can not be null";
        OIdentifiable id = currRec;
        // Clearing the held record makes the next hasNext() fetch a fresh one.
        currRec = null;
        return id;
    }
    
    /**
     * Un-supported operation.
     */
    public void remove() {
        throw new UnsupportedOperationException("Not supported");
    }
    
    /**
     * Implementing class will place the logic here to check
     * if there is any record available in this source.
     * @return true if record available. 
     */
    protected abstract boolean hasNextRecord();
    
    /**
     * Implementing class will place the logic here to return the next
     * record from its source.
     * @return the ID of the record.
     */
    protected abstract OIdentifiable nextRecord();
}
