/*
 * Maps query operator tokens to operator objects. Logical tokens return shared instances held in
 * static fields, while each relational token builds a fresh instance on every call. Unknown tokens
 * raise a RuntimeException that carries the token.
 */
package com.bt.platform.orientdb.query.operators;

public class OperatorFactory
{
    /**
     * Eagerly created single instance returned by getInstance.
     */
    private static OperatorFactory factory = new OperatorFactory();

    public static OperatorFactory getInstance()
    {
        return factory;
    }

    public static AndOperator AND_OPERATOR = new AndOperator();
    public static OrOperator OR_OPERATOR = new OrOperator();
    public static NotOperator NOT_OPERATOR = new NotOperator();

    public LogicalOperator getLogicalOperator(String operator)
    {
        // Matching is exact and case-sensitive, so both word and symbol forms are accepted but
        // "AND" is rejected; a null token throws NullPointerException.
        if(operator.equals("and") || operator.equals("&&"))
        {
            return AND_OPERATOR;
        }
        else if(operator.equals("or") || operator.equals("||"))
        {
            return OR_OPERATOR;
        }
        else if(operator.equals("not") || operator.equals("!"))
        {
            return NOT_OPERATOR;
        }
        throw new RuntimeException("Invalid logical operator:"+operator);
    }

    public RelationalOperator getRelationalOperator(String operator)
    {
        // Each branch creates a new operator, so two calls never return the same object; e.g. "!="
        // yields a new NotEqualsOperator.
        if(operator.equals("="))
        {
            return new EqualsOperator();
        }
        else if(operator.equals(">"))
        {
            return new GreaterThanOperator();
        }
        else if(operator.equals(">="))
        {
            return new GreaterThanOrEqualsOperator();
        }
        else if(operator.equals("<"))
        {
            return new LessThanOperator();
        }
        else if(operator.equals("<="))
        {
            return new LessThanOrEqualsOperator();
        }
        else if(operator.equals("!="))
        {
            return new NotEqualsOperator();
        }
        else if(operator.equals("in"))
        {
            return new InOperator();
        }
        else if(operator.equals("between"))
        {
            return new BetweenOperator();
        }
        else if(operator.equals("like"))
        {
            return new LikeOperator();
        }
        throw new RuntimeException("Invalid relational operator:" + operator);
    }

}
