/*
 * Turns a filter's path-expression string into a PathExpression resolved against a class,
 * optionally rewrites each fragment's filter condition so indexes can be used, and caches the
 * result per class, analyse flag and string. createPathExpression parses and resolves the string
 * under a lock on the shared cache, then runs the analysis. During analysis a target-equality
 * condition through the inverse relation is added to each fragment's condition and removed
 * afterwards. Boolean trees are split by AND, OR, NOT and relational operators. Relational
 * conditions are matched to indexes, range pairs on one property are merged into BETWEEN, and
 * whatever cannot use an index is gathered into one expression condition.
 */
package com.bt.platform.orientdb.query;

import com.bt.platform.domain.model.graph.FilterExpression;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.IndexDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.orientdb.query.expressions.BooleanExpression;
import com.bt.platform.orientdb.query.expressions.Expression;
import com.bt.platform.orientdb.query.expressions.ParameterExpression;
import com.bt.platform.orientdb.query.expressions.PathExpression;
import com.bt.platform.orientdb.query.expressions.PathFragmentExpression;
import com.bt.platform.orientdb.query.expressions.RelationFragmentExpression;
import com.bt.platform.orientdb.query.filters.AndFilterCondition;
import com.bt.platform.orientdb.query.filters.ExpressionFilterCondition;
import com.bt.platform.orientdb.query.filters.FilterCondition;
import com.bt.platform.orientdb.query.filters.IndexFilterCondition;
import com.bt.platform.orientdb.query.filters.IndexPathFilterCondition;
import com.bt.platform.orientdb.query.filters.LogicalFilterCondition;
import com.bt.platform.orientdb.query.filters.OrFilterCondition;
import com.bt.platform.orientdb.query.operators.AndOperator;
import com.bt.platform.orientdb.query.operators.BetweenOperator;
import com.bt.platform.orientdb.query.operators.BooleanOperator;
import com.bt.platform.orientdb.query.operators.EqualsOperator;
import com.bt.platform.orientdb.query.operators.GreaterThanOperator;
import com.bt.platform.orientdb.query.operators.GreaterThanOrEqualsOperator;
import com.bt.platform.orientdb.query.operators.LessThanOperator;
import com.bt.platform.orientdb.query.operators.LessThanOrEqualsOperator;
import com.bt.platform.orientdb.query.operators.LogicalOperator;
import com.bt.platform.orientdb.query.operators.NotOperator;
import com.bt.platform.orientdb.query.operators.Operator;
import com.bt.platform.orientdb.query.operators.OperatorFactory;
import com.bt.platform.orientdb.query.operators.OrOperator;
import com.bt.platform.orientdb.query.operators.RelationalOperator;
import com.bt.platform.orientdb.query.operators.TargetEqualityOperator;
import com.bt.platform.orientdb.query.parser.PathExpressionParser;
import com.bt.platform.utils.cache.Cache;
import com.bt.platform.utils.cache.CacheManager;
import com.bt.platform.utils.logger.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Singleton holding the shared expression cache; every analysis method is private and is reached
 * only through createPathExpression.
 */
