/*
 * Holds a target and a property name so that the value can be read later instead of when the path
 * is evaluated. RelationFragmentExpression creates it for fragments that name a plain property
 * rather than a relation. evaluateSingleValue turns the target into a cursor and reads the
 * property from its first record.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.orientdb.query.Cursor;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Iterator;

public class PropertyValue {
    private Object target;
    private String propertyName;
    
    /**
     * Package-private, so instances come only from expressions in this package.
     */
    PropertyValue(Object target, String propertyName) {
        this.target = target;
        this.propertyName = propertyName;
    }
    
    public String getPropertyName() {
        return propertyName;
    }
    public Object getTarget() {
        return target;
    }
    
    /**
     * Only the first record the cursor yields is read; any later records are ignored, and an empty
     * cursor gives null.
     */
    public Object evaluateSingleValue() {
        
        Iterator<OIdentifiable> iter = Cursor.toCursor(target).iterator();
        if (iter.hasNext()) {
           ODocument doc = (ODocument)iter.next().getRecord();
           return doc.field(propertyName);
        }
        
        return null;
    }
}
