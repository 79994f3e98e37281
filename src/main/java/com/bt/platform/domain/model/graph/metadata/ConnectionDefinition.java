package com.bt.platform.domain.model.graph.metadata;

/**
 * A relation held through edges of an edge class: the document field links the edges, whose
 * out and in fields link the two vertices.
 */
public class ConnectionDefinition extends RelationDefinition {
	private String edgeSchemaClassName;
	private EdgeClassDefinition edgeClassDef;

	public String getEdgeSchemaClassName() {
		return edgeSchemaClassName;
	}

	public void setEdgeSchemaClassName(String edgeSchemaClassName) {
		this.edgeSchemaClassName = edgeSchemaClassName;
	}

	public EdgeClassDefinition getEdgeClassDefinition() {
		return edgeClassDef;
	}

	void setEdgeClassDefinition(EdgeClassDefinition edgeClassDef) {
		this.edgeClassDef = edgeClassDef;
	}

	/**
	 * @return out_ or in_ followed by the edge class name, as the vertex code names the field
	 */
	String getEdgeFieldName() {
		return getDirection().getPrefixedValue() + edgeSchemaClassName;
	}

	/**
	 * @return the field of the other vertex that links the same edges: the other direction and the
	 *         edge class name
	 */
	@Override
	public String getInverseName() {
		return (isInverse() ? Direction.OUT : Direction.IN).getPrefixedValue() + edgeSchemaClassName;
	}
}
