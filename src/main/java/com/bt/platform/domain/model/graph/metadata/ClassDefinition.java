package com.bt.platform.domain.model.graph.metadata;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.ElementFactory;
import com.bt.platform.domain.model.graph.Vertex;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The definition of a schema class: its properties and relations by schema name, its indexes
 * and its generated implementation class.
 */
public class ClassDefinition {
	private final Class<?> schemaClass;
	private final Class<?> elementType;
	private final String schemaClassName;
	private SchemaDefinition schemaDef;
	private ClassDefinition parent;
	private boolean isAbstract;
	private Class<?> schemaImplClass;
	private Constructor<?> newConstructor;
	private Constructor<?> getConstructor;
	private ElementFactory factory;
	private final Map<String, PropertyDefinition> properties = new LinkedHashMap<>();
	private final Map<String, IndexDefinition> indexes = new LinkedHashMap<>();

	public ClassDefinition(Class<?> schemaClass) {
		this.schemaClass = schemaClass;
		this.elementType = schemaClass;
		this.schemaClassName = schemaClass.getSimpleName();
	}

	/**
	 * A built-in class (V, E) without a schema interface.
	 */
	ClassDefinition(String schemaClassName, Class<?> elementType) {
		this.schemaClass = null;
		this.elementType = elementType;
		this.schemaClassName = schemaClassName;
	}

	/**
	 * @return true for the types whose methods are not schema accessors
	 */
	public static boolean isInternalType(Class<?> type) {
		return type == Object.class || type == Element.class || type == Vertex.class || type == Edge.class;
	}

	public String getSchemaClassName() {
		return schemaClassName;
	}

	/**
	 * @return the schema interface, null for a built-in class
	 */
	public Class<?> getSchemaClass() {
		return schemaClass;
	}

	public SchemaDefinition getSchemaDefinition() {
		return schemaDef;
	}

	void setSchemaDefinition(SchemaDefinition schemaDef) {
		this.schemaDef = schemaDef;
	}

	public ClassDefinition getParent() {
		return parent;
	}

