/*
 * Holds the expressions of a group-by clause and resolves and evaluates each in insertion order;
 * evaluate discards their results and returns null.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;

import java.util.ArrayList;
import java.util.List;

public final class GroupByExpression extends Expression {

    /**
     * Created on the first addGroupBy. Until then resolveRelation, evaluate and toString cannot be
     * used, because they iterate this list.
     */
    private List<Expression> groupBys;

    public void addGroupBy(Expression expr) {
        if (groupBys == null) {
            groupBys = new ArrayList<>(4);
        }
        groupBys.add(expr);
    }

    @Override
    public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
        for (int i = 0; i < groupBys.size(); i++) {
            groupBys.get(i).resolveRelation(parentClassDef);
        }
        return parentClassDef;
    }

    @Override
    public Object evaluate(Object target) {
        for (int i = 0; i < groupBys.size(); i++) {
            groupBys.get(i).evaluate(target);
        }
        return null;
    }

    @Override
    public String toString() {
        // Renders as "group by a,b", with commas and no spaces between entries.
        StringBuilder sb = new StringBuilder();
        sb.append("group by ");
        for (int i = 0; i < groupBys.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(groupBys.get(i));
        }
        return sb.toString();
    }
}
