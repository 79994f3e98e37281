/*
 * Logical negation that flips the first boolean operand, so true becomes false.
 */
package com.bt.platform.orientdb.query.operators;

public final class NotOperator extends LogicalOperator
{
    @Override
    protected boolean evaluateExpression(Object...values) {
        // Only values[0] is read, and any further operands are ignored.
        return !((Boolean)values[0]).booleanValue();
    }
    @Override
    public String toString() {
        return "not";
    }
}
