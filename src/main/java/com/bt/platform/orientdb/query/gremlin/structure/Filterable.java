/*
 * Contract for returning the Elements matched by a text query and its parameters.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;

import java.util.Map;

public interface Filterable {
	Iterable<Element> filter(String textQuery, Map<String, Object> params);
}
