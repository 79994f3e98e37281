/*
 * Tests whether a property value is one of a list of values, by scanning records or by a multi-key
 * index lookup. evaluate compares the property of each record of a PropertyValue target with every
 * listed value, using equals. evaluateIndex converts every listed value into an index key and
 * fetches all of them in one call.
 */
package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.index.OIndexDefinition;
import com.orientechnologies.orient.core.index.OIndexDefinitionMultiValue;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supports in; the right hand side is an Object[] of the values.
 */
public class InOperator extends RelationalOperator
{
    /**
     * Sort direction for the index lookup; nothing here changes it, so results come ascending.
     */
    private boolean ascSortOrder = true;

    @Override
    public boolean isIndexSupported()
    {
        return true;
    }

    @Override
    protected boolean evaluate(Object lhsValue, Object rhsValue)
    {
        if(lhsValue==null || rhsValue==null)
        {
            return false;
        }
        // rhsValue must be an Object[]; an empty array matches nothing.
        Object[] values = (Object[]) rhsValue;
        if(lhsValue instanceof PropertyValue)
        {
            Object target = ((PropertyValue) lhsValue).getTarget();

            Iterable<OIdentifiable> c = Cursor.toCursor(target);
            for(OIdentifiable id:c)
            {
                ODocument doc = id.getRecord();
                Object val = doc.field(((PropertyValue)lhsValue).getPropertyName());
                // A null property skips the inner loop, so null never matches even when the list
                // holds null. Matching uses equals, so an Integer 1 does not match a Long 1.
                for(int i=0;val!=null && i<values.length;i++)
                {
                    if(val.equals(values[i]))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only an index on the property alone is used.
     */
    @Override
    public OIndexCursor evaluateIndex(OIndex index, List<Object> keys) {
        OIndexDefinition indexDefinition = index.getDefinition();

        // Range support is not needed here, only exact-key lookups. An index over more than one
        // field returns null, because the keys carry no prefix for the other fields.
        if (!index.getInternal().canBeUsedInEqualityOperators() || indexDefinition.getParamCount() != 1) {
            return null;
        }

        // The whole value list arrives as the single key. For example, {"a", "b"} becomes two
        // index keys that are fetched together.
        Object[] values = (Object[]) keys.get(0);
        List<Object> indexKeys = new ArrayList<Object>(values.length);
        for (int i = 0; i < values.length; i++) {
            final Object key;
            if (indexDefinition instanceof OIndexDefinitionMultiValue)
                key = ((OIndexDefinitionMultiValue) indexDefinition).createSingleValue(values[i]);
            else
                key = indexDefinition.createValue(Collections.singletonList(values[i]));

            // If any one value cannot become a key, the index route is dropped for the whole list,
            // not just for that value.
            if (key == null)
                return null;
            indexKeys.add(key);
        }

        return index.iterateEntries(indexKeys, ascSortOrder);
    }

    @Override
    public String toString() {
        return "in";
    }
}
