/*
 * Schema-level operations for a graph: its SchemaDefinition, creating elements by type or class
 * name from key/value pairs, and finding an identity's ClassDefinition. It also creates the schema
 * and truncates a class.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;

public interface GraphSchema {

	SchemaDefinition getSchemaDefinition();
	
	<T extends Element> T createElement(Class<T> ec, Object... keyValues);
	
	<T extends Element> T createElement(String classname, Object... keyValues);
		
	ClassDefinition getClassDefinition(Object identity);
	
	void create();
	
	void truncate(Class<?> ec);
	
	void truncate(String className);
}
