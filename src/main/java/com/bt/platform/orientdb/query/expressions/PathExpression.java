/*
 * Represents a dotted navigation path of fragments, optionally followed by projections, grouping,
 * ordering and a limit, and evaluates it against a target. Before use, resolveRelation walks the
 * fragments through the class metadata and then resolves the trailing clauses against the class
 * the path ends at. bindParameters checks the supplied parameters against the registered parameter
 * expressions, converts them through their relational operators and installs them in a new
 * ExpressionContext, which unbindParameters removes. evaluate chains one data source per relation
 * fragment over the target's cursor, applies a trailing property fragment to that cursor, and can
 * reduce the result to a boolean.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.FilterExpression;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.PathFragmentExpressionDataSource;
import com.bt.platform.orientdb.query.RecursivePathExpressionDataSource;
import com.bt.platform.orientdb.query.WrappedCursorDataSource;
import com.bt.platform.orientdb.query.operators.RelationalOperator;

import java.util.ArrayList;
import java.util.List;

public final class PathExpression extends Expression {
    /**
     * Ordered fragments. getFirstFragment, getLastFragment, getPathPropertyDefinition, isProperty
     * and toString index into this list, so they need it non-null, and all but toString need at
     * least one fragment.
     */
    private List<PathFragmentExpression> pathSegExpressions;

    private boolean returnBoolean;

    /**
     * Paired by position with the parameter array in bindParameters, so the i-th expression
     * registered here must match the i-th parameter.
     */
    private List<ParameterExpression> paramExprs;

    /**
     * The count that bindParameters requires; both the add and set methods keep it in step with
     * paramExprs.
     */
    private int expectedParamLength;

    private List<Expression> projectionExpressions;

    private GroupByExpression groupByExpression;

    private OrderByExpression orderByExpression;
    /**
     * -1 means no limit; toString renders only a positive value.
     */
    private int limit = -1;

    public PathExpression() {
    }

    public PathExpression(PathFragmentExpression pathSegExpr) {
        addPathFragment(pathSegExpr);
    }

    /**
     * Keeps the given list as is, so fragments added later through addPathFragment go into the
     * caller's list.
     */
    public PathExpression(List<PathFragmentExpression> pathSegExpr) {
        pathSegExpressions = pathSegExpr;
    }

    public PathExpression addPathFragment(PathFragmentExpression pathSegExpr) {
        if (pathSegExpressions == null) {
            pathSegExpressions = new ArrayList<>();
        }
        pathSegExpressions.add(pathSegExpr);
        return this;
    }

    public List<PathFragmentExpression> getFragments() {
        return pathSegExpressions;
    }

    public PathFragmentExpression getFirstFragment() {
        return pathSegExpressions.get(0);
    }

    public PathFragmentExpression getLastFragment() {
        return pathSegExpressions.get(pathSegExpressions.size() - 1);
    }

    public PropertyDefinition getPathPropertyDefinition() {
        return pathSegExpressions.get(pathSegExpressions.size() - 1).getRelationDefinition();
    }

    public boolean isProperty() {
        return pathSegExpressions.get(pathSegExpressions.size() - 1).isProperty();
    }

    /**
     * The path counts as a collection as soon as any one fragment is collection-typed, not just
     * the last.
     */
    public boolean isCollectionType() {
        for (int i = 0; i < pathSegExpressions.size(); i++) {
            if (pathSegExpressions.get(i).isCollectionType()) {
                return true;
            }
        }
        return false;
    }

    public void addParameterExpression(ParameterExpression paramExpr) {
        if (paramExprs == null) {
            paramExprs = new ArrayList<>(4);
        }
        paramExprs.add(paramExpr);
        expectedParamLength++;
    }

    /**
     * The list must be non-null; it replaces any earlier expressions and resets the count to its
     * size.
     */
    public void setParameterExpressions(List<ParameterExpression> paramExprs) {
        this.paramExprs = paramExprs;
        this.expectedParamLength = paramExprs.size();
    }

    public void addChildExpression(PathExpression childExpr) {
        if (projectionExpressions == null) {
            projectionExpressions = new ArrayList<>();
        }
        // A child whose rendered form starts with '$' is preceded by IdentityExpression.INSTANCE,
        // so that child takes two entries in the projection list.
        if (childExpr.toString().startsWith("$")) {
            projectionExpressions.add(IdentityExpression.INSTANCE);
        }
        projectionExpressions.add(childExpr);
    }

    public List<Expression> getChildExpressions() {
        return projectionExpressions;
    }

    public void setGroupByExpression(GroupByExpression groupBy) {
        groupByExpression = groupBy;
    }

    public void setOrderByExpression(OrderByExpression orderBy) {
        this.orderByExpression = orderBy;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
        ClassDefinition classDef = parentClassDef;
        if (pathSegExpressions != null) {
            for (int i = 0; i < pathSegExpressions.size(); i++) {
                classDef = pathSegExpressions.get(i).resolveRelation(classDef);
                // Only the last fragment may resolve to null. A null from an earlier fragment,
                // such as b in a.b.c, leaves nothing to continue from and throws, naming that
                // fragment's relation.
                if (classDef == null && i < pathSegExpressions.size() - 1) {
                    throw new RuntimeException("Invalid relation:" + pathSegExpressions.get(i).getRelationName());
                }
            }
        }
        // Projections, group-by and order-by resolve against the class the path ends at; this is
        // parentClassDef itself when there are no fragments, and may be null.
        if (projectionExpressions != null) {
            for (int i = 0; i < projectionExpressions.size(); i++) {
                projectionExpressions.get(i).resolveRelation(classDef);
            }
        }
        if (groupByExpression != null) {
            groupByExpression.resolveRelation(classDef);
        }
        if (orderByExpression != null) {
            orderByExpression.resolveRelation(classDef);
        }
        return classDef;
    }


    public void bindParameters(FilterExpression filterExpr) {
        Object[] params = filterExpr.getParams();
        // A null parameter array counts as zero, so an expression with no parameter expressions
        // accepts it, and the context then holds null parameters.
        int paramLen = (params != null) ? params.length : 0;
        if (paramLen != expectedParamLength) {
            throw new RuntimeException("Parameter count mismatch, expected " + expectedParamLength + " got " + paramLen);
        }
        if (paramLen > 0) {
            for (int i = 0; i < params.length; i++) {
                // Transform param based on the operator
                Expression expr = paramExprs.get(i).getParent();
                // Overwrites entries of the array returned by getParams. When the parent is a
                // BooleanExpression, its operator must be a RelationalOperator or the cast throws;
                // parameters under any other parent are left as given.
                if (expr instanceof BooleanExpression) {
                    RelationalOperator operator = (RelationalOperator) ((BooleanExpression) expr).getOperator();
                    params[i] = operator.evaluateParameter(params[i]);
                }
            }
        }
        // Each call installs a new context in ExpressionContext.ctx and replaces any earlier one,
        // so every bind should be paired with unbindParameters.
        ExpressionContext exprCtx = new ExpressionContext();
        exprCtx.setParameters(params);
        ExpressionContext.ctx.set(exprCtx);
    }

    public void setEvaluateAsBoolean(boolean evaluateAsBoolean) {
        this.returnBoolean = evaluateAsBoolean;
    }

    @Override
    public Object evaluate(Object target) {
        // With no fragments, the result is simply the target as a cursor.
        Object result = Cursor.toCursor(target);
        if (pathSegExpressions != null && pathSegExpressions.size() > 0) {
            // Check the last segment to find whether it is a property or a relation;
            // a trailing property is evaluated on the cursor built from the preceding segments.
            PathFragmentExpressionDataSource dataSource = null;
            boolean isProperty = isProperty();
            // For example, fragments friends.address.city with city a property give len 2: friends
            // feeds address, and city is applied to the resulting cursor. If all three were
            // relations, len would be 3. A lone property fragment gives len 0, which leaves the
            // target cursor unwrapped.
            int len = isProperty ? pathSegExpressions.size() - 1 : pathSegExpressions.size();
            PathFragmentExpressionDataSource prevSource = null, currSource = null;
            for (int i = 0; i < len; i++) {
                PathFragmentExpression frag = pathSegExpressions.get(i);
                // Recursive fragments get a RecursivePathExpressionDataSource. Each new source is
                // nested into the previous one, and dataSource keeps the head of the chain.
                currSource = frag.isRecursive() ?
                        new RecursivePathExpressionDataSource(frag) : new PathFragmentExpressionDataSource(frag);
                if (dataSource == null) {
                    dataSource = currSource;
                }
                if (prevSource != null) {
                    prevSource.setNestedDataSource(currSource);
                }
                prevSource = currSource;
            }
            if (dataSource != null) {
                // The cast holds because result still holds the value from Cursor.toCursor(target)
                // at this point.
                result = new Cursor(new WrappedCursorDataSource((Cursor) result, dataSource));
            }
            if (isProperty) {
                result = pathSegExpressions.get(pathSegExpressions.size() - 1).evaluate(result);
            }
            // A null result skips the boolean conversion.
            if (result == null) {
                return null;
            }
        }
        // In boolean mode a cursor becomes true when it is non-empty, a property value is reduced
        // as described below, and any other result is returned unchanged.
        if (result != null && returnBoolean) {
            if (result instanceof Cursor) {
                result = ((Cursor) result).size() > 0;
            } else if (result instanceof PropertyValue) {
                // a boolean property is its value, any other is true when set
                Object value = ((PropertyValue) result).evaluateSingleValue();
                result = value instanceof Boolean ? value : value != null;
            }
        }
        return result;
    }

    public void unbindParameters() {
        // Clears the context that bindParameters installed.
        ExpressionContext.ctx.remove();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Joins fragments with '.', then renders projections, group-by, order-by and limit inside
        // '.{...}'; for example, 'a.b.{x,y limit 5}'.
        for (int i = 0; i < pathSegExpressions.size(); i++) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append(pathSegExpressions.get(i));
        }
        if (projectionExpressions != null || this.orderByExpression != null || this.groupByExpression != null) {
            sb.append(".{");
            if (projectionExpressions != null) {
                for (int i = 0; i < projectionExpressions.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(projectionExpressions.get(i));
                }
            }
            if (this.groupByExpression != null) {
                sb.append(" ").append(this.groupByExpression);
            }
            if (this.orderByExpression != null) {
                sb.append(" ").append(this.orderByExpression);
            }
            // The limit is rendered only inside the braces, so it does not appear when there are
            // no projections, group-by or order-by.
            if (this.limit > 0) {
                sb.append(" ").append("limit ").append(limit);
            }
            sb.append("}");
        }
        return sb.toString();
    }
}
