package com.bt.platform.domain.model.graph;

import java.util.Map;
import java.util.Set;

/**
 * A vertex of the domain graph; relations are addressed by their schema names.
 */
public interface Vertex extends Element {
	Set<String> getRelationNames();

	/**
	 * Connects this vertex to inVertex through the edge.
	 */
	void addRelation(Edge edge, Element inVertex);

	void addRelation(String relationName, Element inVertex);

	void removeRelation(String relationName, Element inVertex);

	void clearRelations(String relationName);

	Iterable<Element> traverse(String relationName, String filterCondition, Map<String, Object> params);
}
