/*
 * Walks the expression repeatedly from a start target, depth first, returning each newly reached
 * record once. Each reached record gets its own child source pushed on a stack. Exhausted children
 * are popped, and visitedNodes stops cycles from looping.
 */
package com.bt.platform.orientdb.query;

import com.bt.platform.orientdb.query.expressions.PathFragmentExpression;
import com.bt.platform.utils.collections.Stack;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.HashSet;
import java.util.Set;

public final class RecursivePathExpressionDataSource
                         extends PathFragmentExpressionDataSource{

    private Stack<PathFragmentExpressionDataSource> stack = new Stack<PathFragmentExpressionDataSource>();
    
    private Set<OIdentifiable> visitedNodes = new HashSet<OIdentifiable>();
    /**
     * Constructor.
     */
    public RecursivePathExpressionDataSource(PathFragmentExpression expr) {
        super(expr);
    }

    public void setTarget(OIdentifiable target) {
        if (stack.isEmpty()) {
            visitedNodes.clear(); // a new target, not one reached from the current one
        }
        PathFragmentExpressionDataSource child = new PathFragmentExpressionDataSource(expression);
        child.setTarget(target);
        child.setNestedDataSource(nestedSource);
        stack.push(child);
    }
    
    @Override
    protected boolean hasNextRecord() {
        for (; !stack.isEmpty();) {
            PathFragmentExpressionDataSource pathDataSource = stack.peek();
            for (; pathDataSource.hasNext(); ) {
                currId = pathDataSource.next();
                // The start target itself is never marked, so a path leading back to it returns it
                // once more. For example, with A to B and B to A, starting at A yields B, then A.
                if (!visitedNodes.contains(currId) ) {// skip visited nodes to avoid cycles
                    visitedNodes.add(currId);
                    setTarget(currId);
                    return true;
                }
            }
            stack.pop();
        }
        return false;
    }

    /**
     * currId is not cleared here; the base class's own record holder stops it being returned
     * twice.
     */
    protected OIdentifiable nextRecord() {
        return currId;
    }
}
