package com.bt.platform.domain.model.graph;

import com.bt.platform.domain.model.graph.metadata.RelationDefinition;

/**
 * An edge of the domain graph.
 */
public interface Edge extends Element {
	void setVertex(RelationDefinition.Direction direction, Vertex vertex);
}
