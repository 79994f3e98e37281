/*
 * Common abstract supertype for the and, or and not boolean operators.
 */
package com.bt.platform.orientdb.query.operators;

public abstract class LogicalOperator extends BooleanOperator
{
}
