/*
 * Holds the current target record and caches, under each key, the single value its path expression
 * yields on that target, so later lookups need no re-evaluation. setTarget must run before
 * getExpressionValue gives values for the current target.
 */
package com.bt.platform.orientdb.query.expressions;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.HashMap;
import java.util.Map;

public final class TargetContext {
    private Map<String, PathExpression> targetPathExprs;
    private Map<String, Object> targetParameterValues;
    private OIdentifiable id;
    
    public TargetContext(Map<String, PathExpression> targetPathExprs) {
        this.targetPathExprs = targetPathExprs;
        if (targetPathExprs != null) {
            // The value map exists only when path expressions were given; getExpressionValue
            // relies on it.
            this.targetParameterValues = new HashMap<String, Object>();
        }
    }
    
    /**
     * Evaluates target 
     * @param id
     */
    public void setTarget(OIdentifiable id) {
    	this.id = id;
        if (targetPathExprs != null) {
            for (Map.Entry<String, PathExpression> entry : targetPathExprs.entrySet() ) {
               // Each result is cast to PropertyValue, so another result type throws
               // ClassCastException. Keys from an earlier target are overwritten, and clear()
               // empties the map.
               PropertyValue propValue = (PropertyValue)entry.getValue().evaluate(id);
               targetParameterValues.put(entry.getKey(), propValue.evaluateSingleValue());
            }
        }
    }

    public OIdentifiable getTarget() {
    	return id;
    }
    
    public Object getExpressionValue(String expr) {
        return targetParameterValues.get(expr);
    }
    
    public void clear() {
        if (this.targetParameterValues != null) {
            this.targetParameterValues.clear();
        }
    }
}
