/*
 * Filters a target's related documents by list position, given either as a start-end range or as a
 * set of indexes. It builds a matching DocumentListFilter and wraps it, with the fragment's
 * relation, in a Cursor. The fragment must be set through setPathFragment before filter runs.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.DocumentCursorDataSource;
import com.bt.platform.orientdb.query.DocumentListFilter;

import java.util.List;

public final class ArrayIndexFilterCondition extends FilterCondition {
    private boolean isRange;
    private int[] indexes;

    public ArrayIndexFilterCondition(int start, int end) {
        // Rejects empty or reversed ranges such as 3-3 or 5-2, while 2-5 passes.
        if (end <= start) {
            throw new RuntimeException("Invalid array range:"+start+"-"+end);
        }
        this.indexes = new int[2];
        indexes[0] = start;
        indexes[1] = end;
        // Only this constructor sets isRange; the other two leave it false, so indexes is read as
        // a plain list.
        this.isRange = true;
    }

    public ArrayIndexFilterCondition(List<Integer> indexes) {
        // Each Integer is unboxed, so a null element throws NullPointerException.
        this.indexes = new int[indexes.size()];
        for (int i=0; i < indexes.size(); i++) {
            this.indexes[i] = indexes.get(i);
        }
    }
    
    public ArrayIndexFilterCondition(int[] indexes) {
        // The array is kept by reference, so later changes by the caller show through.
        this.indexes = indexes;
    }
    
    /**
     * The cursor is returned directly rather than through FilterCondition.filter, so fragments
     * added with addPathFragment are not applied here.
     */
    public Cursor filter(Object target) { 
        DocumentListFilter listFilter = this.isRange ? new DocumentListFilter.IndexRangeListIterable(indexes[0], indexes[1]) :
            new DocumentListFilter.IndexListListIterable(indexes);
        return new Cursor(new DocumentCursorDataSource(target, this.pathFragmentExpr.getRelationDefinition(), this.pathFragmentExpr.getRelationSchemaName(), listFilter));
    }
    

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.isRange) {
            // A range prints as 2-5, a list as 1,4,7.
            sb.append(indexes[0]).append("-").append(indexes[1]);
        } else {
            for (int i=0; i < indexes.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(indexes[i]);
            }
        }
        
        return sb.toString();
    }
}
