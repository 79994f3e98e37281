/*
 * Applies a nested path source to each record of a cursor in turn and yields all records that
 * source produces. The constructor primes the nested source with the cursor's first record.
 * hasNextRecord drains it, then retargets it to the following records until one yields something.
 */
package com.bt.platform.orientdb.query;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Collections;
import java.util.Iterator;

public class WrappedCursorDataSource
                            extends CursorDataSource {

    private Iterator<OIdentifiable> iter;
    
    private PathFragmentExpressionDataSource nestedSource ;
            
    public WrappedCursorDataSource(Cursor c, PathFragmentExpressionDataSource nestedSource) {
        iter = (c != null) ? c.iterator() : Collections.<OIdentifiable>emptyList().iterator();
        // An empty or null cursor gives the nested source a null target. nestedSource must not be
        // null, since it is used right away.
        OIdentifiable target = (iter.hasNext()) ?  iter.next()
                                                : null; 
        this.nestedSource = nestedSource;
        this.nestedSource.setTarget(target);
    }
    
    @Override
    protected boolean hasNextRecord() {
        if (nestedSource.hasNext()) {
            return true;
        } else {
            for (; iter.hasNext(); ) {
                OIdentifiable id = iter.next();
                nestedSource.setTarget(id);
                if (nestedSource.hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected OIdentifiable nextRecord() {
        return nestedSource.next();
    }
    
    @Override
    public String toString() {
          StringBuilder sb = new StringBuilder();
          sb.append("Wrapped[").append(nestedSource).append("]");
          return sb.toString();
    }
    
}
