/*
 * Holds the path fragment a filter condition applies to, plus an optional reverse path built from
 * fragments added in order. The base filter evaluates that reverse path on the target when it
 * exists and otherwise returns the target cast to Cursor. resolveRelation does nothing here.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PathExpression;
import com.bt.platform.orientdb.query.expressions.PathFragmentExpression;
import com.bt.platform.utils.logger.Logger;

public abstract class FilterCondition {
	
	protected static Logger logger = Logger.getLogger(FilterCondition.class);
	protected PathFragmentExpression pathFragmentExpr;
	private PathExpression reversePathExpression;
	
	public void addPathFragment(PathFragmentExpression fragExpr) {
		// The first fragment starts the reverse path; later ones are appended in call order.
		if (reversePathExpression == null) {
			reversePathExpression = new PathExpression(fragExpr);
		} else {
			reversePathExpression.addPathFragment(fragExpr);
		}
	}
	
	public void resolveRelation(ClassDefinition parentClassDef) {
		
	}
	
	public PathFragmentExpression getPathFragment() {
		return pathFragmentExpr;
	}
	
	public void setPathFragment(PathFragmentExpression expr) {
		this.pathFragmentExpr = expr;
	}
	
	public Cursor filter(Object target) {
		if (reversePathExpression != null) {
			// The result is cast to Cursor, so the reverse path must yield one.
			return (Cursor)reversePathExpression.evaluate(target);
		}
		
		return (Cursor)target;
	}
}
