/*
 * Combines child filter conditions under one logical operator that each subclass supplies through
 * getOperator. Conditions are stored in insertion order in a mutable list that callers can also
 * reach directly through getFilterConditions. A path fragment set on the group is pushed down to
 * every child present at that moment. toString renders the children joined by the operator inside
 * parentheses.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.PathFragmentExpression;

import java.util.ArrayList;
import java.util.List;

public abstract class LogicalFilterCondition extends FilterCondition {
	protected List<FilterCondition> filterConditions;

	public LogicalFilterCondition() {
		this.filterConditions = new ArrayList<FilterCondition>(4);
	}

	public List<FilterCondition> getFilterConditions() {
		return this.filterConditions;
	}

	/**
	 * Throws IndexOutOfBoundsException when no condition has been added yet.
	 */
	public FilterCondition getLastFilterCondition() {
		return this.filterConditions.get(this.filterConditions.size() - 1);
	}

	public void addFilterCondition(FilterCondition filterCondition) {
		this.filterConditions.add(filterCondition);
	}

	@Override
	public void setPathFragment(PathFragmentExpression expr) {
		// Only children already in the list receive the fragment, so conditions added afterwards
		// keep whatever fragment they had.
		super.setPathFragment(expr);
		for (int i = 0; i < this.filterConditions.size(); i++)
			this.filterConditions.get(i).setPathFragment(expr);
	}

	@Override
	public Cursor filter(Object target) {
		return super.filter(target);
	}

	@Override
	public String toString() {
		// With children a and b and operator op this builds "(a op b)"; an empty group renders as
		// "()".
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < this.filterConditions.size(); i++) {
			if (i > 0)
				sb.append(" ").append(this.getOperator()).append(" ");
			sb.append(this.filterConditions.get(i));
		}
		sb.append(")");
		return sb.toString();
	}

	protected abstract String getOperator();
}
