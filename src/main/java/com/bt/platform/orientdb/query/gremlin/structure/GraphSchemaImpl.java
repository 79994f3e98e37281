/*
 * Keeps an OrientDB schema in line with an application schema definition, and builds element
 * objects attached to one graph. The create method makes fixed passes over every class definition
 * that has a schema class: create classes, link superclasses, create or alter properties, drop
 * properties the definition no longer lists, rebuild indexes, then log each class. The property
 * passes record, per class, the names whose type changed or that were dropped, and the index pass
 * reads those sets, which is why indexes come last. Every database call uses the connection bound
 * to the current thread.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.ConnectionDefinition;
import com.bt.platform.domain.model.graph.metadata.IndexDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.storage.Storage;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OProperty;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private; each instance pairs one schema definition with the graph that every element it
 * builds is attached to.
 */
final class GraphSchemaImpl implements GraphSchema {
	private static Logger logger = Logger.getLogger(GraphSchemaImpl.class);

	/**
	 * Engine passed only when an index definition names no engine and the connection's storage is
	 * the project Storage type; otherwise the engine argument is null.
	 */
	private static final String DEFAULT_INDEX_ENGINE = "BTREE";
	protected SchemaDefinition schemaDefinition;
	private AbstractGraph graph;

	GraphSchemaImpl(SchemaDefinition schemaDef, AbstractGraph graph) {
		this.schemaDefinition = schemaDef;
		this.graph = graph;
	}

	@Override
	public ClassDefinition getClassDefinition(Object identity) {

		// The identity must be an OIdentifiable, or the cast throws ClassCastException. Its
		// cluster id selects the OrientDB class, because each class owns its own clusters.
		OIdentifiable id = (OIdentifiable) identity;
		int clusterId = id.getIdentity().getClusterId();
		// getIfDefined returns null when no database is bound to this thread, so callers must have
		// a connection open on the current thread first.
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		OClass schemaClass = conn.getMetadata().getSchema().getClassByClusterId(clusterId);
		// The OrientDB class name is mapped back to its definition by schema class name, not Java
		// class name.
		return schemaDefinition.getClassDefinitionBySchemaClassName(schemaClass.getName());
	}

	@Override
	public SchemaDefinition getSchemaDefinition() {
		return this.schemaDefinition;
	}

	@Override
	public <T extends Element> T createElement(Class<T> elementClass, Object... params) {
		// Definitions are keyed here by the fully qualified Java class name of the requested
		// element type.
		ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(elementClass.getName());
		if (classDef == null) {
			throw new IllegalArgumentException(
					elementClass.getName() + " not defined in the schema:" + this.schemaDefinition);
		}
		// Abstract definitions are rejected before any reflective construction is attempted.
		if (classDef.isAbstract()) {
			throw new IllegalArgumentException("Can not create instance of abstract class:" + classDef);
		}
		return createInstance(classDef, params);
	}

	@Override
	public <T extends Element> T createElement(String schemaClassName, Object... params) {
		// Same checks as the Class overload, but the lookup key is the class name as stored in the
		// database.
		ClassDefinition classDef = this.schemaDefinition.getClassDefinitionBySchemaClassName(schemaClassName);
		if (classDef == null) {
			throw new IllegalArgumentException(schemaClassName + " not defined in the schema:" + this.schemaDefinition);
		}
		if (classDef.isAbstract()) {
			throw new IllegalArgumentException("Can not create instance of abstract class:" + classDef);
		}
		return createInstance(classDef, params);
	}

	/**
	 * Shared by both createElement overloads. The cast to T is unchecked, but the cast to
	 * AbstractElement is real, so a factory result of another type throws inside the try. That
	 * failure, like any other, is wrapped in a RuntimeException naming the definition.
	 */
	private <T extends Element> T createInstance(ClassDefinition classDef, Object... params) {
		try {
			// The graph is attached before returning, so callers never receive an element without
			// its graph.
			T elementEntity = (T) classDef.createInstance(params);
			((AbstractElement) elementEntity).setGraph(this.graph);
			return elementEntity;
		} catch (Exception e) {
			throw new RuntimeException("Unable to create instance of class:" + classDef, e);
		}
	}

