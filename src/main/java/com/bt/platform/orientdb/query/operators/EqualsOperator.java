/*
 * Equality operator for queries that can also use an index. evaluate compares a property of one
 * record, or of each record a Cursor yields, with the right-hand value, and stops at the first
 * match. evaluateIndex turns the keys into an index lookup. For a single-field index it iterates
 * the entries of the exact key; for a composite index it iterates the range from the partial key
 * to itself. It returns null whenever the index cannot serve the lookup.
 */
package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OCompositeIndexDefinition;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.index.OIndexDefinition;
import com.orientechnologies.orient.core.index.OIndexDefinitionMultiValue;
import com.orientechnologies.orient.core.index.OIndexInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Collections;
import java.util.List;

/**
 * Supports equals.
 */
public class EqualsOperator extends RelationalOperator
{
    private boolean ascSortOrder = true;

    @Override
    public boolean isIndexSupported()
    {
        return true;
    }

    @Override
    protected boolean evaluate(Object lhsValue, Object rhsValue)
    {
        // A null on either side never matches, so equality cannot find a missing property.
        if(lhsValue==null || rhsValue==null)
        {
            return false;
        }
        // Only a PropertyValue on the left is matched; any other left value falls through to
        // false.
        if(lhsValue instanceof PropertyValue)
        {
            Object target = ((PropertyValue) lhsValue).getTarget();
            String propertyName = ((PropertyValue) lhsValue).getPropertyName();

            Iterable<OIdentifiable> c;
            // A Cursor target is walked record by record and matches if any record matches; any
            // other target is cast to a single identifiable record.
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
                // Matching uses val.equals(rhsValue), so the types must agree: an Integer 5 does
                // not equal a Long 5.
                if(val!=null && val.equals(rhsValue))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public OIndexCursor evaluateIndex(OIndex index, List<Object> keys) {
        OIndexDefinition indexDefinition = index.getDefinition();

        OIndexInternal<?> internalIndex = index.getInternal();

        // Null tells the caller that this index cannot answer the operator.
        if (!internalIndex.canBeUsedInEqualityOperators()) {
            return null;
        }

        if (indexDefinition.getParamCount() == 1) {
            final Object key;
            // A multi-value definition builds the key from the first key only; other definitions
            // use the whole key list.
            if (indexDefinition instanceof OIndexDefinitionMultiValue)
                key = ((OIndexDefinitionMultiValue) indexDefinition).createSingleValue(keys.get(0));
            else
                key = indexDefinition.createValue(keys);

            if (key == null)
                return null;

            return index.iterateEntries(Collections.singletonList(key), ascSortOrder);
        }

        // a part of a composite key matches several entries
        final Object key = ((OCompositeIndexDefinition) indexDefinition).createSingleValue(keys);
        // Both bounds are the same partial key and both are inclusive, so every entry whose
        // leading fields equal it is returned; this needs range support, else null.
        if (key == null || !internalIndex.hasRangeQuerySupport())
            return null;

        return index.iterateEntriesBetween(key, true, key, true, ascSortOrder);
    }

    @Override
    public String toString() {
        return "=";
    }
}
