/*
 * Implements the "<=" comparison for queries, either by scanning the records behind a property
 * reference or by a range scan over an OrientDB index. evaluate succeeds as soon as one stored
 * value is at or below the right-hand value. evaluateIndex includes the bound itself in each scan.
 * Both index scans share the ascending flag, which fixes the order of the returned entries.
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

import java.util.List;

/**
 * Supports less than or equal.
 */
public class LessThanOrEqualsOperator extends RelationalOperator
{
    /**
     * Only read, never assigned here, so the index scans always run in ascending key order.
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
        // Null on either side yields false rather than an exception.
        if(lhsValue==null || rhsValue==null)
        {
            return false;
        }

        // Left-hand values that are not property references are not compared and end in false.
        if(lhsValue instanceof PropertyValue)
        {
            Object target = ((PropertyValue) lhsValue).getTarget();

            Iterable<OIdentifiable> c = Cursor.toCursor(target);
            for(OIdentifiable id:c)
            {
                ODocument doc = id.getRecord();
                Object val = doc.field(((PropertyValue)lhsValue).getPropertyName());
                if(val!=null)
                {
                    // A stored value equal to the right-hand value also matches: comparing 5 with
                    // 5 gives 0, which passes <=.
                    if(((Comparable)val).compareTo(rhsValue)<=0)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public OIndexCursor evaluateIndex(OIndex index, List<Object> keys) {
        OIndexDefinition indexDefinition = index.getDefinition();

        final Object key;

        OIndexInternal<?> internalIndex = index.getInternal();

        // Without equality and range-query support the index can't answer, and null is returned.
        if (internalIndex.canBeUsedInEqualityOperators() && internalIndex.hasRangeQuerySupport()) {
            OIndexCursor cursor;
            if (indexDefinition.getParamCount() == 1) {
                // A multi-value definition turns only the first key into the index key; any other
                // definition uses all keys.
                if (indexDefinition instanceof OIndexDefinitionMultiValue)
                    key = ((OIndexDefinitionMultiValue) indexDefinition).createSingleValue(keys.get(0));
                else
                    key = indexDefinition.createValue(keys);

                if (key == null)
                    return null;

                // The true flag includes the key, so entries equal to it are returned along with
                // smaller ones.
                cursor = index.iterateEntriesMinor(key, true, ascSortOrder);

            } else {
                final OCompositeIndexDefinition compositeIndexDefinition = (OCompositeIndexDefinition) indexDefinition;

                // All keys but the last form the fixed prefix of a composite key; with keys [a, 5]
                // the prefix is [a].
                final Object keyOne = compositeIndexDefinition.createSingleValue(keys.subList(0, keys.size() - 1));
                if (keyOne == null)
                    return null;

                final Object keyTwo = compositeIndexDefinition.createSingleValue(keys);
                if (keyTwo == null)
                    return null;

                // Both bounds are inclusive here, so under prefix a the entries up to and
                // including [a, 5] are returned.
                cursor = index.iterateEntriesBetween(keyOne, true, keyTwo, true, ascSortOrder);
            }

            return cursor;
        }

        return null;
    }

    @Override
    public String toString() {
        return "<=";
    }
}