	/**
	 * Wraps a document already read from the database. With a definition, the definition's
	 * document constructor is invoked with (doc, classDef). Without one, the document becomes a
	 * TransientElement. Either way the graph is attached, and failures are logged and rethrown.
	 */
	Element createInstance(ClassDefinition classDef, ODocument doc) {
		try {
			Element elementEntity = null;
			if (classDef != null) {
				try {
					classDef.getSchemaImplClass().getConstructors();
					// Reflection failures, such as a missing constructor or a constructor that
					// throws, are wrapped with the definition in the message.
					elementEntity = (Element) classDef.getGetConstructor().newInstance(new Object[] { doc, classDef });
				} catch (Exception e) {
					throw new RuntimeException("Unable to create instance for class:" + classDef, e);
				}
			} else {
				// A null definition does not fail; the document is kept in a generic transient
				// element.
				elementEntity = new AbstractGraph.TransientElement(doc);
			}
			((AbstractElement) elementEntity).setGraph(this.graph);
			return elementEntity;
		} catch (Exception e) {
			logger.error("Unable to create instance of class:" + classDef, e);
			throw e;
		}
	}

	@Override
	public void truncate(Class<?> schemaClass) {
		// Empties every cluster of the class through the project Storage. The cast on the storage
		// requires that storage type, or it throws ClassCastException.
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		// A Java class absent from the definition leaves classDef null, and the next line then
		// throws NullPointerException.
		ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(schemaClass.getName());
		OClass oclass = conn.getMetadata().getSchema().getClass(classDef.getSchemaClassName());
		int[] clusterIds = oclass.getClusterIds();
		Storage storage = (Storage) conn.getStorage();
		storage.truncateCluster(clusterIds);
	}

	@Override
	public void truncate(String schemaClassName) {
		ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
		// Same as the Class overload, but the lookup key is the schema class name.
		ClassDefinition classDef = this.schemaDefinition.getClassDefinitionBySchemaClassName(schemaClassName);
		OClass oclass = conn.getMetadata().getSchema().getClass(classDef.getSchemaClassName());
		int[] clusterIds = oclass.getClusterIds();
		Storage storage = (Storage) conn.getStorage();
		storage.truncateCluster(clusterIds);
	}

	@Override
	public final void create() {
		try {
			ODatabaseDocumentInternal conn = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();

			/* Create the base classes first */
			checkGraphSchema(conn);

			/* Iterate thru the class names and create the schema */
			Set<String> classNames = this.schemaDefinition.getClassNames();
			// Definitions whose getSchemaClass is null are skipped in every pass. All classes are
			// created before any superclass is linked, so a parent that appears later in the set
			// already exists.
			for (String className : classNames) {
				ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(className);
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				this.createSchemaClass(classDef, conn);
			}

			/* Iterate thru the class names and map the hierarchy */
			for (String className : classNames) {
				ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(className);
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				// Runs only after every class exists, since createSchemaHierarchy looks up the
				// parent class by name and would get null otherwise.
				this.createSchemaHierarchy(classDef, conn);
			}

			/* Iterate thru the class names and create the props */
			/* Maintain the modified prop list so that the indices can be refreshed */
			Map<String, Set<String>> modifiedProperties = new HashMap<String, Set<String>>();
			// modifiedProperties maps Java class name to the set of changed property names. The
			// property pass fills it, and both the drop pass and the index pass read it. Skipped
			// classes get no entry, but those classes never reach the passes that read it.
			for (String className : classNames) {
				Set<String> modifiedProps = new HashSet<String>(4);
				ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(className);
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				this.createSchemaProperties(classDef, conn, modifiedProps);
				modifiedProperties.put(className, modifiedProps);
			}

			/* Iterate thru the class names and drop unused props */
			for (String className : classNames) {
				ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(className);
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				// Dropped names join the same per-class set, so any index over them counts as
				// modified in the next pass.
				this.dropUnusedProperties(classDef, conn, modifiedProperties.get(className));
			}

			/* Iterate thru the class names and create the indexes */
			for (String className : classNames) {
				ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(className);
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				// Indexes are handled last, so they see final property types and know which fields
				// were altered or removed.
				this.createSchemaIndices(classDef, conn, modifiedProperties.get(className));
			}

			logger.info("Graph Schema Definition:" + this.schemaDefinition.getName());

			for (String className : classNames) {
				ClassDefinition classDef = this.schemaDefinition.getClassDefinitionByClassName(className);
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				this.logSchemaDetails(classDef, conn);
			}
			logger.info("Created graph database schema:" + this.schemaDefinition.getName());

		} catch (Exception e) {
			logger.fatal("Unable to initialize Graph Schema", e);
			throw new RuntimeException("Unable to initialize Graph Schema", e);
		}
	}

