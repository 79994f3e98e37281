/*
 * Expression nodes for query parameters. Factory methods build nodes that, when evaluated, read
 * one positional parameter or a list of them from the current ExpressionContext, return its
 * current target, or look up a named target context and fetch a path's value from it. Each node's
 * toString renders its query syntax: ':n' for an index, '$_' for the current target and
 * '$name.path' for a named target.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;

public abstract class ParameterExpression extends Expression {

    public static ParameterExpression parameterIndex(int parameterIndex) {
        return new ParameterIndexExpression(parameterIndex);
    }

    /**
     * Stores the given array itself, not a copy, so later changes to it show up in evaluation and
     * toString.
     */
    public static ParameterExpression parameterIndex(int[] parameterIndexes) {
        return new ParameterListIndexExpression(parameterIndexes);
    }

    public static ParameterExpression parameterTarget(String targetName, PathExpression pathExpr) {
        return new TargetExpression(targetName, pathExpr);
    }

    /**
     * Merges single-index nodes into one list node. Every element must be a
     * ParameterIndexExpression or the cast throws ClassCastException; for example, nodes :0 and :2
     * give a node evaluating to {params[0], params[2]}.
     */
    public static ParameterExpression parameterIndex(ParameterExpression[] parameterIndexes) {
        int[] arr = new int[parameterIndexes.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = ((ParameterIndexExpression) parameterIndexes[i]).getIndex();
        }
        return new ParameterListIndexExpression(arr);
    }

    /**
     * Returns one shared instance, which holds no state of its own.
     */
    public static ParameterExpression parameterTarget() {
        return TargetParameterExpression.instance;
    }

    public static final class ParameterIndexExpression extends ParameterExpression {
        private int parameterIndex;

        ParameterIndexExpression(int parameterIndex) {
            this.parameterIndex = parameterIndex;
        }

        public int getIndex() {
            return parameterIndex;
        }

        @Override
        public Object evaluate(Object target) {
            // An index beyond the current parameter array throws ArrayIndexOutOfBoundsException.
            return ExpressionContext.current().getParameters()[parameterIndex];
        }

        @Override
        public String toString() {
            return ":" + parameterIndex;
        }
    }

    public static final class ParameterListIndexExpression extends ParameterExpression {
        private int[] parameterIndexes;

        ParameterListIndexExpression(int[] parameterIndexes) {
            this.parameterIndexes = parameterIndexes;
        }

        @Override
        public Object evaluate(Object target) {
            // Builds a fresh array in the listed order, so indexes [2, 0] over parameters {a, b,
            // c} give {c, a}, and a repeated index repeats its value.
            Object[] result = new Object[parameterIndexes.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = ExpressionContext.current().getParameters()[parameterIndexes[i]];
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parameterIndexes.length; i++) {
                // Each index is followed by a comma and the last comma is cut off, so [1, 3]
                // renders ':1,:3'.
                sb.append(":").append(parameterIndexes[i]).append(",");
            }
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }

    static final class TargetParameterExpression extends ParameterExpression {
        static TargetParameterExpression instance = new TargetParameterExpression();

        @Override
        public Object evaluate(Object target) {
            return ExpressionContext.current().peekTarget();
        }

        @Override
        public String toString() {
            return "$_";
        }
    }

    static class TargetExpression extends ParameterExpression {
        private String targetName;
        private PathExpression pathExpression;
        private String expr;
        /**
         * Set by resolveRelation to the class the target resolves from.
         */
        private ClassDefinition targetClassDef;

        TargetExpression(String targetName, PathExpression pathExpr) {
            this.targetName = targetName;
            this.pathExpression = pathExpr;
            if (pathExpression != null) {
                // Caches the path's rendered form for lookup in evaluate; it stays null when there
                // is no path.
                expr = pathExpression.toString();
            }
        }

        @Override
        public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
            targetClassDef = parentClassDef;
            if (pathExpression != null) {
                return pathExpression.resolveRelation(targetClassDef);
            }
            return targetClassDef;
        }

        @Override
        public Object evaluate(Object target) {
            // With no context registered under targetName the value is null; otherwise the cached
            // path string, which is null without a path, is passed to the context.
            TargetContext targetCtx = ExpressionContext.current().getTargetContext(targetName);
            if (targetCtx != null) {
                return targetCtx.getExpressionValue(expr);
            }
            return null;
        }

        @Override
        public String toString() {
            // Renders '$name', plus '.path' when a path is set, for example '$order.items'.
            StringBuilder sb = new StringBuilder("$");
            sb.append(targetName);
            if (pathExpression != null) {
                sb.append(".");
                sb.append(pathExpression.toString());
            }
            return sb.toString();
        }
    }
}
