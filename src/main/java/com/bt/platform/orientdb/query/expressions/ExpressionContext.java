/*
 * Holds per-thread query evaluation state: positional parameters, a stack of current target
 * records and flags that disable indexes. current() returns the instance stored in the ThreadLocal
 * for the calling thread, or null if none was set there.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.utils.collections.Stack;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExpressionContext {

    static ThreadLocal<ExpressionContext> ctx = new ThreadLocal<>();

    public static ExpressionContext current() {
        return ctx.get();
    }

    private Object[] parameters;

    private Stack<OIdentifiable> targetStack = new Stack<>();

    private Map<String, TargetContext> targetContexts = new HashMap<>();

    private boolean isAllIndexesDisabled;

    private Set<String> disabledIndexes = null;

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] params) {
        parameters = params;
    }

    public void pushTarget(OIdentifiable id) {
        System.out.println("Push:" + id);
        targetStack.push(id);
    }

    /**
     * Removes the most recently pushed record, so pushes and pops must be paired for peekTarget to
     * return the enclosing target afterward.
     */
    public OIdentifiable popTarget() {
        OIdentifiable id = targetStack.pop();
        System.out.println("Pop:" + id);
        return id;
    }

    public OIdentifiable peekTarget() {
        return targetStack.peek();
    }

    public TargetContext getTargetContext(String targetName) {
        return targetContexts.get(targetName);
    }

    public void disableIndex(String indexName) {
        if (disabledIndexes == null) {
            disabledIndexes = new HashSet<String>();
        }
        disabledIndexes.add(indexName);
    }

    public void disableAllIndexes() {
        isAllIndexesDisabled = true;
    }


    /**
     * True when disableAllIndexes was called, or when this exact name was passed to disableIndex.
     * The set stays null until the first such call.
     */
    public boolean isIndexDisabled(String indexName) {
        return isAllIndexesDisabled || (disabledIndexes != null && disabledIndexes.contains(indexName));
    }
}
