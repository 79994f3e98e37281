/*
 * Callback interface with one method that receives a graph element.
 */
package com.bt.platform.domain.model.graph;

public interface Visitor {
	void visit(Element element);
}
