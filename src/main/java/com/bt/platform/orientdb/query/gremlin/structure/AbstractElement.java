/*
 * Wraps one OrientDB document as a graph element, serving both the platform's Element interface
 * and TinkerPop's Element, plus Java serialization and OrientDB identity. Property reads and
 * writes go straight to the held ODocument. The class definition and the owning graph are looked
 * up on first use and cached in transient fields, so after deserialization they are resolved again
 * from the document. Traversals build a Gremlin script that starts at this element's identity and
 * run it through the graph. Two inner classes give TinkerPop-style access to properties: an
 * iterator over property names and a detached key/value holder.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.ElementIterable;
import com.bt.platform.domain.model.graph.Visitor;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.query.gremlin.GremlinCommand;
import com.bt.platform.orientdb.storage.record.Document;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.command.OCommandRequest;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.OStorage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.util.iterator.ArrayIterator;
import org.apache.tinkerpop.gremlin.util.iterator.EmptyIterator;

public abstract class AbstractElement
		implements Element, org.apache.tinkerpop.gremlin.structure.Element, Externalizable, OIdentifiable {
	private static final long serialVersionUID = 1L;
	protected static Logger logger = Logger.getLogger(AbstractElement.class);
	/**
	 * Backing record; every property accessor and persistence call dereferences it, so it must be
	 * set before those calls.
	 */
	protected ODocument doc;
	/**
	 * Identity used by compareTo, id() and getDocument(); it is the document itself except in the
	 * OIdentifiable constructor, where it may be a bare record reference.
	 */
	protected transient OIdentifiable id;
	protected transient ClassDefinition classDef;
	protected transient AbstractGraph graph;

	// for Externalizable
	public AbstractElement() {
	}

	/**
	 * Creates a document of the schema class, or an untyped one when classDef is null, and makes
	 * it its own identity. setDefaultValues is an overridable hook that runs before any subclass
	 * constructor body, so overrides must not rely on subclass fields.
	 */
	protected AbstractElement(ClassDefinition classDef) {
		this.classDef = classDef;
		if (this.classDef != null) {
			doc = new Document(classDef.getSchemaClassName());
		} else {
			doc = new Document();
		}
		id = doc;

		setDefaultValues();
	}

	protected AbstractElement(ODocument doc, ClassDefinition classDef) {
		this.classDef = classDef;
		this.doc = doc;
		id = doc;
	}

	protected AbstractElement(OIdentifiable id, ClassDefinition classDef) {
		this.classDef = classDef;
		// The identifiable's record must be a document, or the cast fails.
		this.doc = id != null ? (ODocument) id.getRecord() : null;
		this.id = id;
	}
 
	/**
	 * Looks up the class definition by the document's class name through the graph's schema, then
	 * caches it. When no definition was given, this needs a non-null doc and a graph reachable
	 * from getSchemaName.
	 */
	public final ClassDefinition getClassDefinition() {
		if (classDef == null) {
			classDef = graph().getSchema().getSchemaDefinition()
					.getClassDefinitionBySchemaClassName(doc.getClassName());
		}
		return classDef;
	}

	@Override
	public AbstractGraph graph() {
		// On first call, fetches the graph registered under this element's schema name; setGraph
		// can supply it up front instead.
		if (graph == null) {
			graph = (AbstractGraph) SchemaManager.getInstance().getGraph(getSchemaName());
		}
		return graph;
	}

	void setGraph(AbstractGraph g) {
		graph = g;
	}

	void setDocument(ODocument doc) {
		this.doc = doc;
	}

	public <T> T getProperty(String name) {
		return (T) doc.field(name);
	}

	public Set<String> getPropertyKeys() {
		return getPropertyKeys(false);
	}

	/**
	 * With includeSchemaLess, returns the fields actually present on the document, including
	 * undeclared ones, and falls back to declared names only when there is no document. Without
	 * it, returns only declared names. The class definition is resolved in both branches.
	 */
	public Set<String> getPropertyKeys(boolean includeSchemaLess) {
		ClassDefinition classDef = getClassDefinition();
		if (includeSchemaLess) {
			return doc != null ? Arrays.stream(doc.fieldNames()).collect(Collectors.toSet())
					: classDef.getPropertyNames();			
		} else {
			return classDef.getPropertyNames();			
		}
	}

	// BEGIN set methods for basic java types
	public void setProperty(String name, Object value) {
		doc.field(name, value);
	}

	public void setProperty(String name, int value) {
		doc.field(name, value);
	}

	public void setProperty(String name, short value) {
		doc.field(name, value);
	}

	public void setProperty(String name, long value) {
		doc.field(name, value);
	}

	public void setProperty(String name, float value) {
		doc.field(name, value);
	}

	public void setProperty(String name, double value) {
		doc.field(name, value);
	}

	public void setProperty(String name, boolean value) {
		doc.field(name, value);
	}

	public void setProperty(String name, char value) {
		doc.field(name, value);
	}

	public void setProperty(String name, byte value) {
		doc.field(name, value);
	}
	// ;END

	// BEGIN get methods for basic java types
	public int getProperty(String name, int defValue) {
		// The stored value must be exactly an Integer: a field holding 5L throws
		// ClassCastException instead of converting. An absent or null field yields defValue. The
		// other typed getters below follow the same rule for their own wrapper types.
		Integer value = (Integer) doc.field(name);
		return value != null ? value : defValue;
	}

	public short getProperty(String name, short defValue) {
		Short value = (Short) doc.field(name);
		return value != null ? value : defValue;
	}

	public long getProperty(String name, long defValue) {
		Long value = (Long) doc.field(name);
		return value != null ? value : defValue;
	}

	public float getProperty(String name, float defValue) {
		Float value = (Float) doc.field(name);
		return value != null ? value : defValue;
	}

	public double getProperty(String name, double defValue) {
		Double value = (Double) doc.field(name);
		return value != null ? value : defValue;
	}

	public boolean getProperty(String name, boolean defValue) {
		Boolean value = (Boolean) doc.field(name);
		return value != null ? value : defValue;
	}

	public char getProperty(String name, char defValue) {
		Character value = (Character) doc.field(name);
		return value != null ? value : defValue;
	}

	public byte getProperty(String name, byte defValue) {
		Byte value = (Byte) doc.field(name);
		return value != null ? value : defValue;
	}
	// ;END

	public Object getEntityKey() {
		return doc.getIdentity();
	}

	public String getElementId() {
		return doc.getIdentity().toString();
	}
	
	public long getVersionNo() {
		return doc.getVersion();
	}

	public ElementIterable traverse(String relationName) {
		return ElementIterable.EMPTY_ITERABLE;
	}

	/**
	 * Example: if getElementType returned "V" and traversalQuery were "out('x')", the script would
	 * be "g.V(_id).out('x')" with _id bound to this document's identity. Caller params are copied,
	 * so the caller's map is left unchanged, and an "_id" entry in it is overwritten.
	 */
	public final Iterable<?> traverse(String traversalQuery, Map<String, Object> params) {
		Map<String, Object> parameters = null;
		if (params == null) {
			parameters = Collections.singletonMap("_id", doc.getIdentity());
		} else {
			parameters = new HashMap<>(params.size() + 1);
			parameters.putAll(params);
			parameters.put("_id", doc.getIdentity());
		}
		StringBuilder query = new StringBuilder("g.").append(getElementType()).append("(_id).").append(traversalQuery);
		OCommandRequest command = new GremlinCommand(query.toString());
		return graph().query(command, parameters);
	}

	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	public void clear() {
		doc.clear();
	}

	/**
	 * Clears the fields and also resets the record identity in place, unlike clear(), which keeps
	 * the identity.
	 */
	public void reset() {
		doc.clear();
		doc.getIdentity().reset();
	}

	public boolean isNew() {
		return doc.getIdentity().isNew();
	}

	public void reload() {
		doc.reload();
	}

	/**
	 * Only a dirty document is written. The cluster comes from getClusterName, which is null here,
	 * so the choice is left to the database.
	 */
	public void save() {
		if (doc.isDirty()) {
			doc.save(getClusterName());
		}

	}

	public void delete() {
		doc.delete();
	}

	protected String getClusterName() {
		return null;
	}

	/**
	 * Wraps another document as an element of this element's schema, choosing the class definition
	 * from that document's class name. The graph's schema must be a GraphSchemaImpl.
	 */
	final protected Element getInstance(ODocument doc) {
		ClassDefinition classDefinition = null;
		SchemaDefinition schemaDef = getClassDefinition().getSchemaDefinition();
		classDefinition = schemaDef.getClassDefinitionBySchemaClassName(doc.getClassName());

		return ((GraphSchemaImpl) graph().getSchema()).createInstance(classDefinition, doc);
	}

	protected void setDefaultValues() {
	}

	/**
	 * The property must be declared and must have a default value object, otherwise the chained
	 * calls throw.
	 */
	protected final void setDefaultValue(String propertyName) {
		PropertyDefinition propDef = getClassDefinition().getPropertyDefinition(propertyName);
		setProperty(propertyName, propDef.getDefaultValue().getValue());
	}

	// object methods
	public boolean equals(Object obj) {
		// Equality and hashCode both delegate to the document, so two wrappers over equal
		// documents are equal whatever their subclass.
		if (!(obj instanceof AbstractElement)) {
			return false;
		}
		return doc.equals(((AbstractElement) obj).doc);
	}

	public int hashCode() {
		return doc.hashCode();
	}

	public String toString() {
		return doc.toString();
	}

	/**
	 * The field copy is shallow apart from doc: id still refers to the source document, so id()
	 * and compareTo on the clone report the source's identity.
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractElement clone = (AbstractElement) super.clone();
		clone.doc = doc.copy();
		return clone;
	}

	// Methods of OIdentifiable
	public ORID getIdentity() {
		return doc != null ? doc.getIdentity() : null;
	}

	public <T extends ORecord> T getRecord() {
		return (T) doc;
	}

	/**
	 * Locking is not supported: lock and unlock do nothing, isLocked is always false, and
	 * lockingStrategy is null.
	 */
	public void lock(boolean iExclusive) {

	}

	public boolean isLocked() {
		return false;
	}

	public OStorage.LOCKING_STRATEGY lockingStrategy() {
		return null;
	}

	public void unlock() {

	}

	/**
	 * Returns -1 when either argument is null, even when both are.
	 */
	public int compare(OIdentifiable iFirst, OIdentifiable iSecond) {
		if (iFirst == null || iSecond == null)
			return -1;

		return iFirst.compareTo(iSecond);
	}

	/**
	 * A null other sorts before this element. With no id, this element ties only with an
	 * identity-less other and otherwise sorts after it.
	 */
	public int compareTo(OIdentifiable iOther) {
		if (iOther == null)
			return 1;

		if (id == null)
			return iOther.getIdentity() == null ? 0 : 1;

		return id.compareTo(iOther.getIdentity());
	}

	protected abstract String getSchemaName();

	@Override
	public void writeExternal(ObjectOutput stream) throws IOException {
		// Only the document is written. id is restored from it in readExternal, while classDef and
		// graph are resolved lazily afterwards.
		stream.writeObject(doc);
	}

	@Override
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		doc = (ODocument) stream.readObject();
		id = doc;
	}

	public Object id() {
		return id != null ? id.getIdentity() : null;
	}

	public String label() {
		return getClassDefinition().getSchemaClassName();
	}

	public <V> Property<V> property(String key, V value) {
		return null;
	}
	
	public void remove() {
	}

	/**
	 * Reads through id rather than the doc field, so the record comes from the identifiable. It
	 * must be the platform Document subclass.
	 */
	protected Document getDocument() {
		return id != null ? (Document) id.getRecord() : null;
	}
	
	protected Set<String> getOutRelationNames() {
		return getClassDefinition().getOutgoingRelationNames();
	}

	protected Set<String> getInRelationNames() {
		return getClassDefinition().getIncomingRelationNames();
	}
	
	/**
	 * Any relation the class definition does not mark as a connection counts as lightweight.
	 */
	protected final boolean isLightWeightRelation(String relationName) {
		return !getClassDefinition().isConnection(relationName);
	}
	
	/**
	 * Captures the value at call time; the returned property does not follow later changes to the
	 * document.
	 */
	public <V> Property<V> property(String name) {
		return new PropertyImpl<>(name, getPropertyValue(name));
	}
	
	protected final <V> V getPropertyValue(String name) {
		Document doc = getDocument();
		return doc != null ? (V) doc.field(name) : null;
	}

	protected abstract String getElementType();

	/**
	 * Given names, it walks exactly those names, yielding non-present properties for missing
	 * fields. Given none, it walks the fields currently on the element's document. As an
	 * OIdentifiable it exposes a document that is built lazily.
	 */
	final class PropertyIterator<V> implements Iterator<Property<V>>, OIdentifiable {
		private Document doc;
		private String[] propNames;
		private Iterator<String> propIter;

		public PropertyIterator() {
		}

		public PropertyIterator(String... propNames) {
			if (propNames != null && propNames.length > 0) {
				this.propNames = propNames;
				propIter = new ArrayIterator(propNames);
			} else {
				doc = getDocument();
				// An element without a record gives an empty iteration.
				propIter = doc != null ? doc.getFieldNames().iterator() : EmptyIterator.instance();
			}
		}

		@Override
		public boolean hasNext() {
			return propIter.hasNext();
		}

		@Override
		public Property<V> next() {
			String name = propIter.next();
			return (Property<V>) AbstractElement.this.property(name);
		}

		@Override
		public int compareTo(OIdentifiable o) {
			if (o == null)
				return 1;

			// Uses the doc field as it stands; in named-keys mode it remains null until
			// getIdentity or getRecord builds it.
			if(doc == null) {
				return o.getIdentity() == null ? 0 : 1;
			} 

			return doc.compareTo(o.getIdentity());
		}

		@Override
		public int compare(OIdentifiable o1, OIdentifiable o2) {
			if (o1 == null || o2 == null)
				return -1;

			return o1.compareTo(o2);
		}

		@Override
		public ORID getIdentity() {
			return getDocument().getIdentity();
		}

		@Override
		public <T extends ORecord> T getRecord() {
			return (T)getDocument();
		}
		
		/**
		 * In named-keys mode, builds a fresh Document holding only the requested fields with their
		 * current values, so its identity is that new record's, not the element's. Otherwise it
		 * reuses the element's record. The result is cached.
		 */
		private Document getDocument() {
			if(doc == null) {
				if(propNames != null && propNames.length > 0) {
					doc = new Document();
					for(int i=0; i < propNames.length; i++) {
						doc.field(propNames[i], (Object) AbstractElement.this.getPropertyValue(propNames[i]));
					}
				} else {
					doc = AbstractElement.this.getDocument();
				}
			}
			return doc;
		}
		
		public void lock(boolean iExclusive) {
		}

		public boolean isLocked() {
			return false;
		}

		public OStorage.LOCKING_STRATEGY lockingStrategy() {
			return null;
		}

		public void unlock() {
		}
	}
	
	/**
	 * Detached key/value pair: setValue changes only this holder and never the document, and
	 * remove does nothing. A field stored as null reports isPresent false.
	 */
	class PropertyImpl<V> implements Property<V>, Map.Entry<String, V> {
		private String key;
		private V value;

		PropertyImpl(String key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public org.apache.tinkerpop.gremlin.structure.Element element() {
			return AbstractElement.this;
		}

		@Override
		public boolean isPresent() {
			return value != null;
		}

		@Override
		public String key() {
			return key;
		}

		@Override
		public void remove() {
		}

		@Override
		public V value() throws NoSuchElementException {
			return value;
		}

		public String toString() {
			return StringFactory.propertyString(this);
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			this.value = value;
			return value;
		}
	}
}
