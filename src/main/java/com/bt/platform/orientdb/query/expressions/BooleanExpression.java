/*
 * Represents a boolean combination of child expressions. The operator receives the same child
 * list, each child gets this node as its parent, and evaluation computes every child value before
 * handing the array to the operator. With no operator the node is a wrapper and yields its first
 * child's value. resolveRelation passes the caller's class definition down to every child
 * unchanged.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.operators.BooleanOperator;
import com.bt.platform.orientdb.query.operators.NotOperator;

import java.util.ArrayList;
import java.util.List;

public class BooleanExpression extends Expression {

    private BooleanOperator operator;

    private List<Expression> expressions;

    /**
     * The caller's list is kept as is, so later changes to it, including removeFirstExpression and
     * addFirstExpression, show up here. The list must not be empty, since setOperator reads
     * element 0.
     */
    public BooleanExpression(BooleanOperator operator, List<Expression> expressions) {
        this.expressions = expressions;
        setOperator(operator);
        setParent();
    }

    public BooleanExpression(BooleanOperator operator, Expression lhs, Expression rhs) {
        this.expressions = new ArrayList<>(2);
        expressions.add(lhs);
        expressions.add(rhs);
        setOperator(operator);
        setParent();
    }

    public BooleanExpression(BooleanOperator operator, Expression lhs) {
        this.expressions = new ArrayList<>(2);
        expressions.add(lhs);
        setOperator(operator);
        setParent();
    }

    /**
     * A null operator leaves the field null, so evaluate returns the first child's value and
     * toString omits the operator. For a null or NotOperator node whose first child is a
     * PathExpression, that path is switched to boolean evaluation.
     */
    private void setOperator(BooleanOperator operator) {
        if (operator != null) {
            this.operator = operator;
            this.operator.setExpressions(expressions);
        }
        if (operator == null || operator instanceof NotOperator) {
            if (expressions.get(0) instanceof PathExpression) {
                // this is a single node expression, but treated as boolean.
                ((PathExpression) expressions.get(0)).setEvaluateAsBoolean(true);
            }
        }
    }

    @Override
    public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
        // Each child is resolved against the same parent definition, and whatever definitions the
        // children return are ignored.
        for (int i = 0; i < expressions.size(); i++) {
            expressions.get(i).resolveRelation(parentClassDef);

        }
        return parentClassDef;
    }

    public BooleanOperator getOperator() {
        return operator;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    public void removeFirstExpression() {
        this.expressions.remove(0);
    }

    public void addFirstExpression(Expression expression) {
        this.expressions.add(0, expression);
    }

    @Override
    public final Object evaluate(Object target) {
        Object[] values = new Object[expressions.size()];
        // right to left: a path on the left pushes its own target, which $_ on the right must not see
        for (int i = expressions.size() - 1; i >= 0; i--) {
            values[i] = expressions.get(i).evaluate(target);
        }
        if (operator == null) {
            return values[0];
        }
        return operator.evaluate(values);
    }

    @Override
    public String toString() {
        // One child renders as "(op x)", or as "(x)" when there is no operator. Several children
        // render as "(a op b op c)", using the operator's toString between them.
        StringBuilder sb = new StringBuilder("(");
        if (expressions.size() == 1) {
            if (operator != null) {
                sb.append(operator).append(" ");
            }
            sb.append(expressions.get(0));
        } else {
            for (int i = 0; i < expressions.size(); i++) {
                if (i > 0) {
                    sb.append(" ").append(operator).append(" ");
                }
                sb.append(expressions.get(i));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    private void setParent() {
        for (int i = 0; i < expressions.size(); i++) {
            expressions.get(i).setParent(this);
        }
    }
}
