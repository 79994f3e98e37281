/*
 * Yields the records reached by evaluating a path fragment expression on a target record. It can
 * instead feed each of those records into a nested source and yield that source's records.
 * setTarget must be called before iteration; it pushes the target on the current
 * ExpressionContext, and hasNextRecord pops it once the expression's iterator runs out. Chained
 * sources thus walk a multi-step path depth first.
 */
package com.bt.platform.orientdb.query;

import com.bt.platform.orientdb.query.expressions.ExpressionContext;
import com.bt.platform.orientdb.query.expressions.PathFragmentExpression;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;

public class PathFragmentExpressionDataSource
                            extends CursorDataSource {

    private Iterator<OIdentifiable> iter;
    /**
     * Stores the current id being processed(either in this set or nested).
     */
    protected OIdentifiable currId;

    protected PathFragmentExpression expression;

    protected PathFragmentExpressionDataSource nestedSource;

    public PathFragmentExpressionDataSource() {

    }
    
    public PathFragmentExpressionDataSource(PathFragmentExpression expr) {
        this.expression = expr;
    }
      
    public void setTarget(OIdentifiable target) {
        ExpressionContext.current().pushTarget(target);
        // The expression result is cast to an iterator. Without this call iter stays null and the
        // source reports no records.
        iter = (Iterator<OIdentifiable>)expression.evaluate(target);
    }
    
    public OIdentifiable getCurrentTarget() {
        return currId;
    }
    
    public void setNestedDataSource(PathFragmentExpressionDataSource nestedSource) {
        this.nestedSource = nestedSource;
    }
    
    @Override
    protected boolean hasNextRecord() {
        if (iter != null) {
            // Records still left in the nested source for the current id are returned before the
            // next id is taken.
            if (nestedSource != null && nestedSource.hasNext()) {
                return true;
            } else {
                for (; iter.hasNext(); ) {
                    currId = iter.next();
                    if (nestedSource == null) {
                        return true;
                    } else {
                        nestedSource.setTarget(currId);
                        if (nestedSource.hasNext()) {
                            return true;
                        }
                    }
                }
                ExpressionContext.current().popTarget(); // pop current target.
                iter = null; // once: hasNext is asked again after the end
            }
        }
        return false;
    }
    
    @Override
    protected OIdentifiable nextRecord() {
        if (nestedSource != null) {
            return nestedSource.next();
        } else {
            // Without a nested source the id is handed out and cleared, so getCurrentTarget then
            // returns null. With a nested source, currId stays the outer id whose nested records
            // are being returned.
            OIdentifiable id = currId;
            currId = null;
            return id;
        }
    }
    
    @Override
    public String toString() {
          StringBuilder sb = new StringBuilder();
          sb.append("FragmentDataSouce[").append(expression);
          if (nestedSource != null) {
              sb.append(nestedSource);
          }
          sb.append("]");
          return sb.toString();
    }
}