	/**
	 * Ensures the ORIDs class exists, along with the base vertex class V and edge class E. V is
	 * created with an oversize factor of 2.0. This must run before the class passes, because root
	 * definitions are attached to V or E.
	 */
	protected void checkGraphSchema(ODatabaseDocumentInternal iDatabase) {
		OSchema schema = iDatabase.getMetadata().getSchema();

		schema.getOrCreateClass("ORIDs");

		OClass vertexBaseClass = schema.getClass("V");
		OClass edgeBaseClass = schema.getClass("E");

		if (vertexBaseClass == null) {
			schema.createClass("V").setOverSize(2.0F);
		}
		if (edgeBaseClass == null) {
			schema.createClass("E");
		}
	}

	/**
	 * A missing class is created as abstract or concrete, as the definition says. An existing
	 * class is kept, and only its abstract flag is brought in line with the definition.
	 */
	private void createSchemaClass(ClassDefinition classDef, ODatabaseDocumentInternal conn) {
		String schemaClassName = classDef.getSchemaClassName();
		// Create the class
		OClass schemaClass = conn.getMetadata().getSchema().getClass(schemaClassName);
		if (schemaClass == null) {
			if (classDef.isAbstract()) {
				schemaClass = conn.getMetadata().getSchema().createAbstractClass(schemaClassName);
			} else {
				schemaClass = conn.getMetadata().getSchema().createClass(schemaClassName);
			}

			logger.info("Created schema class:" + schemaClassName);
		} else {
			logger.info(schemaClassName + " class exists");
			boolean isAbstract = schemaClass.isAbstract();
			if (isAbstract && !classDef.isAbstract()) {
				schemaClass.setAbstract(false);
			} else if (!isAbstract && classDef.isAbstract()) {
				schemaClass.setAbstract(true);
			}
		}
	}

	/**
	 * A class with a parent definition gets that parent's OrientDB class as superclass. A root
	 * class gets V when it is a vertex, or E when it is an edge. A root that is neither is left
	 * untouched. setSuperClass is called only when the current superclass name differs, so a rerun
	 * with no changes alters nothing.
	 */
	private void createSchemaHierarchy(ClassDefinition classDef, ODatabaseDocumentInternal conn) {
		ClassDefinition superClassDef = classDef.getParent();

		OClass schemaClass = conn.getMetadata().getSchema().getClass(classDef.getSchemaClassName());

		if (superClassDef != null) {
			OClass superSchemaClass = conn.getMetadata().getSchema().getClass(superClassDef.getSchemaClassName());
			OClass existingSuperClass = schemaClass.getSuperClass();
			if (existingSuperClass == null || !existingSuperClass.getName().equals(superSchemaClass.getName())) {
				schemaClass.setSuperClass(superSchemaClass);
			}
		} else {
			OClass vertexClass = conn.getMetadata().getSchema().getClass("V");
			OClass edgeClass = conn.getMetadata().getSchema().getClass("E");

			OClass existingSuperClass = schemaClass.getSuperClass();

			if (classDef.isVertex()) {
				if (existingSuperClass == null || !existingSuperClass.getName().equals("V")) {
					schemaClass.setSuperClass(vertexClass);
				}
			} else if (classDef.isEdge()) {
				if (existingSuperClass == null || !existingSuperClass.getName().equals("E")) {
					schemaClass.setSuperClass(edgeClass);
				}
			}
		}
	}

