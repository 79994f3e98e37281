/*
 * Computes the records that satisfy every one of its child conditions. Index-backed conditions are
 * run first and their cursors intersected. Any index that cannot be used has its boolean
 * expression combined, together with a trailing expression condition, into one AND expression
 * filter. The list of conditions must not be empty, because the last entry is always inspected.
 */
package com.bt.platform.orientdb.query.filters;

import com.bt.platform.orientdb.query.Cursor;
import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.bt.platform.orientdb.query.expressions.Expression;
import com.bt.platform.orientdb.query.operators.OperatorFactory;

import java.util.ArrayList;
import java.util.List;

public final class AndFilterCondition extends LogicalFilterCondition {
	 
    /**
     * Each expression child is marked to filter on its target when it is added.
     */
    @Override
    public void addFilterCondition(FilterCondition filterCondition) {
		super.addFilterCondition(filterCondition);
		if (filterCondition instanceof ExpressionFilterCondition) {
			((ExpressionFilterCondition)filterCondition).setFilterOnTarget(true);
		}
	}
	
    @Override
    public Cursor filter(Object target) {
        ExpressionFilterCondition tailCondition = null;
        int indexfilterSize = filterConditions.size();
        // A trailing expression condition is held back and applied to the narrowed records instead
        // of being run against the target.
        FilterCondition lastCondition = filterConditions.get(filterConditions.size()-1);
        if (lastCondition instanceof ExpressionFilterCondition) {
             tailCondition = (ExpressionFilterCondition)lastCondition;
             indexfilterSize--;
        }
        
        Cursor cursor = new Cursor();
        List<Expression> nonEvaluatedExpressions = null;   
        for (int i=0; i < indexfilterSize; i++) {
		    FilterCondition filterCondition = filterConditions.get(i);
		    Cursor c = filterCondition.filter(target);
		    if (c == null) {
		        // Index was disabled or is being rebuilt.
		        // Create a Composite Boolean expression as a single ExpressionFilterCondition
		       if (filterCondition instanceof IndexPathFilterCondition) {
		           if (nonEvaluatedExpressions == null) {
		               nonEvaluatedExpressions = new ArrayList<Expression>();
		           }
		           nonEvaluatedExpressions.add(((IndexPathFilterCondition)filterCondition).getBooleanExpression());
		       } 
		    } else {
		        // An empty index result ends the loop at once, and the empty cursor also causes
		        // the tail filter to be skipped below.
		        if (c.size() == 0) {
		             cursor = c;
		             break;
		        }
		       
		        cursor.intersect(c);
		    
		        if (cursor.size() == 0) {
		            break;
		        }
		    } 
		}

        // No index gave records: the expressions filter the records of the relation
        boolean isScan = nonEvaluatedExpressions != null && nonEvaluatedExpressions.size() == indexfilterSize;

        // Apply all non-evaluated expressions as a single expression filter
        if (nonEvaluatedExpressions != null && nonEvaluatedExpressions.size() > 0) {
            if (tailCondition != null) {
                nonEvaluatedExpressions.add(tailCondition.getBooleanExpression());
            }
            BooleanExpression newExpr = new BooleanExpression(OperatorFactory.AND_OPERATOR, nonEvaluatedExpressions);
            tailCondition = new ExpressionFilterCondition(newExpr, true);
            tailCondition.setPathFragment(pathFragmentExpr);
            // The combined filter works on the target only in the scan case, where no index
            // produced a cursor to narrow.
            tailCondition.setFilterOnTarget(!isScan);
            
        }

		if (isScan) {
		    cursor = tailCondition.filter(target);
		} else if (cursor.size() > 0 && tailCondition != null) {
		    cursor = tailCondition.filter(cursor);
		}
		
		return super.filter(cursor);
	}

	@Override
	protected String getOperator() {
		return "and";
	}
}
