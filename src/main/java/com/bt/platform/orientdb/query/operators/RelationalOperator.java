package com.bt.platform.orientdb.query.operators;

import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.orientdb.query.CursorDataSource;
import com.bt.platform.orientdb.query.expressions.PathExpression;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;
import com.orientechnologies.orient.core.metadata.schema.OType;

import java.util.List;

/**
 * Acts as the root class for all operators performing comparisons on values.
 */
public abstract class RelationalOperator extends BooleanOperator {

    private static final long serialVersionUID = 1L;

    /**
     * Evaluates the object values.
     * @param values The arguments of the expressions to be evaluated.
     * @return The boolean result of the evaluation.
     */
    @Override
    protected final boolean evaluateExpression(final Object... values) {
        return this.evaluate(values[0], values[1]);
    }

    /**
     * Indicates that the operator can be resolved through an index.
     * @return <code>true</code> if the operator can be resolved through an index.
     */
    public abstract boolean isIndexSupported();

    /**
     * Converts the parameter value to the type of the left hand side path property;
     * enum types are handled as strings.
     */
    public Object evaluateParameter(Object parameterValue)
    {
           PathExpression lhs = (PathExpression)expressions.get(0);
           PropertyDefinition propDef = lhs.getPathPropertyDefinition();
           Class type = propDef.getType();

           if(type.isEnum())
           {
               type=String.class;
               if(parameterValue.getClass().isEnum())
               {
                   return parameterValue.toString();
               }
           }

           return OType.convert(parameterValue, type);
    }

    /**
     * Evaluates the lhsValue and the rightValue
     * @param lhsValue The left hand side value.
     * @param rhsValue The right hand side value.
     * @return The boolean result of the evaluation.
     */
    protected abstract boolean evaluate(final Object lhsValue, final Object rhsValue);

    /**
     * Evaluates the operator with an index.
     * @param index   The index to use.
     * @param keys    The index keys.
     * @return The result cursor containing the identities of records matching the keys.
     */
    public abstract OIndexCursor evaluateIndex(OIndex index, List<Object> keys);

    /**
     * Evaluates the operator using a query source.
     * @param keys    The record identities considered as the important.
     * @return The result cursor containing the identities of records in the query source.
     */
    public CursorDataSource evaluateIdentity(List<Object> keys) {
        throw new UnsupportedOperationException("Not supported");
    }

}
