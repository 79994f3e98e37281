/*
 * Turns a named function call into a new FunctionCursorDataSource. Names map to data source
 * classes in a static registry, resolveRelation looks up the class and resolves the argument
 * expressions, and evaluate computes the arguments against the target and instantiates the class.
 * Registration must happen before resolveRelation, and resolveRelation must run before evaluate.
 */
package com.bt.platform.orientdb.query.expressions;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.FunctionCursorDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generate cursor from the function parameter
 */
public final class FunctionFragmentExpression extends Expression {
    /**
     * Shared by all instances; a later registration under the same name replaces the earlier
     * class.
     */
    private static Map<String, Class> functionDataSources = new HashMap<>();
    private String name;

    private List<Expression> functionParameterExprs;

    private Class functionDataSourceClass;

    public static void registerFunctionDataSource(String functionName, Class datasourceClass) {
        functionDataSources.put(functionName, datasourceClass);
    }

    public FunctionFragmentExpression() {
    }

    public FunctionFragmentExpression(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addFunctionParameter(Expression paramExpr) {
        if (functionParameterExprs == null) {
            functionParameterExprs = new ArrayList<>();
        }
        functionParameterExprs.add(paramExpr);
    }

    @Override
    public ClassDefinition resolveRelation(ClassDefinition parentClassDef) {
        // An unregistered name fails here with "Invalid function:" followed by the name.
        functionDataSourceClass = functionDataSources.get(name);
        if (functionDataSourceClass == null) {
            throw new RuntimeException("Invalid function:" + name);
        }
        if (functionParameterExprs != null) {
            for (int i = 0; i < functionParameterExprs.size(); i++) {
                functionParameterExprs.get(i).resolveRelation(parentClassDef);
            }
        }
        return parentClassDef;
    }

    @Override
    public Object evaluate(Object target) {
        // args stays null when no parameter was added, so the data source receives null rather
        // than an empty array.
        Object[] args = null;
        if (functionParameterExprs != null) {
            args = new Object[this.functionParameterExprs.size()];
            for (int i = 0; i < functionParameterExprs.size(); i++) {
                args[i] = functionParameterExprs.get(i).evaluate(target);
            }
        }
        try {
            // A fresh instance is built on every call through the no-argument constructor, and the
            // target must be an Iterator. Any failure here is wrapped with the function name,
            // including a class left unset because resolveRelation was not run.
            FunctionCursorDataSource functionDs = (FunctionCursorDataSource) functionDataSourceClass.newInstance();
            functionDs.setParameters((Iterator) target, args);
            return functionDs;
        } catch (Exception e) {
            throw new RuntimeException("Unable to create instance for function:" + name, e);
        }
    }

    @Override
    public String toString() {
        // Renders as name(a,b) with no spaces, or as name() when there are no parameters.
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        sb.append("(");
        if (functionParameterExprs != null) {
            for (int i = 0; i < functionParameterExprs.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(functionParameterExprs.get(i));
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
