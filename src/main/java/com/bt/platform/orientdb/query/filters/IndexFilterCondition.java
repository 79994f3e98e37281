/*
 * Looks records up through a database index for a relational operator and one or more key
 * expressions. Keys are evaluated against the target, and the operator then turns them into an
 * index cursor wrapped as a Cursor. A null result tells callers such as AndFilterCondition and
 * IndexPathFilterCondition to fall back to expression filtering. Null is returned when the index
 * is disabled in the current ExpressionContext, cannot be found on the current thread's database,
 * is being rebuilt, or gives no cursor.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.domain.model.graph.metadata.IndexDefinition;
import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.IndexCursorDataSource;
import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.bt.platform.orientdb.query.expressions.ExpressionContext;
import com.bt.platform.orientdb.query.expressions.ParameterExpression;
import com.bt.platform.orientdb.query.operators.RelationalOperator;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;

import java.util.ArrayList;
import java.util.List;

public final class IndexFilterCondition extends FilterCondition {
	private IndexDefinition indexDef;
	private RelationalOperator operator;
	private List<ParameterExpression> rhsExpressions = new ArrayList<ParameterExpression>(4);
	
	/**
	 * The operator comes from the last expression, and each expression's second operand must be a
	 * ParameterExpression. Those operands become the keys in list order.
	 */
	public IndexFilterCondition(IndexDefinition indexDef, List<BooleanExpression> expressions) {
		this.indexDef = indexDef;
		this.operator = (RelationalOperator)expressions.get(expressions.size()-1).getOperator();
		
		for (int i=0; i < expressions.size(); i++) {
			BooleanExpression boolExpr = expressions.get(i);
			ParameterExpression paramExpr = (ParameterExpression)boolExpr.getExpressions().get(1);
			rhsExpressions.add(paramExpr);
		}
	}

	public IndexFilterCondition(IndexDefinition indexDef, RelationalOperator operator, ParameterExpression rhs) {
		this.indexDef = indexDef;
		this.operator = operator;
		rhsExpressions.add(rhs);
	}

	public void addRhsExpression(ParameterExpression rhsExpr) {
		rhsExpressions.add(rhsExpr);
	}
	
	public IndexDefinition getIndexDefinition() {
		return indexDef;
	}
	
	/**
	 * @return the index of the database of the current thread, or null
	 */
	private OIndex getIndex(IndexDefinition indexDef) {
		ODatabaseDocumentInternal db = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		return db != null ? db.getMetadata().getIndexManager().getIndex(indexDef.getName()) : null;
	}
	
	public Cursor filter(Object target) {
		// Keys are evaluated before the disabled and missing checks, so they are computed even
		// when null is returned.
		List<Object> keys = new ArrayList<Object>(rhsExpressions.size());
		for (int i=0; i < rhsExpressions.size(); i++) {
			keys.add(rhsExpressions.get(i).evaluate(target));
		}
		
		if (ExpressionContext.current().isIndexDisabled(indexDef.getName())) {
		    return  null;
		}
		
		// If index is missing or still being rebuilt then fall back to full scan.
		OIndex index = getIndex(indexDef);
		if (index == null || index.isRebuiding()) {
		    return null;
		}
		OIndexCursor indexCursor = operator.evaluateIndex(index, keys);
		if (indexCursor != null) {
		    return new Cursor(new IndexCursorDataSource(indexCursor));
		}
		
		return null;
	}
	
	 public String toString() {
		 StringBuilder sb = new StringBuilder();
		 sb.append(this.indexDef.getName());
		 sb.append(" ").append(operator).append(" ");
		 sb.append(rhsExpressions);
		 
		 return sb.toString();
	 }
	
}
