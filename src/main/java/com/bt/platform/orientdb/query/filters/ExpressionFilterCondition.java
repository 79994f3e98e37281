/*
 * Filters documents by a boolean expression. When filterOnTarget is set, the input is an incoming
 * cursor; otherwise it is the target's related documents, read through the fragment's relation.
 * Either input is streamed through a FilterCursorDataSource that applies the expression. The base
 * class then applies any reverse path. isAnalyzed is only stored and reported.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.DocumentCursorDataSource;
import com.bt.platform.orientdb.query.FilterCursorDataSource;
import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;

public final class ExpressionFilterCondition extends FilterCondition {
	private BooleanExpression expression;
	private boolean filterOnTarget;
	private boolean isAnalyzed;
	
	public ExpressionFilterCondition(BooleanExpression expression) {
		this.expression = expression;
	}

    public ExpressionFilterCondition(BooleanExpression expression, boolean isAnalyzed) {
        this.expression = expression;
        this.isAnalyzed = isAnalyzed;
    }	
	
	public BooleanExpression getBooleanExpression() {
	    return expression;
	}
	
	public void setBooleanExpression(BooleanExpression expression) {
        this.expression = expression;
    }
	
	public void resolveRelation(ClassDefinition parentClassDef) {
		expression.resolveRelation(parentClassDef);
	}
	
	/**
	 * Package-private, so only classes in the filters package can switch the input to the incoming
	 * cursor.
	 */
	void setFilterOnTarget(boolean filterOnTarget) {
		this.filterOnTarget = filterOnTarget;
	}
	
    public void setAnalyzed(boolean isAnalyzed) {
        this.isAnalyzed = isAnalyzed;
    }
    public boolean isAnalyzed() {
        return this.isAnalyzed;
    }
	
	public Cursor filter(Object target) {
	    Cursor resultCursor = null;
	    Iterator<OIdentifiable> iter = null; 
		if (filterOnTarget) {
			// use target for comparison
			resultCursor = (Cursor)target;
			// target must then be a Cursor, or the cast throws ClassCastException.
			iter = resultCursor.iterator();
		} else {
			String relationName = pathFragmentExpr.getRelationSchemaName();
			// No list filter is passed, so every related document reaches the expression.
			iter = new DocumentCursorDataSource(target, pathFragmentExpr.getRelationDefinition(), relationName, null);
		}
		
		// The base filter evaluates the reverse path on this cursor if fragments were added, else
		// returns it unchanged.
		return super.filter(new Cursor(new FilterCursorDataSource(iter, expression)));
	}
	
	 public String toString() {
		 return expression.toString();
	 }

}
