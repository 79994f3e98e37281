package com.bt.platform.domain.model.graph;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;

/**
 * Creates the instances of a schema class; a schema class may name its own in a static field
 * annotated with SchemaClassFactory.
 */
public interface ElementFactory {
	/**
	 * Calls the generated (ClassDefinition) constructor and sets the properties given as
	 * name/value pairs.
	 */
	ElementFactory DEFAULT = new ElementFactory() {
		@Override
		public Element create(ClassDefinition classDef, Object... keyValues) throws Exception {
			Element element = (Element) classDef.getNewConstructor().newInstance(classDef);
			if (keyValues != null && keyValues.length > 0) {
				ODocument doc = ((OIdentifiable) element).getRecord();
				for (int i = 0; i + 1 < keyValues.length; i += 2) {
					doc.field((String) keyValues[i], keyValues[i + 1]);
				}
			}
			return element;
		}
	};

	Element create(ClassDefinition classDef, Object... keyValues) throws Exception;
}
