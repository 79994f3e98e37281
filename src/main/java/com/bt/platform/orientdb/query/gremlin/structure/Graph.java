/*
 * Record-level graph access: elements are fetched by record id, with an option to bypass a cache,
 * and saved or deleted. Command requests and text queries run with named parameters, and
 * getSchema() exposes the GraphSchema.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;
import com.orientechnologies.orient.core.command.OCommandRequest;
import com.orientechnologies.orient.core.id.ORID;

import java.util.Map;

public interface Graph {
		
	GraphSchema getSchema();
	
	<T extends Element> T getElement(Object rid);
	
	<T extends Element> T getElement(String rid);
	
	<T extends Element> T getElement(Object rid, boolean ignoreCache);
	
	<T extends Element> T getElement(String rid, boolean ignoreCache);
	
	Iterable<?> query(OCommandRequest query, Map<String, Object> params);
	
	Object execute(String textQuery, Map<String, Object> params);
	
	Element save(Element element);
	
	void delete(Element element);
	
	void delete(ORID id);
}
