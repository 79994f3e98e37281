/*
 * Combines the results of its child filter conditions with a logical or. A child that returns a
 * cursor adds it straight to a shared list data source. Index-path children that return null have
 * their boolean expressions gathered and evaluated together as one or-expression over the path
 * fragment, and that result joins the same source. The combined source is wrapped in a cursor and
 * passed to the inherited filter.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.CursorListDataSource;
import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.bt.platform.orientdb.query.expressions.Expression;
import com.bt.platform.orientdb.query.operators.OperatorFactory;

import java.util.ArrayList;
import java.util.List;

public final class OrFilterCondition extends LogicalFilterCondition {
	@Override
	public Cursor filter(Object target) {
		CursorListDataSource datasource = new CursorListDataSource();
		List<Expression> nonEvaluatedExpressions = null;

		for (int i = 0; i < this.filterConditions.size(); i++) {
			FilterCondition filterCondition = this.filterConditions.get(i);
			Cursor result = filterCondition.filter(target);

			// A null from an IndexPathFilterCondition is kept for the tail evaluation below, while
			// a null from any other kind of child adds nothing.
			if (result == null) {
				if (filterCondition instanceof IndexPathFilterCondition) {
					if (nonEvaluatedExpressions == null)
						nonEvaluatedExpressions = new ArrayList<Expression>();
					nonEvaluatedExpressions.add(((IndexPathFilterCondition) filterCondition).getBooleanExpression());
				}
			} else
				datasource.addCursor(result);
		}

		// The tail condition is built only when at least one index-path child returned null, so a
		// run where every child answered skips it.
		if (nonEvaluatedExpressions != null && nonEvaluatedExpressions.size() > 0) {
			BooleanExpression newExpr = new BooleanExpression(OperatorFactory.OR_OPERATOR, nonEvaluatedExpressions);
			ExpressionFilterCondition tailCondition = new ExpressionFilterCondition(newExpr, true);
			tailCondition.setPathFragment(this.pathFragmentExpr);

			Cursor result = tailCondition.filter(target);
			datasource.addCursor(result);
		}

		return super.filter(new Cursor(datasource));
	}

	@Override
	protected String getOperator() {
		return "or";
	}
}
