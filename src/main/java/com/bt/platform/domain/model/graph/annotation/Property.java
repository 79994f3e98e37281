package com.bt.platform.domain.model.graph.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of a property; an empty name means the bean name of the getter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
	String name() default "";

	boolean mandatory() default false;

	boolean unique() default false;

	boolean index() default false;

	boolean persistent() default true;

	String min() default "";

	String max() default "";

	String regex() default "";

	String defaultValue() default "";
}
