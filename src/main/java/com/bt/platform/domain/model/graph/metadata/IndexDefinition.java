package com.bt.platform.domain.model.graph.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of a schema class over one or more properties, in key order.
 */
public class IndexDefinition {
	private String name;
	private boolean unique;
	private final List<PropertyDefinition> propertyDefs = new ArrayList<>(2);
	private ClassDefinition classDef;
	// no annotation sets these: the index gets the default engine and the type from isUnique()
	private String metadata;
	private String engine;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void addPropertyDefinition(PropertyDefinition propDef) {
		propertyDefs.add(propDef);
	}

	public List<PropertyDefinition> getPropertyDefinitions() {
		return propertyDefs;
	}

	public PropertyDefinition getFirstPropertyDefinition() {
		return propertyDefs.get(0);
	}

	/**
	 * @return the schema names of the key properties, in key order
	 */
	public String[] getPropertyNames() {
		String[] names = new String[propertyDefs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = propertyDefs.get(i).getName();
		}
		return names;
	}

	public ClassDefinition getClassDefinition() {
		return classDef;
	}

	void setClassDefinition(ClassDefinition classDef) {
		this.classDef = classDef;
	}

	/**
	 * @return the index metadata as JSON, or null
	 */
	public String getMetadata() {
		return metadata;
	}

	public String getEngine() {
		return engine;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}
