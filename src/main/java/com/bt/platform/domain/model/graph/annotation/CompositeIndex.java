package com.bt.platform.domain.model.graph.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One index of CompositeIndices: an empty name means &lt;Class&gt;.&lt;property&gt;.&lt;entry number&gt;;
 * properties are the further key properties, by schema name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface CompositeIndex {
	String name() default "";

	String[] properties() default {};
}
