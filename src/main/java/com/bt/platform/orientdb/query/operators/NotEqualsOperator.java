/*
 * Relational not-equals that looks at the records reached through a property reference. It reports
 * no index support and returns no index cursor.
 */
package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Collections;
import java.util.List;

public class NotEqualsOperator extends RelationalOperator
{
    @Override
    protected boolean evaluate(Object lhsValue, Object rhsValue)
    {
        if(lhsValue==null || rhsValue==null)
        {
            return false;
        }
        // Only a property reference on the left can match; any other left-hand value falls through
        // to false.
        if(lhsValue instanceof PropertyValue)
        {
            Object target = ((PropertyValue) lhsValue).getTarget();
            String propertyName = ((PropertyValue) lhsValue).getPropertyName();

            Iterable<OIdentifiable> c;
            // A cursor target is scanned record by record, and a single target is wrapped in a
            // one-element list so the same loop handles both.
            if(target instanceof Cursor)
            {
                c=(Iterable<OIdentifiable>)target;
            }
            else
            {
                c=Collections.singletonList((OIdentifiable)target);
            }
            for(OIdentifiable id:c)
            {
                ODocument doc = id.getRecord();
                Object val = doc.field(propertyName);
                // Null field values are skipped, so a record lacking the property never counts as
                // unequal; e.g. fields null, 5, 7 compared with 5 return true at the third record.
                if(val!=null)
                {
                    if(!val.equals(rhsValue))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean isIndexSupported()
    {
        return false;
    }

    @Override
    public OIndexCursor evaluateIndex(OIndex index, List<Object> keys) {
        return null;
    }

    @Override
    public String toString() {
        return "!=";
    }
}
