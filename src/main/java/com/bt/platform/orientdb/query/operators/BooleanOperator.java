package com.bt.platform.orientdb.query.operators;

import com.bt.platform.orientdb.query.expressions.Expression;

import java.util.List;

/**
 * An operator that evaluates the values of its expressions to a boolean.
 */
public abstract class BooleanOperator extends Operator {

    private static final long serialVersionUID = 1L;

    protected List<Expression> expressions;

    public void setExpressions(List<Expression> expressions) {
        this.expressions = expressions;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    /**
     * @param values the values of the expressions, in order
     * @return Boolean
     */
    public Object evaluate(Object... values) {
        return evaluateExpression(values);
    }

    protected abstract boolean evaluateExpression(Object... values);
}
