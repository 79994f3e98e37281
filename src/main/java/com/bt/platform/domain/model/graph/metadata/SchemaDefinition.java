package com.bt.platform.domain.model.graph.metadata;

import com.bt.platform.domain.model.graph.Vertex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A graph schema: the class definitions by Java name and by schema name.
 */
public class SchemaDefinition {
	/**
	 * The built-in vertex class V, the class of out_, in_ and both_ in path expressions.
	 */
	public static final ClassDefinition VERTEX_DEF = new ClassDefinition("V", Vertex.class);

	private String name;
	private final Map<String, ClassDefinition> classDefs = new LinkedHashMap<>();
	private final Map<String, ClassDefinition> schemaClassDefs = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addClassDefinition(ClassDefinition classDef) {
		classDef.setSchemaDefinition(this);
		classDefs.put(classDef.getSchemaClass().getName(), classDef);
		schemaClassDefs.put(classDef.getSchemaClassName(), classDef);
	}

	/**
	 * @return the Java names of the schema classes
	 */
	public Set<String> getClassNames() {
		return classDefs.keySet();
	}

	public ClassDefinition getClassDefinitionByClassName(String className) {
		return classDefs.get(className);
	}

	public ClassDefinition getClassDefinitionBySchemaClassName(String schemaClassName) {
		return schemaClassDefs.get(schemaClassName);
	}

	/**
	 * Resolves the referenced class of each relation, the edge class of each connection and the
	 * inverse of each relation: the relation of the same name and the other direction in the
	 * referenced class.
	 */
	public void validateRelations() {
		for (ClassDefinition classDef : classDefs.values()) {
			for (String propName : classDef.getRelationNames()) {
				RelationDefinition relationDef = classDef.getRelationDefinition(propName);
				String refName = relationDef.getReferencedSchemaClassName();
				ClassDefinition refClassDef = schemaClassDefs.get(refName);
				if (refClassDef == null && !VERTEX_DEF.getSchemaClassName().equals(refName)) {
					throw new RuntimeException("Unknown class " + refName + " referenced by relation " + relationDef);
				}
				if (refClassDef != null && !refClassDef.isVertex()) {
					throw new RuntimeException("Relation " + relationDef + " references the non vertex class " + refName);
				}
				relationDef.setReferencedClassDefinition(refClassDef);
				if (relationDef instanceof ConnectionDefinition) {
					ConnectionDefinition connDef = (ConnectionDefinition) relationDef;
					ClassDefinition edgeClassDef = schemaClassDefs.get(connDef.getEdgeSchemaClassName());
					if (!(edgeClassDef instanceof EdgeClassDefinition)) {
						throw new RuntimeException("Connection " + relationDef + " needs an edge class, found:"
								+ connDef.getEdgeSchemaClassName());
					}
					connDef.setEdgeClassDefinition((EdgeClassDefinition) edgeClassDef);
				}
			}
		}
		for (ClassDefinition classDef : classDefs.values()) {
			for (String propName : classDef.getRelationNames()) {
				RelationDefinition relationDef = classDef.getRelationDefinition(propName);
				ClassDefinition refClassDef = relationDef.getReferencedClassDefinition();
				RelationDefinition inverseDef = refClassDef != null
						? refClassDef.getRelationDefinition(relationDef.getInverseName()) : null;
				if (inverseDef != null && inverseDef.getClass() == relationDef.getClass()) {
					relationDef.setInverseRelation(inverseDef);
				}
			}
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
