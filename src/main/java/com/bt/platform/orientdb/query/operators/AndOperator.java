/*
 * Logical and over Boolean values: it returns false at the first false value, and true when all
 * are true or there are none.
 */
package com.bt.platform.orientdb.query.operators;

/**
 * Supports and.
 */
public final class AndOperator extends LogicalOperator
{
    @Override
    protected boolean evaluateExpression(Object...values)
    {
        for(int i=0;i<values.length;i++)
        {
            if(!((Boolean)values[i]).booleanValue())
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "and";
    }
}
