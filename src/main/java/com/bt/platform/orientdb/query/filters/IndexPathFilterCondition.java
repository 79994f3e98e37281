/*
 * Pairs an index lookup with the boolean expression it stands for, and may add a path that is
 * walked from the index results. filter runs the index and, if there is a path, evaluates it on
 * the cursor the index returns. A null result leaves the caller to use the plain expression
 * condition kept here, which AndFilterCondition and RelationFragmentExpression both do.
 * setPathFragment and resolveRelation forward to that fallback so that both forms resolve alike.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.bt.platform.orientdb.query.expressions.PathExpression;
import com.bt.platform.orientdb.query.expressions.PathFragmentExpression;

import java.util.Collections;
import java.util.List;

/**
 * Index path that will be evaluated on an index result.
 *
 */
public final class IndexPathFilterCondition extends FilterCondition {
	private IndexFilterCondition indexFilter = null;
	private ExpressionFilterCondition originalFilterCondition;
	private PathExpression indexPathExpression;
	
	public IndexPathFilterCondition(IndexFilterCondition indexFilter, BooleanExpression booleanExpression) {
		this.indexFilter = indexFilter;
		// The fallback condition is built up front from the same boolean expression the index
		// replaces.
		this.originalFilterCondition =  new ExpressionFilterCondition(booleanExpression, true);
	}
	
	@Override
	public void addPathFragment(PathFragmentExpression fragExpr) {
		if (indexPathExpression == null) {
			indexPathExpression = new PathExpression(fragExpr);
		} else {
			indexPathExpression.addPathFragment(fragExpr);
		}
	}

	public ExpressionFilterCondition getExpressionFilterCondition() {
	    return originalFilterCondition;
	}
	
    public BooleanExpression  getBooleanExpression() {
        return originalFilterCondition.getBooleanExpression();
    }
    
   
	public PathExpression  getPathExpression() {
	    return indexPathExpression;
	}
	
	@Override
	public void setPathFragment(PathFragmentExpression expr) {
		super.setPathFragment(expr);
		this.originalFilterCondition.setPathFragment(expr);
	}
	
	public IndexFilterCondition  getIndexFilterCondition() {
		return indexFilter;
	}
	
	@Override
	public void resolveRelation(ClassDefinition parentClassDef) {
		// Path steps resolve from the index's class rather than from the parent. The first
		// fragment is skipped, because the loop starts at 1. The fallback expression, by contrast,
		// resolves against the parent class.
		ClassDefinition classDef = indexFilter.getIndexDefinition().getClassDefinition();
		
		List<PathFragmentExpression> fragments = indexPathExpression != null ? indexPathExpression.getFragments() : Collections.<PathFragmentExpression>emptyList();
		for (int i=1; i < fragments.size(); i++) {
			fragments.get(i).resolveRelation(classDef);
		}

		this.originalFilterCondition.getBooleanExpression().resolveRelation(parentClassDef);
	}

    /**
     * This returns null only when the index filter itself returns null.
     */
    public Cursor filter(Object target) {
        Cursor indexCursor = indexFilter.filter(target);
        if (indexCursor != null) {
            if (indexPathExpression == null) {
                return indexCursor;
            }
            
            // The path walks from the index records, and its result is cast to Cursor.
            return (Cursor)indexPathExpression.evaluate(indexCursor);
        }
        
        return null;
    }
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("INDEX(");
		sb.append(indexFilter);
		sb.append(")");
		
		if (indexPathExpression != null) {
			sb.append(".").append(indexPathExpression);
		}
		return sb.toString();
	}
}