public final class PathExpressionFactory
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static PathExpressionFactory instance = new PathExpressionFactory();

    private Logger logger = Logger.getLogger(PathExpressionFactory.class);

    /**
     * Maps the key built by getExpressionHash to an AnalyzedPathExpression; the same object is the
     * monitor that serialises parsing.
     */
    private Cache expressionCache;

    public static PathExpressionFactory getInstance()
    {
        return instance;
    }

    private PathExpressionFactory()
    {
        expressionCache = CacheManager.getInstance().getCache("GraphExpressionCache");
    }

    /**
     * Returns the cached tree for this class, analyse flag and string, or parses, resolves and (if
     * requested) analyses it and caches it; any failure in that work is rethrown as a
     * RuntimeException that names the filter expression.
     */
    public PathExpression createPathExpression(ClassDefinition classDef, FilterExpression filterExpr)
    {
        Object exprHash = getExpressionHash(classDef, filterExpr);
        // check in expression cache
        AnalyzedPathExpression analyzedPathExpr = (AnalyzedPathExpression) expressionCache.get(exprHash);

        if (analyzedPathExpr == null)
        {
            // lock so that an expression is parsed and analysed only once
            synchronized (expressionCache)
            {
                // Read again inside the lock: another thread may have stored the entry while this
                // one waited, and without this check the string would be parsed a second time.
                analyzedPathExpr = (AnalyzedPathExpression) expressionCache.get(exprHash);
                if (analyzedPathExpr == null)
                {
                    try
                    {
                        String pathExpression = filterExpr.getPathExpression();
                        PathExpressionParser parser = new PathExpressionParser(new StringReader(pathExpression));
                        PathExpression pathExpr = parser.parse();

                        if (logger.isDebugEnabled())
                        {
                            logger.debug("PathExpression:" + pathExpr);
                        }

                        // resolve all relations and properties in path expression
                        pathExpr.resolveRelation(classDef);

                        // Analysis runs only after relations are resolved, as it reads the
                        // fragments' property and inverse-relation definitions.
                        if (filterExpr.isAnalyze())
                        {
                            analyseFilterCondition(pathExpr);
                        }

                        // Both fields get the same object: analysis changes fragment conditions in
                        // place, so no separate unanalysed copy exists.
                        analyzedPathExpr = new AnalyzedPathExpression(pathExpr, pathExpr);

                        // Stored only on success; a failed parse leaves no entry, so the next call
                        // tries again.
                        expressionCache.put(exprHash, analyzedPathExpr);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException("Unable to create PathExpression:" + filterExpr, e);
                    }
                }

            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Analyzed PathExpression:" + analyzedPathExpr.analyzedExpression);
        }

        return analyzedPathExpr.analyzedExpression;
    }

    /**
     * Arrays.asList compares element by element, so equal class definitions, flags and strings map
     * to one entry; the flag is part of the key because the same string yields a different tree
     * when analysed.
     */
    private Object getExpressionHash(ClassDefinition classDef, FilterExpression expression)
    {
        // the tree is resolved against the class (of the loaded schema) and analysed or not
        return Arrays.asList(classDef, expression.isAnalyze(), expression.getPathExpression());
    }

    /**
     * Walks each fragment of the path and rewrites its filter condition for index use where a
     * target condition can be added; fragments without a condition, without an inverse relation,
     * or whose condition is not an expression condition keep it untouched.
     */
    private void analyseFilterCondition(PathExpression pathExpression)
    {
        List<PathFragmentExpression> pathFrags = pathExpression.getFragments();

        if (pathFrags != null)
        {
            for (int i = 0; i < pathFrags.size(); i++)
            {
                PathFragmentExpression pathFrag = pathFrags.get(i);

                FilterCondition condition = pathFrag.getFilterCondition();

                if (condition != null)
                {
                    // an index finds records of the whole class: the target condition (through the
                    // inverse relation) keeps those of the target, so without it no index is used
                    if (addTargetCondition(condition, pathFrag))
                    {
                        analyseFilterCondition(condition, pathFrag);
                        // Reads the fragment's condition again because analysis has replaced it;
                        // the target condition is only stripped if the result is still a plain
                        // expression condition.
                        removeTargetCondition(pathFrag.getFilterCondition());
                    }
                }
            }
        }
    }

    /**
     * Adds a target equality (inverse-relation path equals the target parameter) to an expression
     * condition and returns true; returns false, changing nothing, when the fragment has no
     * inverse relation or the condition is not an ExpressionFilterCondition. An existing AND gets
     * the target as its first child, otherwise the condition becomes AND(target, existing);
     * removeTargetCondition looks only at that first position.
     */
    private boolean addTargetCondition(FilterCondition condition, PathFragmentExpression fragment)
    {
        List<Expression> exprs = new ArrayList<Expression>(2);
        if (fragment.getInverseRelationDefinition() != null)
        {
            RelationFragmentExpression inverseFragment = new RelationFragmentExpression(fragment.getInverseRelationDefinition(), null);
            exprs.add(new PathExpression(inverseFragment));
            exprs.add(ParameterExpression.parameterTarget());
            BooleanExpression targetExpr = new BooleanExpression(new TargetEqualityOperator(), exprs);

            if (condition instanceof ExpressionFilterCondition)
            {
                ExpressionFilterCondition exprCondition = (ExpressionFilterCondition) condition;
                BooleanExpression existingExpr = exprCondition.getBooleanExpression();

                BooleanOperator operator = existingExpr.getOperator();
                if (operator instanceof AndOperator)
                {
                    existingExpr.addFirstExpression(targetExpr);
                }
                else
                {
                    BooleanExpression newExpr = new BooleanExpression(OperatorFactory.AND_OPERATOR, targetExpr, existingExpr);
                    exprCondition.setBooleanExpression(newExpr);
                }

                return true;
            }
        }

        return false;

    }

    /**
     * Undoes addTargetCondition: if the condition is an AND whose first child uses
     * TargetEqualityOperator, that child is dropped. With two children the AND collapses to the
     * other one, e.g. AND(target, x > ?) becomes x > ?; with more children it just loses the
     * first. Any other shape is left as is.
     */
    private void removeTargetCondition(FilterCondition filterCondition)
    {
        if (filterCondition instanceof ExpressionFilterCondition)
        {
            BooleanExpression expr = ((ExpressionFilterCondition) filterCondition).getBooleanExpression();

            BooleanOperator operator = expr.getOperator();
            if (operator instanceof AndOperator)
            {
                // Every child of the AND is taken to be a BooleanExpression here; another type
                // would fail the cast.
                BooleanExpression firstExpr = (BooleanExpression) expr.getExpressions().get(0);
                BooleanOperator innerOperator = firstExpr.getOperator();
                if (innerOperator instanceof TargetEqualityOperator)
                {
                    List<Expression> childExprs = expr.getExpressions();

                    if (childExprs.size() == 2)
                    {
                        BooleanExpression newExpr = (BooleanExpression) expr.getExpressions().get(1);
                        ((ExpressionFilterCondition) filterCondition).setBooleanExpression(newExpr);
                    }
                    else
                    {
                        expr.removeFirstExpression();
                    }
                }
            }
        }
    }

    /**
     * Handles an expression condition not yet analysed: first the paths nested inside its boolean
     * children get their own fragment analysis, then the condition itself is rebuilt into index
     * and expression conditions and set back on the fragment.
     */
    private void analyseFilterCondition(FilterCondition condition, PathFragmentExpression pathFrag)
    {
        if (condition instanceof ExpressionFilterCondition && !((ExpressionFilterCondition) condition).isAnalyzed())
        {
            BooleanExpression expr = ((ExpressionFilterCondition) condition).getBooleanExpression();
            List<Expression> expressions = expr.getExpressions();
            for (int j = 0; j < expressions.size(); j++)
            {
                Expression e = expressions.get(j);
                if (e instanceof BooleanExpression)
                {
                    analyseFilterCondition((BooleanExpression) e);
                }
                else if (e instanceof PathExpression)
                {
                    PathExpression pathExpr = (PathExpression) e;
                    for (int i = 0; i < pathExpr.getFragments().size(); i++)
                    {
                        PathFragmentExpression childPathFrag = pathExpr.getFragments().get(i);
                        childPathFrag.getFilterCondition();
                    }
                }
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Analyzing condition:" + condition);
            }

            FilterCondition newCondition = analyseFilterCondition((ExpressionFilterCondition) condition);
            pathFrag.setFilterCondition(newCondition);
        }
    }

    /**
     * Depth-first walk over a boolean tree that runs the fragment analysis on every PathExpression
     * it reaches, so conditions inside sub-paths are rewritten too; the boolean tree itself is not
     * changed here.
     */
    private void analyseFilterCondition(BooleanExpression expr)
    {
        List<Expression> expressions = expr.getExpressions();
        for (int j = 0; j < expressions.size(); j++)
        {
            Expression e = expressions.get(j);
            if (e instanceof BooleanExpression)
            {
                analyseFilterCondition((BooleanExpression) e);
            }
            else if (e instanceof PathExpression)
            {
                PathExpression pathExpr = (PathExpression) e;
                analyseFilterCondition(pathExpr);
            }
        }
    }

    /**
     * Takes the fragment from the condition itself, not from the caller.
     */
    private FilterCondition analyseFilterCondition(ExpressionFilterCondition input)
    {
        BooleanExpression booleanExpr = input.getBooleanExpression();
        return analyseFilterCondition(booleanExpr, input.getPathFragment());
    }

    /**
     * Dispatches on the root operator: AND and OR are split into their children, NOT stays one
     * expression condition, and any non-logical operator is handled as relational. The resulting
     * condition is tied to the given fragment.
     */
    private FilterCondition analyseFilterCondition(BooleanExpression booleanExpression, PathFragmentExpression pathFrag)
    {
        BooleanOperator operator = booleanExpression.getOperator();
        FilterCondition filterCondition = null;
        if (operator instanceof LogicalOperator)
        {
            List<Expression> childExprs = booleanExpression.getExpressions();
            if (operator instanceof AndOperator)
            {
                filterCondition = analyseAndExpression(childExprs, pathFrag);
            }
            else if (operator instanceof OrOperator)
            {
                filterCondition = analyseOrExpression(childExprs, pathFrag);
            }
            else if (operator instanceof NotOperator)
            {
                // no index is applied for the NOT operator
                filterCondition = new ExpressionFilterCondition(booleanExpression, true);
            }
        }
        else
        {
            filterCondition = analyseRelationalExpression(booleanExpression);
        }
        filterCondition.setPathFragment(pathFrag);
        return filterCondition;
    }

    /**
     * Builds an OR: children whose analysis yields an index or logical condition join one
     * OrFilterCondition, while children with no operator and those that fall back to expression
     * conditions are pooled into one OR expression condition added last. If nothing is indexed the
     * result is just that expression condition. E.g. a = ? OR b = ? with an index only on a gives
     * Or(index(a), expr(b = ?)).
     */
    private FilterCondition analyseOrExpression(List<Expression> expressions, PathFragmentExpression pathFrag)
    {
        FilterCondition filterCondition = null;
        List<Expression> nonIndexedExprs = new ArrayList<Expression>();
        for (int i = 0; i < expressions.size(); i++)
        {
            BooleanExpression childExpr = (BooleanExpression) expressions.get(i);
            Operator operator = childExpr.getOperator();

            // A child without an operator cannot be analysed and is kept as an expression.
            if (operator == null)
            {
                nonIndexedExprs.add(childExpr);
            }
            else if (operator instanceof LogicalOperator)
            {
                FilterCondition childFilterCond = analyseFilterCondition(childExpr, pathFrag);
                // add if non-indexed
                filterCondition = addOrFilterCondition(filterCondition, childFilterCond, nonIndexedExprs);
            }
            else
            {
                FilterCondition childFilterCond = analyseFilterCondition(childExpr, pathFrag);
                // add if non-indexed
                filterCondition = addOrFilterCondition(filterCondition, childFilterCond, nonIndexedExprs);

            }
        }

        // finally add all non-indexed expressions
        if (nonIndexedExprs.size() > 0)
        {
            BooleanExpression orExpr = nonIndexedExprs.size() == 1 ? (BooleanExpression) nonIndexedExprs.get(0) : new BooleanExpression(
                    OperatorFactory.OR_OPERATOR, nonIndexedExprs);
            ExpressionFilterCondition exprCond = new ExpressionFilterCondition(orExpr, true);
            if (filterCondition != null)
            {
                ((LogicalFilterCondition) filterCondition).addFilterCondition(exprCond);
            }
            else
            {
                filterCondition = exprCond;
            }
        }

        return filterCondition;
    }

    /**
     * The OrFilterCondition is created on the first indexed child, so the caller must keep the
     * returned value.
     */
    private FilterCondition addOrFilterCondition(FilterCondition condition, FilterCondition childFilterCond, List<Expression> nonIndexedExprs)
    {
        if (childFilterCond instanceof ExpressionFilterCondition)
        {
            nonIndexedExprs.add(((ExpressionFilterCondition) childFilterCond).getBooleanExpression());
        }
        else
        {
            if (condition == null)
            {
                condition = new OrFilterCondition();
            }
            ((LogicalFilterCondition) condition).addFilterCondition(childFilterCond);
        }
        return condition;
    }

    /**
     * Splits AND children into four groups: no operator (kept as expression), logical (analysed
     * recursively), relational on a one-fragment path (matched together against the indexes of one
     * class) and relational on a longer path (each matched alone against the class of its final
     * property). Index and logical conditions are collected in one AndFilterCondition, and
     * everything unindexed is appended as one AND expression condition.
     */
    private FilterCondition analyseAndExpression(List<Expression> expressions, PathFragmentExpression pathFrag)
    {

        FilterCondition filterCondition = null;
        List<Expression> nonIndexedExprs = new ArrayList<Expression>();
        List<BooleanExpression> logicalExpressions = new ArrayList<BooleanExpression>();
        List<BooleanExpression> multiPathBooleanExpressions = new ArrayList<BooleanExpression>();
        List<ClassDefinition> multiPathClassDefs = new ArrayList<ClassDefinition>();
        List<BooleanExpression> relationalExpressions = new ArrayList<BooleanExpression>();

        ClassDefinition classDef = null;
        for (int i = 0; i < expressions.size(); i++)
        {
            BooleanExpression childExpr = (BooleanExpression) expressions.get(i);
            Operator operator = childExpr.getOperator();

            if (operator == null)
            {
                nonIndexedExprs.add(childExpr);
            }
            else if (operator instanceof LogicalOperator)
            {
                logicalExpressions.add(childExpr);
            }
            else
            {
                // The left operand of a relational expression is its path; the class of the path's
                // final property is the one whose indexes are tried.
                PathExpression pathExpr = (PathExpression) childExpr.getExpressions().get(0);
                if (pathExpr.getFragments().size() == 1)
                {
                    // Taken from the last one-fragment child; all of them are then matched against
                    // this single class.
                    classDef = pathExpr.getPathPropertyDefinition().getClassDefinition();
                    relationalExpressions.add(childExpr);
                }
                else
                {
                    multiPathClassDefs.add(pathExpr.getPathPropertyDefinition().getClassDefinition());
                    multiPathBooleanExpressions.add(childExpr);
                }
            }
        }

        if (relationalExpressions.size() > 0)
        {
            // Merged first so a lower and an upper bound on one property become a single BETWEEN
            // that one index key can serve.
            relationalExpressions = mergeExpressions(relationalExpressions);

            List<IndexPathFilterCondition> indexConditions = analyseAndExpressionIndexes(classDef, relationalExpressions, nonIndexedExprs);

            filterCondition = addAndFilterCondition(filterCondition, indexConditions);
        }

        // if there are logical expressions, find the index for them
        if (logicalExpressions.size() > 0)
        {
            for (int i = 0; i < logicalExpressions.size(); i++)
            {
                // A result that is only an expression condition is flattened into the unindexed
                // list instead of being kept as a separate child.
                FilterCondition cond = analyseFilterCondition(logicalExpressions.get(i), pathFrag);
                if (cond instanceof ExpressionFilterCondition)
                {
                    nonIndexedExprs.add(((ExpressionFilterCondition) cond).getBooleanExpression());
                }
                else
                {
                    // The index conditions above may already have created the AND; otherwise it is
                    // created here.
                    if (filterCondition == null)
                    {
                        filterCondition = new AndFilterCondition();
                    }
                    ((LogicalFilterCondition) filterCondition).addFilterCondition(cond);
                }
            }
        }

        // check if there are multi-path property, try to use index
        if (multiPathBooleanExpressions.size() > 0)
        {
            for (int i = 0; i < multiPathBooleanExpressions.size(); i++)
            {
                ClassDefinition multipathClassDef = multiPathClassDefs.get(i);
                // One expression at a time, since each longer path may end in a different class.
                List<IndexPathFilterCondition> indexConditions = analyseAndExpressionIndexes(multipathClassDef,
                        Collections.singletonList(multiPathBooleanExpressions.get(i)), nonIndexedExprs);
                filterCondition = addAndFilterCondition(filterCondition, indexConditions);

            }
        }

        if (nonIndexedExprs.size() > 0)
        {
            // A single leftover keeps its own expression; several are wrapped in one AND.
            BooleanExpression andExpr = nonIndexedExprs.size() == 1 ? (BooleanExpression) nonIndexedExprs.get(0) : new BooleanExpression(
                    OperatorFactory.AND_OPERATOR, nonIndexedExprs);
            ExpressionFilterCondition exprCond = new ExpressionFilterCondition(andExpr, true);
            if (filterCondition != null)
            {
                ((LogicalFilterCondition) filterCondition).addFilterCondition(exprCond);
            }
            else
            {
                filterCondition = exprCond;
            }
        }

        return filterCondition;
    }

    /**
     * Groups one-fragment relational expressions by property in first-seen order, keeping only the
     * first expression per property and operator. A property with two operators must form a range
     * and becomes one BETWEEN whose parameters are ordered lower then upper, whatever order they
     * came in; any other pair, such as equals with less-than, or more than two operators, throws.
     * E.g. age < :max AND age >= :min gives BETWEEN [:min, :max], left inclusive, right exclusive.
     */
    private List<BooleanExpression> mergeExpressions(List<BooleanExpression> relationExpressions)
    {
        Map<PropertyDefinition, List<BooleanExpression>> exprs = new LinkedHashMap<PropertyDefinition, List<BooleanExpression>>();
        for (int i = 0; i < relationExpressions.size(); i++)
        {
            BooleanExpression boolExpr = relationExpressions.get(i);
            PathExpression pathExpr = (PathExpression) boolExpr.getExpressions().get(0);
            PropertyDefinition propDef = pathExpr.getPathPropertyDefinition();
            Operator oper = boolExpr.getOperator();

            List<BooleanExpression> boolExprs = exprs.get(propDef);
            if (boolExprs == null)
            {
                boolExprs = new ArrayList<BooleanExpression>();
                exprs.put(propDef, boolExprs);
            }

            boolean exists = false;
            for (int j = 0; j < boolExprs.size(); j++)
            {
                Operator existing = boolExprs.get(j).getOperator();
                if (existing.equals(oper))
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
            {
                boolExprs.add(boolExpr);
            }
        }

        List<BooleanExpression> resultExprs = new ArrayList<BooleanExpression>();
        for (Map.Entry<PropertyDefinition, List<BooleanExpression>> entry : exprs.entrySet())
        {
            PropertyDefinition propDef = entry.getKey();
            List<BooleanExpression> booleanexprs = entry.getValue();
            if (booleanexprs.size() == 2)
            {
                PathExpression pathExpr = (PathExpression) booleanexprs.get(0).getExpressions().get(0);
                Operator oper1 = booleanexprs.get(0).getOperator();
                Operator oper2 = booleanexprs.get(1).getOperator();

                // extract parameter expressions
                ParameterExpression rhs1 = (ParameterExpression) booleanexprs.get(0).getExpressions().get(1);
                ParameterExpression rhs2 = (ParameterExpression) booleanexprs.get(1).getExpressions().get(1);
                // Upper bound given first: the second expression holds the lower bound, so its
                // parameter goes first and its operator sets left inclusiveness.
                if ((oper1 instanceof LessThanOperator || oper1 instanceof LessThanOrEqualsOperator)
                        && (oper2 instanceof GreaterThanOperator || oper2 instanceof GreaterThanOrEqualsOperator))
                {
                    BetweenOperator operator = new BetweenOperator();
                    operator.setLeftInclusive(oper2 instanceof GreaterThanOrEqualsOperator);
                    operator.setRightInclusive(oper1 instanceof LessThanOrEqualsOperator);
                    ParameterExpression rhs = ParameterExpression.parameterIndex(new ParameterExpression[] { rhs2, rhs1 });
                    resultExprs.add(new BooleanExpression(operator, pathExpr, rhs));
                }
                else if ((oper1 instanceof GreaterThanOperator || oper1 instanceof GreaterThanOrEqualsOperator)
                        && (oper2 instanceof LessThanOperator || oper2 instanceof LessThanOrEqualsOperator))
                {
                    // Lower bound given first: parameters keep their given order.
                    BetweenOperator operator = new BetweenOperator();
                    operator.setLeftInclusive(oper1 instanceof GreaterThanOrEqualsOperator);
                    operator.setRightInclusive(oper2 instanceof LessThanOrEqualsOperator);
                    ParameterExpression rhs = ParameterExpression.parameterIndex(new ParameterExpression[] { rhs1, rhs2 });
                    resultExprs.add(new BooleanExpression(operator, pathExpr, rhs));
                }
                else
                {
                    throw new RuntimeException("Multiple operators defined for same property:" + propDef);
                }
            }
            else if (booleanexprs.size() > 2)
            {
                throw new RuntimeException("Multiple operators defined for same property:" + propDef);
            }
            else
            {
                BooleanExpression expr = booleanexprs.get(0);
                resultExprs.add(expr);
            }
        }

        return resultExprs;
    }

    /**
     * Appends index conditions to the AND, creating it on the first one; the given condition must
     * be null or an AndFilterCondition, which holds in analyseAndExpression. With an empty list
     * the condition comes back unchanged, possibly null.
     */
    private FilterCondition addAndFilterCondition(FilterCondition condition, List<IndexPathFilterCondition> indexConditions)
    {
        if (indexConditions.size() > 0)
        {
            if (condition == null)
            {
                condition = new AndFilterCondition();
            }

            for (int i = 0; i < indexConditions.size(); i++)
            {
                ((AndFilterCondition) condition).addFilterCondition(indexConditions.get(i));
            }
        }
        return condition;
    }

    /**
     * Gives an index condition only when the operator supports indexes, the path's final property
     * leads some index and a reverse path can be built; in every other case, including a null
     * operator, the expression stays an expression condition.
     */
    private FilterCondition analyseRelationalExpression(BooleanExpression expression)
    {
        RelationalOperator operator = (RelationalOperator) expression.getOperator();
        FilterCondition indexFilterCond = null;

        if (operator != null && operator.isIndexSupported())
        {
            // lhs of expression is PathExpression
            PathExpression lhs = (PathExpression) expression.getExpressions().get(0);
            // rhs of expression is ParameterExpression
            ParameterExpression rhs = (ParameterExpression) expression.getExpressions().get(1);

            // get property definition of the path
            PropertyDefinition propDef = lhs.getPathPropertyDefinition();

            // For a single condition only the index's leading key is used.
            IndexDefinition indexDef = findIndex(propDef);
            if (indexDef != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using index:" + indexDef + " for expression:" + expression);
                }

                IndexFilterCondition indexCondition = new IndexFilterCondition(indexDef, operator, rhs);
                indexFilterCond = new IndexPathFilterCondition(indexCondition, expression);
                // add reverse path
                if (!addReversePath((IndexPathFilterCondition) indexFilterCond, lhs))
                {
                    // Without a full chain of inverse relations the index results cannot be led
                    // back along the path, so the index is given up.
                    indexFilterCond = null;
                }
            }
        }
        if (indexFilterCond == null)
        {
            indexFilterCond = new ExpressionFilterCondition(expression, true);
        }

        return indexFilterCond;
    }

    /**
     * Appends the inverse relations that lead from records found by the index back to the path's
     * starting class, walking the path backwards; the last fragment is the indexed property and
     * needs no step. For r1.r2.r3.p it adds inverse(r3) and inverse(r2), each with that fragment's
     * filter condition, then r1's inverse with no condition. Returns false as soon as an inverse
     * is missing; steps already added stay, but both callers then discard the condition. A
     * one-fragment path adds nothing and returns true.
     */
    private boolean addReversePath(IndexPathFilterCondition indexPathCondition, PathExpression pathExpr)
    {
        List<PathFragmentExpression> pathFragExprs = pathExpr.getFragments();

        // add inverse path fragments of the relations after the first (whose inverse comes last)
        int lastSize = pathFragExprs.size() - 2;

        if (lastSize > 0)
        {
            for (int i = lastSize; i > 0; i--)
            {
                PathFragmentExpression pathFrag = pathFragExprs.get(i);
                // Each middle fragment is taken to be a relation fragment; another type would fail
                // the cast.
                RelationDefinition relationDef = (RelationDefinition) pathFrag.getRelationDefinition();
                RelationDefinition inverseRelation = relationDef.getInverseRelation();
                if (inverseRelation == null)
                {
                    return false;
                }

                PathFragmentExpression reversePath = new RelationFragmentExpression(inverseRelation, pathFrag.getFilterCondition());
                indexPathCondition.addPathFragment(reversePath);
            }
        }
        if (pathFragExprs.size() > 1)
        {
            // add inverse relation path
            RelationDefinition inverseRelation = pathExpr.getFirstFragment().getInverseRelationDefinition();
            if (inverseRelation == null)
            {
                return false;
            }
            PathFragmentExpression reversePath = new RelationFragmentExpression(inverseRelation, null);
            indexPathCondition.addPathFragment(reversePath);
        }
        return true;
    }

    /**
     * Index names come smallest key first, so an index on the property alone wins over a compound
     * one starting with it; returns null when the class lists no indexes or none starts with the
     * property.
     */
    private IndexDefinition findIndex(PropertyDefinition propDef)
    {
        ClassDefinition classDef = propDef.getClassDefinition();

        Set<String> indexNames = classDef.getIndexNamesOrderedByKeySizeAsc();
        if (indexNames != null)
        {
            for (String indexName : indexNames)
            {
                IndexDefinition indexDef = classDef.getIndexDefinition(indexName);
                if (indexDef.getFirstPropertyDefinition().equals(propDef))
                {
                    return indexDef;
                }
            }
        }
        return null;
    }

    /**
     * Chooses indexes for an AND of relational expressions on one class. Indexes are tried largest
     * first; each matches the longest key prefix covered by equals, where a non-equals operator
     * ends the prefix after including its property. A match is exact when it covers the whole key.
     * A match whose property names all lie in an already chosen index is dropped, unless it is
     * exact, the same size, and the chosen one is not exact, in which case it replaces that one.
     */
    private List<IndexPathFilterCondition> analyseAndExpressionIndexes(ClassDefinition classDef, List<BooleanExpression> expressions,
            List<Expression> nonIndexExprs)
    {
        // indexes with the largest number of properties come first
        Set<String> indexNames = classDef.getIndexNamesOrderedByKeySizeDesc();
        logger.debug("Using indexes:" + indexNames + " for expressions:" + expressions);

        Map<String, Set<String>> selectedIndexes = new LinkedHashMap<String, Set<String>>();
        Map<String, List<BooleanExpression>> selectedExprIndexes = new LinkedHashMap<String, List<BooleanExpression>>();
        Set<Expression> nonIndexedExpressions = new LinkedHashSet<Expression>(expressions);

        Set<String> exactMatchIndexes = new HashSet<String>();

        if (indexNames != null)
        {
            for (String indexName : indexNames)
            {
                IndexDefinition indexDef = classDef.getIndexDefinition(indexName);
                List<PropertyDefinition> propertyDefs = indexDef.getPropertyDefinitions();

                Set<String> propertyNames = new LinkedHashSet<String>(4);
                List<BooleanExpression> selectedExprs = new ArrayList<BooleanExpression>(4);
                boolean isExactMatch = true;
                for (int i = 0; i < propertyDefs.size(); i++)
                {
                    PropertyDefinition propDef = propertyDefs.get(i);
                    BooleanExpression expression = getExpressionContainingProperty(propDef, expressions);
                    if (expression != null)
                    {
                        Operator operator = expression.getOperator();
                        propertyNames.add(propDef.getName());
                        selectedExprs.add(expression);
                        // Removed even if this index is later dropped; the expression then stays
                        // covered by the index that made this one redundant.
                        nonIndexedExpressions.remove(expression);
                        if (!(operator instanceof EqualsOperator))
                        {
                            // A range on the last key still counts as exact; on an earlier key the
                            // later keys stay unused.
                            if (i < propertyDefs.size() - 1)
                            {
                                isExactMatch = false;
                            }
                            break;
                        }
                    }
                    else
                    {
                        isExactMatch = false;
                        break;
                    }
                }

                if (propertyNames != null && propertyNames.size() > 0)
                {
                    if (isExactMatch)
                    {
                        exactMatchIndexes.add(indexName);
                    }

                    // E.g. indexes (a,b,c), (a,b), (a) with a = ? and b > ?: (a,b,c) matches {a,b}
                    // not exactly; (a,b) matches {a,b} exactly and replaces it; (a) matches {a},
                    // is already covered and is dropped, leaving only (a,b).
                    boolean exists = false;
                    String replaceIndex = null;
                    for (Map.Entry<String, Set<String>> entry : selectedIndexes.entrySet())
                    {
                        String indexNameEntry = entry.getKey();
                        Set<String> existingPropNames = entry.getValue();
                        boolean isCompleteMatch = true;
                        for (String propName : propertyNames)
                        {
                            if (!existingPropNames.contains(propName))
                            {
                                isCompleteMatch = false;
                                break;
                            }
                        }

                        if (isCompleteMatch)
                        {
                            if (isExactMatch && existingPropNames.size() == propertyNames.size() && !exactMatchIndexes.contains(indexNameEntry))
                            {
                                replaceIndex = indexNameEntry;
                                break;
                            }
                            else
                            {
                                exists = true;
                                break;
                            }
                        }

                    }

                    if (!exists)
                    {
                        if (replaceIndex != null)
                        {
                            selectedIndexes.remove(replaceIndex);
                            selectedExprIndexes.remove(replaceIndex);
                        }
                        selectedIndexes.put(indexName, propertyNames);
                        selectedExprIndexes.put(indexName, selectedExprs);
                    }
                }
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Selected indexes:" + selectedIndexes + " for expressions:" + expressions);
        }

        // Expressions no chosen index reached go to the caller's list, which
        // getIndexFilterCondition may extend further.
        nonIndexExprs.addAll(nonIndexedExpressions);

        return getIndexFilterCondition(classDef, selectedExprIndexes, nonIndexExprs);

    }

    /**
     * Returns the first index-capable expression whose path ends in the given property, or null;
     * after mergeExpressions a one-fragment list holds at most one per property.
     */
    private BooleanExpression getExpressionContainingProperty(PropertyDefinition propDef, List<BooleanExpression> expressions)
    {
        for (int i = 0; i < expressions.size(); i++)
        {
            BooleanExpression expr = expressions.get(i);
            RelationalOperator operator = (RelationalOperator) expr.getOperator();
            if (operator != null && operator.isIndexSupported())
            {
                PathExpression pathExpr = (PathExpression) expr.getExpressions().get(0);
                if (pathExpr.getPathPropertyDefinition().equals(propDef))
                {
                    return expr;
                }
            }
        }
        return null;
    }

    /**
     * Builds one index condition per chosen index, in selection order, holding its expressions in
     * key order and an AND of them as the condition to evaluate. The reverse path is built from
     * the first expression's path; the expressions of an index whose reverse path fails are
     * returned to the unindexed list.
     */
    private List<IndexPathFilterCondition> getIndexFilterCondition(ClassDefinition classDef, Map<String, List<BooleanExpression>> indexboolExprs,
            List<Expression> nonIndexExprs)
    {
        List<IndexPathFilterCondition> indexConds = new ArrayList<IndexPathFilterCondition>();
        for (Map.Entry<String, List<BooleanExpression>> entry : indexboolExprs.entrySet())
        {
            String indexName = entry.getKey();
            IndexDefinition indexDef = classDef.getIndexDefinition(indexName);
            List<BooleanExpression> boolExprs = entry.getValue();

            BooleanExpression boolExpr = boolExprs.get(0);
            PathExpression lhs = (PathExpression) boolExpr.getExpressions().get(0);
            IndexFilterCondition indexCondition = new IndexFilterCondition(indexDef, boolExprs);
            IndexPathFilterCondition indexFilterCond = new IndexPathFilterCondition(indexCondition, new BooleanExpression(
                    OperatorFactory.AND_OPERATOR, (List) boolExprs));
            if (addReversePath(indexFilterCond, lhs))
            {
                indexConds.add(indexFilterCond);
            }
            else
            {
                // without the reverse path the index records can not be related to the target
                nonIndexExprs.addAll(boolExprs);
            }
        }
        return indexConds;
    }

    private List<IndexPathFilterCondition> orderIndexConditions(List<IndexPathFilterCondition> conditions)
    {
        // order index conditions by unique indexes first, non-unique last
        TreeSet<IndexPathFilterCondition> set = new TreeSet<IndexPathFilterCondition>(new Comparator<IndexPathFilterCondition>()
        {
            @Override
            public int compare(IndexPathFilterCondition o1, IndexPathFilterCondition o2)
            {
                if (o1.getIndexFilterCondition().getIndexDefinition().isUnique())
                {
                    return -1;
                }
                return 1;

            }
        });

        return new ArrayList<IndexPathFilterCondition>(set);

    }

    /**
     * Cache entry pairing the parsed expression with its analysed form; createPathExpression
     * returns analyzedExpression.
     */
    static class AnalyzedPathExpression
    {
        private PathExpression originalExpression;
        private PathExpression analyzedExpression;

        AnalyzedPathExpression(PathExpression orig, PathExpression analyzed)
        {
            this.originalExpression = orig;
            this.analyzedExpression = analyzed;
        }
    }
}
