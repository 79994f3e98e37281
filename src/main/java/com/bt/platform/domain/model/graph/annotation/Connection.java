package com.bt.platform.domain.model.graph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of a relation held through edges of an edge schema class; an empty name
 * means the edge class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Connection {
	String name() default "";

	String edgeSchemaClass();

	String toSchemaClass();

	boolean inverse() default false;
}
