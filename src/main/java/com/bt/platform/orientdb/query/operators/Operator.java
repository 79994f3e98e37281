package com.bt.platform.orientdb.query.operators;

import java.io.Serializable;

/**
 * Root of the operators of path expressions.
 */
public abstract class Operator implements Serializable {
    private static final long serialVersionUID = 1L;
}