	/**
	 * Only declared properties are handled. Relations go to createRelationProperty with their
	 * target class. Plain properties are created, retyped, or dropped and recreated. Names whose
	 * type changed are added to modifiedProps so that indexes over them are rebuilt.
	 */
	private void createSchemaProperties(ClassDefinition classDef, ODatabaseDocumentInternal conn,
			Set<String> modifiedProps) {
		String schemaClassName = classDef.getSchemaClassName();
		OClass schemaClass = conn.getMetadata().getSchema().getClass(schemaClassName);

		Set<String> propNames = classDef.getPropertyNames();
		for (String propName : propNames) {
			PropertyDefinition propDef = classDef.getPropertyDefinition(propName);
			if (!propDef.isDeclared()) {
				continue;
			}
			if (propDef instanceof RelationDefinition) {

				if (logger.isInfoEnabled()) {
					logger.info("Creating Relation:" + propDef.getName() + "[" + propDef.getJavaName()
							+ "] for class:" + classDef.getSchemaClassName());
				}

				RelationDefinition relationDef = (RelationDefinition) propDef;
				OSchema schema = conn.getMetadata().getSchema();
				OClass refSchemaClass = null;
				// For a connection, the linked class is the edge class. For any other relation it
				// is the referenced class. When there is no definition, V is used, so a link may
				// point at any vertex.
				ClassDefinition refClassDef = (relationDef instanceof ConnectionDefinition)
						? ((ConnectionDefinition) relationDef).getEdgeClassDefinition()
						: relationDef.getReferencedClassDefinition();
				if (refClassDef != null) {
					refSchemaClass = schema.getClass(refClassDef.getSchemaClassName());
				} else {
					refSchemaClass = schema.getClass("V");
				}
				String propSchemaName = relationDef.getName();
				// Relations are stored under relationDef.getName(), while plain properties below
				// use the definition's property key.
				createRelationProperty(schemaClass, relationDef, propSchemaName, refSchemaClass, modifiedProps);
			} else {

				if (logger.isInfoEnabled()) {
					logger.info("Creating Property:" + propDef.getName() + "[" + propDef.getJavaName() + "] for class:"
							+ classDef.getSchemaClassName());
				}

				OProperty prop = schemaClass.getProperty(propName);

				// getPropertyType throws for unsupported Java types, which aborts create.
				OType propType = getPropertyType(propDef.getType());
				if (prop == null) {
					prop = createProperty(propDef, schemaClass, propName, propType);
				} else {
					// On a type change, the name is recorded first, so the index is rebuilt
					// whether or not the in-place setType succeeds. If OrientDB refuses the
					// conversion, the property is dropped and created again with the new type.
					if (propType != prop.getType()) {
						modifiedProps.add(propName);

						logger.warn("\tProperty " + schemaClassName + "." + propName
								+ " exists,type mismatch,old type:" + prop.getType() + " new type:" + propType);
						try {
							prop.setType(propType);
							logger.warn("\tUpdated property " + schemaClassName + "." + propName + " to type:"
									+ propType);
						} catch (Exception e) {
							logger.error(e.getMessage());
							logger.warn("\tDropping property " + schemaClassName + "." + propName);
							schemaClass.dropProperty(propName);
							prop = createProperty(propDef, schemaClass, propName, propType);
						}
					} else {
						logger.info("\tProperty " + schemaClassName + "." + propName + " exists,type:" + prop.getType());
					}
					// A property that becomes mandatory is dropped and recreated with both flags
					// set. One that becomes optional just has its mandatory and not-null flags
					// cleared in place.
					if (propDef.isMandatory() && !prop.isMandatory()) {
						logger.warn("\tProperty " + schemaClassName + "." + propName
								+ " exists, mandatory attribute mismatch, is mandatory now");
						logger.warn("\tDropping property " + schemaClassName + "." + propName);
						schemaClass.dropProperty(propName);
						prop = createProperty(propDef, schemaClass, propName, propType);
					} else if (prop.isMandatory() && !propDef.isMandatory()) {
						logger.warn("\tProperty " + schemaClassName + "." + propName
								+ " exists, mandatory attribute mismatch, is not mandatory now");
						prop.setMandatory(false);
						prop.setNotNull(false);
					}
				}

			}
		}
	}

	/**
	 * Mandatory and not-null both follow propDef.isMandatory, so the two flags always agree on
	 * properties made here.
	 */
	private OProperty createProperty(PropertyDefinition propDef, OClass schemaClass, String propName, OType propType) {
		OProperty prop = schemaClass.createProperty(propName, propType);
		prop.setMandatory(propDef.isMandatory());
		prop.setNotNull(propDef.isMandatory());
		logger.info("\tCreated property " + schemaClass.getName() + "." + propName + ",type:" + prop.getType());
		return prop;
	}

