/*
 * Equality variant for targets: a cursor on the left is tested for containing the right-hand
 * record, other values fall back to equals, and a null on either side gives false.
 */
package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.Cursor;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

public final class TargetEqualityOperator extends EqualsOperator
{
    @Override
    protected boolean evaluate(Object lhsValue, Object rhsValue)
    {
        System.out.println("lhs:"+lhsValue+" rhs:"+rhsValue);
        if(lhsValue==null || rhsValue==null)
        {
            return false;
        }

        if(lhsValue instanceof Cursor)
        {
            return ((Cursor)lhsValue).contains((OIdentifiable)rhsValue);
        }
        else
        {
            return lhsValue.equals(rhsValue);
        }
    }
}
