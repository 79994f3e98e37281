/*
 * Base graph over the OrientDB database bound to the current thread. It loads records by identity
 * and wraps each one in the element type that the schema picks for the document's class. Commands
 * run through the thread's connection: Gremlin results are returned as they come, iterable results
 * are converted to elements lazily, and any other single result is wrapped in a schema-less
 * TransientElement. The static block registers the Gremlin executor and tries to load the JDBC
 * driver, once per class load. Saves and deletes of elements go through each element's own
 * document.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.ElementIterable;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.query.gremlin.GremlinCommand;
import com.bt.platform.orientdb.query.gremlin.GremlinCommandExecutor;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.command.OCommandManager;
import com.orientechnologies.orient.core.command.OCommandRequest;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.graph.gremlin.OCommandGremlin;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Property;

public abstract class AbstractGraph implements Graph, org.apache.tinkerpop.gremlin.structure.Graph {
    private static Logger logger = Logger.getLogger(AbstractGraph.class);
	static {
        // Runs before any instance exists, so every Gremlin command created afterwards finds its
        // executor.
        OCommandManager.instance().registerExecutor(OCommandGremlin.class, GremlinCommandExecutor.class);
		try {
			// A missing driver is only logged; class loading and graph use continue.
			Class.forName("com.orientechnologies.orient.jdbc.OrientJdbcDriver");
		} catch (Exception ex) {
			logger.error("Unable to load JDBC driver:", ex);
		}
	}

	protected GraphSchemaImpl schema;
	protected SchemaDefinition schemaDef;

	public AbstractGraph() {

	}

	/**
	 * The schema keeps a back reference to this graph. The no-arg constructor leaves schema and
	 * schemaDef null, and the lookup methods below dereference schema.
	 */
	AbstractGraph(SchemaDefinition schemaDefinition) {
		schemaDef = schemaDefinition;
		schema = new GraphSchemaImpl(schemaDefinition, this);
	}

	public GraphSchema getSchema() {
		return schema;
	}

	public SchemaDefinition getSchemaDefinition() {
		return schemaDef;
	}

	public <T extends Element> T getElement(Object elementKey) {
		// The key must be an ORID. The record is loaded through the thread's database and is null
		// when it does not exist, giving a null element.
		ODocument doc = ((ORID) elementKey).getRecord();
		if (doc != null) {
			ClassDefinition classDef = schema.getSchemaDefinition()
					.getClassDefinitionBySchemaClassName(doc.getClassName());
			return (T) schema.createInstance(classDef, doc);
		}
		return null;
	}

    @Override
    public <T extends Element> T getElement(String elementId) {
        // Parses the textual identity, e.g. "#12:3" means cluster 12, position 3.
        ORID rid = new ORecordId(elementId);
        ODocument doc = rid.getRecord();
        if (doc != null) {
            ClassDefinition classDef = schema.getSchemaDefinition()
                    .getClassDefinitionBySchemaClassName(doc.getClassName());
            return (T) schema.createInstance(classDef, doc);
        }
        return null;
    }

	public <T extends Element> T getElement(Object elementKey, boolean ignoreCache) {
		// Requires a database bound to the current thread; getIfDefined returns null otherwise.
		// With ignoreCache true, the load bypasses the local cache.
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		ODocument doc = conn.load((ORID) elementKey, null, ignoreCache);
		if (doc != null) {
			ClassDefinition classDef = schema.getSchemaDefinition()
					.getClassDefinitionBySchemaClassName(doc.getClassName());
			return (T) schema.createInstance(classDef, doc);
		}
		return null;
	}

	public <T extends Element> T getElement(String elementId, boolean ignoreCache) {
		ORID rid = new ORecordId(elementId);
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		ODocument doc = conn.load(rid, null, ignoreCache);
		if (doc != null) {
			ClassDefinition classDef = schema.getSchemaDefinition()
					.getClassDefinitionBySchemaClassName(doc.getClassName());
			return (T) schema.createInstance(classDef, doc);
		}
		return null;
	}

	public Iterable<?> query(OCommandRequest command, Map<String, Object> params) {
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		OCommandRequest req = conn.command(command);
		// With null params the command runs without arguments.
		Object result = params != null ? req.execute(params) : req.execute();

		if (command instanceof GremlinCommand) {
			return (Iterable<?>) result;
		} else {

			if (result instanceof Iterable<?>) {
				// Conversion is lazy: each iterator() call asks the result for a fresh iterator
				// and wraps each record as it is reached.
				return new Iterable<Element>() {
					@Override
					public Iterator<Element> iterator() {
						return new IteratorImpl(((Iterable<OIdentifiable>) result).iterator());
					}
				};
			} else {
				// A scalar result is put under the field "_r"; for example, a count of 42 becomes
				// a document whose _r field is 42.
				ODocument resultDoc = result instanceof ODocument ? (ODocument) result
						: new ODocument("_r", result, new Object[0]);				
				return Collections.singletonList(new TransientElement(resultDoc));
			}
		}
	}

	/**
	 * Executes the command object directly instead of passing it through conn.command as query
	 * does.
	 */
	public Object execute(String script, Map<String, Object> params) {
		OCommandRequest command = new GremlinCommand(script);
		return params != null ? command.execute(params) : command.execute();
	}

	@Override
	public Element save(Element element) {
		((AbstractElement) element).save();
		return element;
	}

	public void delete(Element element) {
		((AbstractElement) element).delete();
	}

	public void delete(ORID elementKey) {
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		conn.delete(elementKey);
	}

	/**
	 * The class definition comes from schema.getClassDefinition(id). A null id or a missing record
	 * gives null.
	 */
	AbstractVertex createVertex(OIdentifiable id) {
		if (id != null) {
			ODocument doc = id != null ? (ODocument) id.getRecord() : null;
			if (doc != null) {
				ClassDefinition classDef = schema.getClassDefinition(id);
				return (AbstractVertex) schema.createInstance(classDef, doc);
			}
		}
		return null;
	}

	AbstractEdge createEdge(OIdentifiable id) {
		if (id != null) {
			ODocument doc = id != null ? (ODocument) id.getRecord() : null;
			if (doc != null) {
				ClassDefinition classDef = schema.getClassDefinition(id);
				return (AbstractEdge) schema.createInstance(classDef, doc);
			}
		}
		return null;
	}
	
	/**
	 * Built from the two endpoint identities with no record of its own; the graph is set directly
	 * instead of being left to lazy lookup.
	 */
	DataGridLightWeightEdge createLightWeightEdge(OIdentifiable outId, OIdentifiable inId) {
		DataGridLightWeightEdge lwEdge = new DataGridLightWeightEdge(outId, inId);
		lwEdge.setGraph(this);
		return lwEdge;
	}

	/**
	 * Holds a non-Gremlin query result document with no class definition; its traverse,
	 * properties, schema name and element type all return null.
	 */
	static final class TransientElement extends AbstractElement {
		protected TransientElement(ODocument doc) {
			super(doc, null);			
		}

		@Override
		public ElementIterable traverse(String relationName) {
			return null;
		}

		protected String getSchemaName() {
			return null;
		}

		@Override
		public <V> Iterator<? extends Property<V>> properties(String... keys) {
			return null;
		}

		@Override
		protected String getElementType() {
			return null;
		}
	}

	/**
	 * Turns each identifiable into a schema element by loading its record and looking up the class
	 * definition for that record's class name.
	 */
	final class IteratorImpl implements Iterator<Element> {
		private Iterator<OIdentifiable> docIter;

		IteratorImpl(Iterator<OIdentifiable> docIter) {
			this.docIter = docIter;
		}

		public boolean hasNext() {
			// A null source iterator behaves as empty.
			return docIter != null ? docIter.hasNext() : false;
		}

		public Element next() {
			ODocument doc = null;
			OIdentifiable id = docIter.next();
			doc = (ODocument) id.getRecord();

			ClassDefinition classDef = schema.getSchemaDefinition().getClassDefinitionBySchemaClassName(doc.getClassName());
			return schema.createInstance(classDef, doc);
		}

		public void remove() {
			if (docIter != null) {
				docIter.remove();
			}
		}
	}
}