	/**
	 * An existing relation counts as changed when its OrientDB type differs, or when its linked
	 * class differs from refSchemaClass; two null classes count as equal. A changed relation is
	 * dropped and recreated. Mandatory flags are then adjusted in place, even right after
	 * creation.
	 */
	private void createRelationProperty(OClass schemaClass, RelationDefinition relationDef, String propSchemaName,
			OClass refSchemaClass, Set<String> modifiedProps) {
		OProperty prop = schemaClass.getProperty(propSchemaName);
		String schemaClassName = schemaClass.getName();
		OType relType = getRelationType(relationDef);

		if (prop == null) {
			prop = createRelation(relationDef, schemaClass, propSchemaName, refSchemaClass, relType);
		} else {
			// For example, an existing LINKLIST to Person against a definition that now yields
			// LINKSET differs in type, so it is recorded and recreated.
			if (prop.getType() != relType || !((prop.getLinkedClass() == null && refSchemaClass == null)
					|| (prop.getLinkedClass() != null && prop.getLinkedClass().equals(refSchemaClass)))) {
				modifiedProps.add(propSchemaName);

				logger.warn("\tRelation " + schemaClass.getName() + "." + propSchemaName
						+ " exists,type mismatch,old type:" + prop.getType() + "[" + prop.getLinkedClass()
						+ "] new type:" + relType + "[" + refSchemaClass + "]");

				logger.warn("\tDropping relation " + schemaClass.getName() + "." + prop.getName());
				schemaClass.dropProperty(propSchemaName);
				prop = createRelation(relationDef, schemaClass, propSchemaName, refSchemaClass, relType);
			} else {
				logger.info(
						"\tRelation " + schemaClass.getName() + "." + propSchemaName + " exists,type:" + prop.getType());
			}
		}
		if (relationDef.isMandatory() && !prop.isMandatory()) {
			logger.warn("\tRelation " + schemaClassName + "." + prop.getName()
					+ " exists, mandatory attribute mismatch, is mandatory now");
			prop.setMandatory(true);
			prop.setNotNull(true);
		} else if (prop.isMandatory() && !relationDef.isMandatory()) {
			logger.warn("\tRelation " + schemaClassName + "." + prop.getName()
					+ " exists, mandatory attribute mismatch, is not mandatory now");
			prop.setMandatory(false);
			prop.setNotNull(false);
		}
	}

	/**
	 * The linked class is set only when a target class is known; otherwise the property is untyped
	 * on its target.
	 */
	private OProperty createRelation(RelationDefinition relationDef, OClass schemaClass, String propName,
			OClass refSchemaClass, OType relType) {
		OProperty prop = null;
		if (refSchemaClass == null) {
			prop = schemaClass.createProperty(propName, relType);
		} else {
			prop = schemaClass.createProperty(propName, relType, refSchemaClass);
		}
		logger.info("\tCreated relation " + schemaClass.getName() + "." + propName + ",type:" + prop.getType() + " -> "
				+ (refSchemaClass != null ? refSchemaClass.getName() : "null"));
		return prop;
	}

	/**
	 * Writes the custom attribute only when it differs from the current value. A missing value
	 * (null) always counts as different.
	 */
	private void setCustomClassAttribute(OClass clazz, String name, String value) {
		String existingVal = clazz.getCustom(name);
		if (existingVal == null || !existingVal.equals(value)) {
			clazz.setCustom(name, value);
		}
	}

	/**
	 * Same compare-then-write rule as the class helper, applied to a property's custom attribute.
	 */
	private void setCustomPropertyAttribute(OProperty property, String name, String value) {
		String existingVal = property.getCustom(name);
		if (existingVal == null || !existingVal.equals(value)) {
			property.setCustom(name, value);
		}
	}

