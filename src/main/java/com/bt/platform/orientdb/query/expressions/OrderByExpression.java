/*
 * Collects order-by entries, each an expression with a direction, and resolves and evaluates their
 * expressions in insertion order. resolveRelation also allocates one comparator slot per entry. At
 * least one entry must be added before resolveRelation, evaluate or toString is called, since the
 * list is created lazily.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class OrderByExpression extends Expression {

    private List<Entry> orderBys;
    private Comparator[] comps;


    public void addOrderBy(Entry orderByEntry) {
        if (orderBys == null) {
            orderBys = new ArrayList<>(4);
        }
        orderBys.add(orderByEntry);
    }

    public Comparator getComparator() {
        return null;
    }

    @Override
    public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
        for (int i = 0; i < orderBys.size(); i++) {
            orderBys.get(i).expr.resolveRelation(parentClassDef);
        }
        // The array length matches the entry count at resolve time; entries added afterward get no
        // slot.
        comps = new Comparator[orderBys.size()];
        for (int i = 0; i < orderBys.size(); i++) {
        }
        return parentClassDef;
    }

    @Override
    public Object evaluate(Object target) {
        for (int i = 0; i < orderBys.size(); i++) {
            orderBys.get(i).expr.evaluate(target);
        }

        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("order by ");
        // Each entry prints as "expr asc" or "expr desc", and entries are joined by commas, for
        // example "order by a asc,b desc".
        for (int i = 0; i < orderBys.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(orderBys.get(i));
        }
        return sb.toString();
    }

    public static class Entry {
        private Expression expr;
        /**
         * Ascending unless setOrder is given "desc" in any letter case.
         */
        private boolean isAsc = true;

        public Entry(Expression expr) {
            this.expr = expr;
        }

        /**
         * Accepts only asc or desc, ignoring case. Anything else throws with the rejected value,
         * and a null order throws NullPointerException.
         */
        public void setOrder(String order) {
            if (order.equalsIgnoreCase("asc")) {
                isAsc = true;
            } else if (order.equalsIgnoreCase("desc")) {
                isAsc = false;
            } else {
                throw new RuntimeException("Invalid order:" + order + ",expecting one of <asc|ASC|desc|DESC>");
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(expr).append(" ");
            if (isAsc) {
                sb.append("asc");
            } else {
                sb.append("desc");
            }
            return sb.toString();
        }
    }
}
