/*
 * Constant expressions that ignore the target and return the stored value. IntegerLiteral parses
 * its text eagerly, so "42" stores 42, and non-numeric text throws NumberFormatException at
 * construction.
 */
package com.bt.platform.orientdb.query.expressions;

public abstract class LiteralExpression extends Expression {
    private Object val;

    public LiteralExpression(Object val) {
        this.val = val;
    }

    @Override
    public Object evaluate(Object target) {
        return val;
    }

    @Override
    public String toString() {
        return val.toString();
    }

    public static final class StringLiteral extends LiteralExpression {
        public StringLiteral(String val) {
            super(val);
        }
    }

    public static final class IntegerLiteral extends LiteralExpression {
        public IntegerLiteral(String val) {
            super(Integer.parseInt(val));
        }
    }
}