	/**
	 * An index is kept when it exists and isIndexDefinitionModified says it is unchanged.
	 * Otherwise any existing index is dropped, and a new one is built only when every field
	 * exists. JSON metadata from the definition is parsed first, then ignoreNullValues and
	 * mergeKeys are set to false, overriding any value the JSON carried.
	 */
	private void createSchemaIndices(ClassDefinition classDef, ODatabaseDocumentInternal conn,
			Set<String> modifiedProps) {
		String schemaClassName = classDef.getSchemaClassName();
		OClass schemaClass = conn.getMetadata().getSchema().getClass(schemaClassName);
		Set<String> indexNames = classDef.getIndexNames();
		for (String indexName : indexNames) {
			IndexDefinition indexDef = classDef.getIndexDefinition(indexName);
			OIndex index = schemaClass.getClassIndex(indexName);
			if (index != null && !isIndexDefinitionModified(index, indexDef, modifiedProps)) {
				logger.info("\tIndex " + indexName + " exists,type:" + index.getType());
			} else {
				if (index != null) {
					logger.warn("\tDropping index " + indexName);
					conn.getMetadata().getIndexManager().dropIndex(index.getName());
				}

				OClass.INDEX_TYPE type = indexDef.isUnique() ? OClass.INDEX_TYPE.UNIQUE : OClass.INDEX_TYPE.NOTUNIQUE;
				/* check if all properties exist before creating index on it */
				String[] propNames = indexDef.getPropertyNames();
				boolean propertyExists = true;
				// One missing field is enough to skip creation. For example, a field dropped in
				// the earlier pass leads to the error log below.
				for (int i = 0; i < propNames.length; i++) {
					if (!schemaClass.existsProperty(propNames[i])) {
						propertyExists = false;
						break;
					}
				}
				if (propertyExists) {

					ODocument metadataDoc = new ODocument();
					String metadata = indexDef.getMetadata();
					if (metadata != null) {
						metadataDoc = metadataDoc.fromJSON(metadata);
					}
					/* index keeps null values and does not merge keys */
					metadataDoc.field("ignoreNullValues", Boolean.valueOf(false));
					metadataDoc.field("mergeKeys", Boolean.valueOf(false));

					// With the project Storage, indexes are created through it. Otherwise they are
					// created through the OrientDB class.
					boolean isDataGridStorage = (conn.getStorage() instanceof Storage);

					if (indexDef.getEngine() != null) {
						// With an explicit engine, the index type string comes from the
						// definition's own type, not from the unique flag.
						String indexType = indexDef.getType();
						if (isDataGridStorage) {
							((Storage) conn.getStorage()).createIndex(schemaClassName, indexName, indexType,
									metadataDoc, indexDef.getEngine(), propNames);
						} else {
							schemaClass.createIndex(indexName, indexType, null, metadataDoc, indexDef.getEngine(),
									propNames);
						}
					} else {
						String indexEngine = null;

						if (isDataGridStorage) {
							indexEngine = DEFAULT_INDEX_ENGINE;
						}
						if (isDataGridStorage) {
							((Storage) conn.getStorage()).createIndex(schemaClassName, indexName, type.toString(),
									metadataDoc, indexEngine, propNames);
						} else {
							schemaClass.createIndex(indexName, type.toString(), null, metadataDoc, indexEngine,
									propNames);
						}

					}
					logger.info("\tCreated index " + indexName + ",type:" + type);
				} else {
					logger.error("\tUnable to create index " + indexName + " as properties are missing");
				}
			}
		}
	}

