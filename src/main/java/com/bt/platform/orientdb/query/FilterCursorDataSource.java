/*
 * Adapts a plain record iterator to CursorDataSource and registers the given boolean expression
 * through setFilterExpression.
 */
package com.bt.platform.orientdb.query;

import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;

public final class FilterCursorDataSource extends CursorDataSource {
    
   private Iterator<OIdentifiable> iter;

    public FilterCursorDataSource(Iterator<OIdentifiable> iter, BooleanExpression booleanExpression) {
        this.iter = iter;
        setFilterExpression(booleanExpression);
    }

    @Override
    protected boolean hasNextRecord() {
        // Both methods delegate straight to the wrapped iterator.
        return iter.hasNext();
    }

    @Override
    protected OIdentifiable nextRecord() {
        return iter.next();
    }
}
