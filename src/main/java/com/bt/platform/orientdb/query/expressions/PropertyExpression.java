/*
 * Reads one named field from the document record behind an identifiable target, so that a query
 * expression can yield a stored property value.
 */
package com.bt.platform.orientdb.query.expressions;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;

public final class PropertyExpression extends Expression {
    private String property;
    
    public PropertyExpression(String property) {
        this.property = property;
    }

    public Object evaluate(Object target) {
        // The target must be an OIdentifiable whose record is an ODocument; any other type fails
        // the cast.
        ODocument doc = (ODocument)((OIdentifiable)target).getRecord();
        return doc.field(property);
    }

}
