/*
 * Tests whether a property lies inside a two-ended range, either by scanning records or by an
 * index range scan. evaluate walks the records a PropertyValue target yields and succeeds on the
 * first non-null property value inside the range. evaluateIndex turns the two range ends into
 * index keys and asks the index for the entries between them. Both paths read the same inclusive
 * flags, so they agree on the ends.
 */
package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OCompositeIndexDefinition;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.index.OIndexDefinition;
import com.orientechnologies.orient.core.index.OIndexInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supports between; the right hand side is Object[]{from, to}, both ends included unless set otherwise.
 */
public class BetweenOperator extends RelationalOperator
{
    /**
     * Passed to the index scan as the sort direction; nothing in this class changes it, so index
     * results come in ascending key order.
     */
    private boolean ascSortOrder = true;
    /**
     * Both ends default to inclusive; the setters narrow one side for both evaluate and
     * evaluateIndex.
     */
    private boolean leftInclusive = true;
    private boolean rightInclusive = true;

    public void setLeftInclusive(boolean leftInclusive)
    {
        this.leftInclusive = leftInclusive;
    }

    public void setRightInclusive(boolean rightInclusive)
    {
        this.rightInclusive = rightInclusive;
    }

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
        // rhsValue must be an Object[] with at least two items, {from, to}; any other shape fails
        // here with a cast or index error.
        Object[] range = (Object[]) rhsValue;
        // A null end does not mean unbounded: it makes the whole test false.
        if(range[0]==null || range[1]==null)
        {
            return false;
        }
        if(lhsValue instanceof PropertyValue)
        {
            Object target = ((PropertyValue) lhsValue).getTarget();

            // The target can stand for several records; the test is true as soon as one of them
            // matches.
            Iterable<OIdentifiable> c = Cursor.toCursor(target);
            for(OIdentifiable id:c)
            {
                ODocument doc = id.getRecord();
                Object val = doc.field(((PropertyValue)lhsValue).getPropertyName());
                if(val!=null)
                {
                    // Example with range {10, 20}, leftInclusive true and rightInclusive false:
                    // val 10 gives left 0 and right -1, so it is accepted; val 20 gives right 0,
                    // so it is rejected. The property value must be Comparable with both ends.
                    int left = ((Comparable)val).compareTo(range[0]);
                    int right = ((Comparable)val).compareTo(range[1]);
                    if((leftInclusive ? left>=0 : left>0) && (rightInclusive ? right<=0 : right<0))
                    {
                        return true;
                    }
                }
            }
        }

        // A left side that is not a PropertyValue never matches.
        return false;
    }

    @Override
    public OIndexCursor evaluateIndex(OIndex index, List<Object> keys) {
        OIndexDefinition indexDefinition = index.getDefinition();

        OIndexInternal<?> internalIndex = index.getInternal();

        // The index must answer both exact-key lookups and range scans; otherwise null is returned
        // and no index cursor is offered.
        if (internalIndex.canBeUsedInEqualityOperators() && internalIndex.hasRangeQuerySupport()) {
            // The range is the last key; any earlier keys are equality values for the leading
            // fields of a composite index.
            final Object[] range = (Object[]) keys.get(keys.size() - 1);
            final Object keyOne;
            final Object keyTwo;
            if (indexDefinition.getParamCount() == 1) {
                keyOne = indexDefinition.createValue(Collections.singletonList(range[0]));
                keyTwo = indexDefinition.createValue(Collections.singletonList(range[1]));
            } else {
                final OCompositeIndexDefinition compositeIndexDefinition = (OCompositeIndexDefinition) indexDefinition;

                // The equality prefix is copied twice and each copy gets one range end. For
                // example, keys ["Alice", {10, 20}] yield ("Alice", 10) and ("Alice", 20). Copying
                // leaves the caller's list untouched.
                final List<Object> keyOneParams = new ArrayList<Object>(keys.subList(0, keys.size() - 1));
                keyOneParams.add(range[0]);
                final List<Object> keyTwoParams = new ArrayList<Object>(keys.subList(0, keys.size() - 1));
                keyTwoParams.add(range[1]);

                keyOne = compositeIndexDefinition.createSingleValue(keyOneParams);
                keyTwo = compositeIndexDefinition.createSingleValue(keyTwoParams);
            }

            // If the definition cannot build either key, null is returned and no index cursor is
            // offered for this range.
            if (keyOne == null || keyTwo == null)
                return null;

            return index.iterateEntriesBetween(keyOne, leftInclusive, keyTwo, rightInclusive, ascSortOrder);
        }

        return null;
    }

    @Override
    public String toString() {
        return "between";
    }
}
