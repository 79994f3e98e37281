/*
 * Declares one step of a path expression: a relation or property hop that can carry a filter
 * condition and take appended functions. It exposes the step's relation and inverse definitions
 * and its inverse fragment. It also reports whether the step is recursive, a collection, a
 * relation or a property.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.orientdb.query.filters.FilterCondition;

public abstract class PathFragmentExpression extends Expression {
    /**
     * Filter conditions pass this schema name, together with getRelationDefinition, to
     * DocumentCursorDataSource when reading a target's related documents.
     */
    public abstract String getRelationSchemaName();

    public abstract String getRelationName();
    public abstract void setRelationName(String relationName);
    
    public abstract FilterCondition getFilterCondition();
    public abstract void setFilterCondition(FilterCondition expr);

    public abstract boolean isProperty();
    public abstract PropertyDefinition getRelationDefinition();
    public abstract RelationDefinition getInverseRelationDefinition();
    
    public abstract PathFragmentExpression getInversePathFragment();
    public abstract void addFunction(FunctionFragmentExpression expr);
    public abstract boolean isRecursive();
    public abstract boolean isCollectionType();
    public abstract boolean isRelation();
}
