/*
 * Wraps a reflected accessor and derives its bean property name once, at construction, from the
 * name prefix, the parameter count and the return type.
 */
package com.bt.platform.domain.model.graph.metadata;

import java.beans.Introspector;
import java.lang.reflect.Method;

/**
 * A property accessor (getX, isX or setX) of a schema class.
 */
public class MethodDefinition {
	private final Method method;
	private final String propertyName;

	public MethodDefinition(Method method) {
		this.method = method;
		this.propertyName = getPropertyName(method);
	}

	/**
	 * @return the bean property name of a getter or setter, null for any other method
	 */
	public static String getPropertyName(Method method) {
		String name = method.getName();
		int paramCount = method.getParameterTypes().length;
		Class<?> returnType = method.getReturnType();
		String propertyName = null;
		// Example: getFirstName() with no parameters gives firstName, while a void get method or
		// one with parameters gives null.
		if (name.startsWith("get") && paramCount == 0 && returnType != Void.TYPE) {
			propertyName = name.substring(3);
		} else if (name.startsWith("is") && paramCount == 0
				&& (returnType == Boolean.TYPE || returnType == Boolean.class)) {
			propertyName = name.substring(2);
		} else if (name.startsWith("set") && paramCount == 1) {
			propertyName = name.substring(3);
		}
		// A bare get, is or set leaves an empty suffix and yields null; decapitalize keeps names
		// such as URL unchanged because their first two letters are upper case.
		return (propertyName == null || propertyName.length() == 0) ? null : Introspector.decapitalize(propertyName);
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Decides by parameter count alone, unlike getPropertyName, which also checks the prefix and
	 * the return type.
	 */
	public boolean isGetter() {
		return method.getParameterTypes().length == 0;
	}

	public String getMethodName() {
		return method.getName();
	}

	public Class<?> getReturnType() {
		return method.getReturnType();
	}

	@Override
	public String toString() {
		return method.getName();
	}
}
