package com.bt.platform.domain.model.graph.metadata;

import com.orientechnologies.orient.core.metadata.schema.OType;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of a schema class: its schema name (the document field), its Java name and type.
 */
public class PropertyDefinition {
	private String name;
	private String javaName;
	private Class<?> type;
	private boolean mandatory;
	private boolean unique;
	private boolean indexed;
	private boolean persistent = true;
	private String min;
	private String max;
	private String regex;
	private Class<?> declaredClass;
	private DefaultValue defaultValue;
	private final List<MethodDefinition> methodDefs = new ArrayList<>(2);
	private ClassDefinition classDef;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJavaName() {
		return javaName;
	}

	public void setJavaName(String javaName) {
		this.javaName = javaName;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * The schema interface that declares the getter.
	 */
	public void setDeclaredClass(Class<?> declaredClass) {
		this.declaredClass = declaredClass;
	}

	/**
	 * @return false if the property is inherited from the parent schema class
	 */
	public boolean isDeclared() {
		// With no declaring interface or no owning class yet, the property counts as declared in
		// its own class.
		if (declaredClass == null || classDef == null) {
			return true;
		}
		ClassDefinition parent = classDef.getParent();
		// Inherited when the parent's schema class implements the declaring interface; a name
		// getter declared on Person is inherited by a child whose parent is Person.
		return parent == null || parent.getSchemaClass() == null
				|| !declaredClass.isAssignableFrom(parent.getSchemaClass());
	}

	/**
	 * Sets the default value, converted to the property type (enums stay strings).
	 */
	public void setDefaultValue(String value) {
		Object converted = value;
		// Set the type before the default, since a string stored while the type is null is never
		// converted; for an Integer property "18" becomes 18.
		if (type != null && !type.isEnum()) {
			converted = OType.convert(value, type);
		}
		this.defaultValue = new DefaultValue(converted);
	}

	/**
	 * @return the default value, or null if none is set
	 */
	public DefaultValue getDefaultValue() {
		return defaultValue;
	}

	public void addMethodDefinition(MethodDefinition methodDef) {
		methodDefs.add(methodDef);
	}

	public List<MethodDefinition> getMethodDefinitions() {
		return methodDefs;
	}

	/**
	 * @return the class that owns the property
	 */
	public ClassDefinition getClassDefinition() {
		return classDef;
	}

	void setClassDefinition(ClassDefinition classDef) {
		this.classDef = classDef;
	}

	@Override
	public String toString() {
		// Gives "Person.age" once attached to a class, otherwise just the name.
		return (classDef != null ? classDef.getSchemaClassName() + "." : "") + getName();
	}

	public static final class DefaultValue {
		private final Object value;

		DefaultValue(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}
}
