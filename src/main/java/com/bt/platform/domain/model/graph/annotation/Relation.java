package com.bt.platform.domain.model.graph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of a relation to another vertex class. An empty name means
 * &lt;This&gt;_&lt;toSchemaClass&gt;, or &lt;toSchemaClass&gt;_&lt;This&gt; for the inverse side, so that
 * both sides of a relation get the same name by default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Relation {
	String name() default "";

	String toSchemaClass();

	boolean inverse() default false;

	boolean bidirection() default false;

	boolean embedded() default false;

	boolean cascadeDelete() default false;
}
