package com.bt.platform.domain.model.graph.metadata;

/**
 * The definition of an edge schema class.
 */
public class EdgeClassDefinition extends ClassDefinition {
	public EdgeClassDefinition(Class<?> schemaClass) {
		super(schemaClass);
	}

	/**
	 * @return the field of the out vertex that links edges of this class
	 */
	public String getOutVertexRelationName() {
		return RelationDefinition.Direction.OUT.getPrefixedValue() + getSchemaClassName();
	}

	/**
	 * @return the field of the in vertex that links edges of this class
	 */
	public String getInVertexRelationName() {
		return RelationDefinition.Direction.IN.getPrefixedValue() + getSchemaClassName();
	}
}