	public void setParent(ClassDefinition parent) {
		this.parent = parent;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public boolean isVertex() {
		return Vertex.class.isAssignableFrom(elementType);
	}

	public boolean isEdge() {
		return Edge.class.isAssignableFrom(elementType);
	}

	public boolean isElement() {
		return Element.class.isAssignableFrom(elementType);
	}

	public Class<?> getSchemaImplClass() {
		return schemaImplClass;
	}

	/**
	 * @return the (ClassDefinition) constructor of the generated class, which creates a new element
	 */
	public Constructor<?> getNewConstructor() {
		return newConstructor;
	}

	/**
	 * @return the (ODocument, ClassDefinition) constructor of the generated class, which wraps a record
	 */
	public Constructor<?> getGetConstructor() {
		return getConstructor;
	}

	public void setSchemaImplClass(Class<?> schemaImplClass, Constructor<?> newConstructor,
			Constructor<?> getConstructor) {
		this.schemaImplClass = schemaImplClass;
		this.newConstructor = newConstructor;
		this.getConstructor = getConstructor;
	}

	public void setFactory(ElementFactory factory) {
		this.factory = factory;
	}

	/**
	 * Creates a new element through the factory of the class.
	 */
	public Object createInstance(Object... keyValues) throws Exception {
		return (factory != null ? factory : ElementFactory.DEFAULT).create(this, keyValues);
	}

	public void addPropertyDefinition(PropertyDefinition propDef) {
		propDef.setClassDefinition(this);
		properties.put(propDef.getName(), propDef);
	}

	/**
	 * @return the schema names of the properties and relations
	 */
	public Set<String> getPropertyNames() {
		return properties.keySet();
	}

	/**
	 * @return the schema names of the OrientDB properties of the class
	 */
	public Set<String> getSchemaProperties() {
		return properties.keySet();
	}

	public PropertyDefinition getPropertyDefinition(String schemaName) {
		return properties.get(schemaName);
	}

	public PropertyDefinition getPropertyDefinitionByJavaName(String javaName) {
		for (PropertyDefinition propDef : properties.values()) {
			if (javaName.equals(propDef.getJavaName())) {
				return propDef;
			}
		}
		return null;
	}

	/**
	 * Finds a relation by its schema name, by out_/in_ and the edge class name of a connection, or
	 * by its Java name.
	 */
	public RelationDefinition getRelationDefinition(String name) {
		PropertyDefinition propDef = properties.get(name);
		if (propDef instanceof RelationDefinition) {
			return (RelationDefinition) propDef;
		}
		for (PropertyDefinition def : properties.values()) {
			if (def instanceof ConnectionDefinition && ((ConnectionDefinition) def).getEdgeFieldName().equals(name)) {
				return (RelationDefinition) def;
			}
		}
		propDef = getPropertyDefinitionByJavaName(name);
		return propDef instanceof RelationDefinition ? (RelationDefinition) propDef : null;
	}

	/**
	 * @return the schema names of the relations
	 */
	public Set<String> getRelationNames() {
		Set<String> names = new LinkedHashSet<>();
		for (PropertyDefinition propDef : properties.values()) {
			if (propDef instanceof RelationDefinition) {
				names.add(propDef.getName());
			}
		}
		return names;
	}

	/**
	 * @param generic out_, in_ or both_
	 * @return the schema names of the relations in that direction
	 */
	public Iterable<String> getRelationNames(String generic) {
		if (generic.equals(RelationDefinition.Direction.OUT.getPrefixedValue())) {
			return getOutgoingRelationNames();
		} else if (generic.equals(RelationDefinition.Direction.IN.getPrefixedValue())) {
			return getIncomingRelationNames();
		}
		return getRelationNames();
	}

	/**
	 * @return the document fields (out_&lt;label&gt;) of the relations owned by this class
	 */
	public Set<String> getOutgoingRelationNames() {
		return getRelationNames(RelationDefinition.Direction.OUT);
	}

	/**
	 * @return the document fields (in_&lt;label&gt;) of the inverse relations
	 */
	public Set<String> getIncomingRelationNames() {
		return getRelationNames(RelationDefinition.Direction.IN);
	}

	private Set<String> getRelationNames(RelationDefinition.Direction direction) {
		Set<String> names = new LinkedHashSet<>();
		for (PropertyDefinition propDef : properties.values()) {
			if (propDef instanceof RelationDefinition && ((RelationDefinition) propDef).getDirection() == direction) {
				names.add(propDef.getName());
			}
		}
		return names;
	}

	/**
	 * @param name a document field (out_WorksAt) or a Gremlin label (WorksAt)
	 * @return true if the relation is held through edges
	 */
	public boolean isConnection(String name) {
		RelationDefinition relationDef = getRelationDefinition(name);
		if (relationDef == null) {
			for (PropertyDefinition propDef : properties.values()) {
				if (propDef instanceof RelationDefinition
						&& name.equals(((RelationDefinition) propDef).getRelationName())) {
					relationDef = (RelationDefinition) propDef;
					break;
				}
			}
		}
		return relationDef instanceof ConnectionDefinition;
	}

	public void addIndexDefinition(IndexDefinition indexDef) {
		indexDef.setClassDefinition(this);
		indexes.put(indexDef.getName(), indexDef);
	}

	public IndexDefinition getIndexDefinition(String name) {
		return indexes.get(name);
	}

	public Set<String> getIndexNames() {
		return indexes.keySet();
	}

	public Set<String> getIndexNamesOrderedByKeySizeAsc() {
		return getIndexNamesOrderedByKeySize(Comparator.comparingInt(def -> def.getPropertyDefinitions().size()));
	}

	public Set<String> getIndexNamesOrderedByKeySizeDesc() {
		return getIndexNamesOrderedByKeySize(
				Comparator.comparingInt((IndexDefinition def) -> def.getPropertyDefinitions().size()).reversed());
	}

	private Set<String> getIndexNamesOrderedByKeySize(Comparator<IndexDefinition> order) {
		List<IndexDefinition> defs = new ArrayList<>(indexes.values());
		defs.sort(order);
		Set<String> names = new LinkedHashSet<>();
		for (IndexDefinition def : defs) {
			names.add(def.getName());
		}
		return names;
	}

	public String toDetailedString() {
		StringBuilder sb = new StringBuilder("Class ").append(schemaClassName);
		if (parent != null) {
			sb.append(" extends ").append(parent.getSchemaClassName());
		}
		if (isAbstract) {
			sb.append(" [abstract]");
		}
		for (PropertyDefinition propDef : properties.values()) {
			sb.append("\n\t").append(propDef.getName()).append("[").append(propDef.getJavaName()).append("]:")
					.append(propDef.getType() != null ? propDef.getType().getSimpleName() : null);
			if (propDef instanceof RelationDefinition) {
				sb.append(" -> ").append(((RelationDefinition) propDef).getReferencedSchemaClassName());
			}
		}
		for (IndexDefinition indexDef : indexes.values()) {
			sb.append("\n\tindex ").append(indexDef.getName()).append(java.util.Arrays.toString(indexDef.getPropertyNames()))
					.append(indexDef.isUnique() ? " unique" : "");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return schemaClassName;
	}
}
