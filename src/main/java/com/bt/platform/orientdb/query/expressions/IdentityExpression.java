/*
 * Shared singleton that yields the target record's identity and prints as $curr. The target must
 * implement OIdentifiable, or evaluate throws ClassCastException.
 */
package com.bt.platform.orientdb.query.expressions;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

public final class IdentityExpression extends Expression {
    public static final IdentityExpression INSTANCE = new IdentityExpression();

    @Override
    public Object evaluate(Object target) {
        return ((OIdentifiable) target).getIdentity();
    }

    @Override
    public String toString() {
        return "$curr";
    }
}
