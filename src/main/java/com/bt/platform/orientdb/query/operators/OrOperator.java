/*
 * Logical disjunction over any number of boolean operands.
 */
package com.bt.platform.orientdb.query.operators;

/**
 * Supports or.
 */
public final class OrOperator extends LogicalOperator
{
    @Override
    protected boolean evaluateExpression(Object...values)
    {
        // Stops at the first true operand; e.g. false, true, X returns true without reading X, and
        // no operands yields false.
        for(int i=0;i<values.length;i++)
        {
            if(((Boolean)values[i]).booleanValue())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "or";
    }
}
