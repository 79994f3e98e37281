/*
 * Abstract base for function expressions. Subclasses implement the two-argument evaluate, which
 * takes the target plus an argument array, and may report whether they aggregate.
 */
package com.bt.platform.orientdb.query.expressions;

import java.util.ArrayList;
import java.util.List;

public abstract class FunctionExpression extends Expression {

    private List<Expression> parameters = new ArrayList<>();

    public boolean isAggregate() {
        return false;
    }

    @Override
    public Object evaluate(Object target) {
        return null;
    }

    protected abstract Object evaluate(Object target, Object[] args);

}
