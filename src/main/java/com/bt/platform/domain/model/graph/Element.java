package com.bt.platform.domain.model.graph;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;

/**
 * An element of the domain graph; schema classes extend Vertex, Edge or this interface.
 */
public interface Element {
	ClassDefinition getClassDefinition();
}