	/**
	 * The index counts as modified if any of these holds: its type string differs from UNIQUE or
	 * NOTUNIQUE as chosen by the unique flag; its field count differs; any field differs by
	 * position; or any field is in modifiedProps. For example, defined fields [a, b] against
	 * existing [b, a] count as modified.
	 */
	private boolean isIndexDefinitionModified(OIndex existingIndex, IndexDefinition indexDef,
			Set<String> modifiedProps) {
		OClass.INDEX_TYPE type = indexDef.isUnique() ? OClass.INDEX_TYPE.UNIQUE : OClass.INDEX_TYPE.NOTUNIQUE;
		if (!existingIndex.getType().equals(type.toString())) {
			return true;
		}
		String[] propNames = indexDef.getPropertyNames();
		List<String> existingNames = existingIndex.getDefinition().getFields();
		if (propNames.length != existingNames.size()) {
			return true;
		} else {
			for (int i = 0; i < propNames.length; i++) {
				if (!propNames[i].equals(existingNames.get(i))) {
					return true;
				}
				if (modifiedProps.contains(propNames[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drops every property on the OrientDB class whose name is not in the definition's schema
	 * property set. Each name is recorded in modifiedProps so that indexes over it are revisited.
	 */
	private void dropUnusedProperties(ClassDefinition classDef, ODatabaseDocumentInternal conn,
			Set<String> modifiedProps) {
		Set<String> schemaProps = classDef.getSchemaProperties();
		OClass schemaClass = conn.getMetadata().getSchema().getClass(classDef.getSchemaClassName());
		Collection<OProperty> existingProps = schemaClass.properties();
		Iterator<OProperty> iter = existingProps.iterator();
		while (iter.hasNext()) {
			OProperty prop = iter.next();
			if (!schemaProps.contains(prop.getName())) {
				logger.warn("Property " + prop.getName() + " not found in class:" + schemaClass.getName() + " dropping");
				modifiedProps.add(prop.getName());
				schemaClass.dropProperty(prop.getName());
			}
		}
	}

	/**
	 * Logs the class, its superclass, an abstract marker, the record count, its properties, and
	 * its indexes as name(type=...).
	 */
	private void logSchemaDetails(ClassDefinition classDef, ODatabaseDocumentInternal conn) {
		OClass schemaClass = conn.getMetadata().getSchema().getClass(classDef.getSchemaClassName());
		OClass superClass = schemaClass.getSuperClass();
		Collection<OProperty> existingProps = schemaClass.properties();
		Set<OIndex<?>> existingIndexes = schemaClass.getIndexes();
		StringBuilder info = new StringBuilder();
		info.append(schemaClass);
		if (superClass != null) {
			info.append("[Super class:").append(superClass).append("]");
		}
		if (schemaClass.isAbstract()) {
			info.append("[Abstract]");
		}
		info.append("[Count:").append(schemaClass.count()).append("]");
		logger.info(info);
		logger.info("\tProperties:" + existingProps);
		if (existingIndexes.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (OIndex<?> index : existingIndexes) {
				sb.append(index.getName()).append("(type=").append(index.getType()).append(")").append(",");
			}
			// Removes the trailing comma. This is always safe here, because the loop ran at least
			// once when size is above zero.
			sb.setLength(sb.length() - 1);
			sb.append("]");
			logger.info("\tIndexes:" + sb.toString());
		}
	}

	/**
	 * Maps a Java type to an OrientDB type. Both boxed and primitive forms map alike, so int and
	 * Integer give INTEGER. String and any enum give STRING, Byte[] and byte[] give BINARY, and
	 * Date gives DATETIME. Any other type throws a RuntimeException.
	 */
	private OType getPropertyType(Class javaType) {
		if (!(javaType.equals(String.class) || javaType.isEnum())) {
			if (!(javaType.equals(Integer.class) || javaType.equals(Integer.TYPE))) {
				if (!(javaType.equals(Short.class) || javaType.equals(Short.TYPE))) {
					if (!(javaType.equals(Long.class) || javaType.equals(Long.TYPE))) {
						if (!(javaType.equals(Float.class) || javaType.equals(Float.TYPE))) {
							if (!(javaType.equals(Double.class) || javaType.equals(Double.TYPE))) {
								if (!(javaType.equals(Boolean.class) || javaType.equals(Boolean.TYPE))) {
									if (!(javaType.equals(Byte.class) || javaType.equals(Byte.TYPE))) {
										if (!(javaType.equals(Byte[].class) || javaType.equals(byte[].class))) {
											if (javaType.equals(Date.class)) {
												return OType.DATETIME;
											}
											throw new RuntimeException("Invalid type:" + javaType);
										}
										return OType.BINARY;
									}
									return OType.BYTE;
								}
								return OType.BOOLEAN;
							}
							return OType.DOUBLE;
						}
						return OType.FLOAT;
					}
					return OType.LONG;
				}
				return OType.SHORT;
			}
			return OType.INTEGER;
		}
		return OType.STRING;
	}

	/**
	 * A collection relation maps by embedding and collection kind. An embedded SET gives
	 * EMBEDDEDSET, a linked SET gives LINKSET, and a linked BAG gives LINKBAG. An embedded BAG, or
	 * any unmatched kind, throws. A single relation is EMBEDDED or LINK.
	 */
	private OType getRelationType(RelationDefinition relationDef) {
		if (relationDef.isCollectionType()) {

			/* Collection of embedded entities */
			if (relationDef.isEmbedded()) {
				if (relationDef.getCollectionType() == RelationDefinition.CollectionType.LIST) {
					return OType.EMBEDDEDLIST;
				} else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.SET) {
					return OType.EMBEDDEDSET;
				} else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.MAP) {
					return OType.EMBEDDEDMAP;
				}
			}

			/* Collection of regular objects */
			else {
				if (relationDef.getCollectionType() == RelationDefinition.CollectionType.LIST) {
					return OType.LINKLIST;
				} else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.SET) {
					return OType.LINKSET;
				} else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.MAP) {
					return OType.LINKMAP;
				} else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.BAG) {
					return OType.LINKBAG;
				}
			}
			throw new RuntimeException("Invalid relation type:" + relationDef.getCollectionType());
		} else {
			/* One to one, embedded relations */
			if (relationDef.isEmbedded()) {
				return OType.EMBEDDED;
			}

			/* One to one relation */
			return OType.LINK;
		}
	}

}
