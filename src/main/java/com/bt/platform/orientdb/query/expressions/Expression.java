package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;

/**
 * A node of a path expression tree.
 */
public abstract class Expression {

    private Expression parent;

    /**
     * Evaluates the expression on a record or a cursor of records.
     */
    public abstract Object evaluate(Object target);

    /**
     * Resolves the names of the expression against the class of the target.
     * @return the class the expression leads to
     */
    public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
        return parentClassDef;
    }

    public Expression getParent() {
        return parent;
    }

    public void setParent(Expression parent) {
        this.parent = parent;
    }
}
