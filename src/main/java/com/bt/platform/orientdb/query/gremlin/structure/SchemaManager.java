/*
 * Builds schema metadata from annotated element types and generates a concrete implementation
 * class for each one at runtime with Javassist. createSchema loads each named class and turns its
 * annotated getters into property, relation and connection definitions with their indexes. It
 * links each definition to a parent found among its superinterfaces and calls validateRelations,
 * then generates a "__<Name>Impl" class. That class's accessors call getProperty, setProperty and
 * related-element helpers inherited from AbstractVertex, AbstractEdge, AbstractElement or the
 * schema class itself. One shared instance keeps built schemas and registered graphs in two maps
 * keyed by schema name.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.ElementFactory;
import com.bt.platform.domain.model.graph.annotation.CompositeIndex;
import com.bt.platform.domain.model.graph.annotation.CompositeIndices;
import com.bt.platform.domain.model.graph.annotation.Connection;
import com.bt.platform.domain.model.graph.annotation.Function;
import com.bt.platform.domain.model.graph.annotation.Property;
import com.bt.platform.domain.model.graph.annotation.Relation;
import com.bt.platform.domain.model.graph.annotation.SchemaClass;
import com.bt.platform.domain.model.graph.annotation.SchemaClassFactory;
import com.bt.platform.domain.model.graph.annotation.SchemaClassStub;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.ConnectionDefinition;
import com.bt.platform.domain.model.graph.metadata.EdgeClassDefinition;
import com.bt.platform.domain.model.graph.metadata.IndexDefinition;
import com.bt.platform.domain.model.graph.metadata.MethodDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassMap;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.LoaderClassPath;

public class SchemaManager {
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach the two
	 * shared maps.
	 */
	private static SchemaManager instance = new SchemaManager();
	private Logger logger = Logger.getLogger(SchemaManager.class);
	/**
	 * Filled only by createSchema, and only after a schema has been built without error.
	 */
	private Map<String, SchemaDefinition> schemaDefinitions = new HashMap();
	/**
	 * Filled only through addGraph; createSchema does not register graphs here.
	 */
	private Map<String, Graph> graphs = new HashMap();

	public static SchemaManager getInstance() {
		return instance;
	}

	private SchemaManager() {
	}

	/**
	 * Returns the live key set of the graph map, so it lists names passed to addGraph, not names
	 * of built schema definitions.
	 */
	public Set<String> getSchemaNames() {
		return graphs.keySet();
	}

	/**
	 * Unlike getSchemaDefinition, which returns null for an unknown name, a missing graph raises
	 * IllegalArgumentException.
	 */
	public Graph getGraph(String schemaName) {
		Graph graph = graphs.get(schemaName);
		if (graph == null) {
			throw new IllegalArgumentException("Unable to get graph for schema:" + schemaName);
		}
		return graph;
	}

	/**
	 * A second call with the same name replaces the graph stored earlier.
	 */
	public void addGraph(String schemaName, Graph graph) {
		graphs.put(schemaName, graph);
	}

	public SchemaDefinition getSchemaDefinition(String name) {
		return schemaDefinitions.get(name);
	}

	/**
	 * Steps run in a fixed order: build every class definition, link parents, validate relations,
	 * then generate implementation classes and attach factories. Parent lookup is by class name
	 * inside schemaDef, so it cannot start until all listed classes have definitions.
	 */
	public SchemaDefinition createSchema(String name, List<String> classes,
			ClassLoader classLoader) {
		try {
			logger.info("Creating schema:" + name);
			SchemaDefinition schemaDef = new SchemaDefinition();
			schemaDef.setName(name);
			// Each call uses a fresh pool that searches the system path, the context class loader
			// and, when given, the caller's loader. This lets Javassist find schema classes, stubs
			// and the abstract base classes wherever they were loaded from.
			ClassPool pool = new ClassPool();
			pool.appendSystemPath();
			pool.appendClassPath(new LoaderClassPath(Thread.currentThread()
					.getContextClassLoader()));
			if (classLoader != null) {
				pool.appendClassPath(new LoaderClassPath(classLoader));
			}

			for (int i = 0; i < classes.size(); i++) {
				String className = classes.get(i);
				Class clazz = null;
				if (classLoader != null) {
					// Passing true runs static initializers, so static factory fields read later
					// through Field.get(null) already hold their values.
					clazz = Class.forName(className, true, classLoader);
				} else {
					clazz = Class.forName(className);
				}
				ClassDefinition classDef = createClassDefinition(clazz,
						schemaDef, classLoader);
				schemaDef.addClassDefinition(classDef);
			}
			setClassHierarchy(schemaDef);
			schemaDef.validateRelations();
			for (String className : schemaDef.getClassNames()) {
				ClassDefinition classDef = schemaDef
						.getClassDefinitionByClassName(className);
				// Definitions without a Java schema class get no generated implementation and no
				// factory.
				if (classDef.getSchemaClass() == null) {
					continue;
				}
				List<Class> parentStubClasses = new ArrayList<Class>();
				// The class's own stub is copied in full; stubs found on any superinterface,
				// searched recursively, contribute only public and protected methods.
				Class stubClass = getStubClass(classDef.getSchemaClass());
				getParentStubClasses(classDef.getSchemaClass(),
						parentStubClasses);
				createSchemaClass(classDef, stubClass, parentStubClasses,
						classLoader, pool);
				ElementFactory factory = null;
				Field[] factoryFields = classDef.getSchemaClass()
						.getDeclaredFields();
				// The first declared field that has @SchemaClassFactory or is named "factory"
				// (case ignored) and whose type is an ElementFactory is read as a static value,
				// and the search stops there.
				for (int i = 0; i < factoryFields.length; i++) {
					if ((factoryFields[i]
							.getAnnotation(SchemaClassFactory.class) != null || factoryFields[i]
							.getName().equalsIgnoreCase("factory"))
							&& ElementFactory.class
									.isAssignableFrom(factoryFields[i].getType())) {
						factory = (ElementFactory) factoryFields[i].get(null);
						break;
					}
				}
				// Classes with no such field fall back to ElementFactory.DEFAULT.
				if (factory == null) {
					factory = ElementFactory.DEFAULT;
				} else {
					logger.info("Factory:" + factory.getClass()
							+ " configured for class:" + classDef);
				}
				classDef.setFactory(factory);
			}
			// Stored only after every class succeeded; any exception is logged and rethrown as a
			// RuntimeException, leaving the map unchanged.
			schemaDefinitions.put(name, schemaDef);
			return schemaDef;
		} catch (Exception e) {
			logger.error("Exception in creating schema:" + name, e);
			throw new RuntimeException("Exception in creating schema:" + name,
					e);
		}
	}

	/**
	 * Depth-first walk over superinterfaces that appends each ancestor's stub in visiting order, a
	 * parent's stub before its own parents' stubs.
	 */
	private void getParentStubClasses(Class schemaClass, List<Class> stubClasses) {
		Class[] parents = schemaClass.getInterfaces();
		for (int i = 0; i < parents.length; i++) {
			Class stubClass = getStubClass(parents[i]);
			if (stubClass != null) {
				stubClasses.add(stubClass);
			}
			getParentStubClasses(parents[i], stubClasses);
		}
	}

	private Class getStubClass(Class schemaClass) {
		Class[] innerClasses = schemaClass.getDeclaredClasses();
		for (int i = 0; i < innerClasses.length; i++) {
			SchemaClassStub stub = (SchemaClassStub) innerClasses[i]
					.getAnnotation(SchemaClassStub.class);
			if (stub != null) {
				logger.info("Stub:" + innerClasses[i]
						+ " configured for class:" + schemaClass);
				return innerClasses[i];
			}
		}
		return null;
	}

	private ClassDefinition createClassDefinition(Class clazz,
			SchemaDefinition schemaDef, ClassLoader loader) {
		SchemaClass schemaClassAnn = (SchemaClass) clazz
				.getAnnotation(SchemaClass.class);
		int mod = clazz.getModifiers();
		if ((schemaClassAnn == null) || (!Element.class.isAssignableFrom(clazz))
				|| (Modifier.isFinal(mod))) {
			throw new RuntimeException("Invalid schema class:" + clazz.getName());
		}
		ClassDefinition classDef = null;
		if (Edge.class.isAssignableFrom(clazz)) {
			classDef = new EdgeClassDefinition(clazz);
		} else {
			classDef = new ClassDefinition(clazz);
		}
		classDef.setAbstract(schemaClassAnn.isAbstract());
		logger.info("Creating class definition for " + classDef);
		createClassDefinition(clazz, classDef, schemaDef, loader);
		return classDef;
	}

	/**
	 * Scans every public method, turning annotated getters into definitions. Setters and
	 * unannotated getters are queued, and indexes are built only after the scan, because composite
	 * indexes look up other properties by name.
	 */
	private void createClassDefinition(Class clazz, ClassDefinition classDef,
			SchemaDefinition schemaDef, ClassLoader loader) {
		List<MethodDefinition> uncorrelatedMethods = new ArrayList();
		String schemaClassName = classDef.getSchemaClassName();
		// getMethods includes methods inherited from superinterfaces, so a child class also
		// collects the annotated properties of its ancestors; methods declared on internal types
		// are skipped at the next step.
		Method[] methods = clazz.getMethods();
		Map<String, CompositeIndices> compositeIndexDefs = new HashMap();
		Set<PropertyDefinition> indexedProperties = new HashSet();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (ClassDefinition.isInternalType(method.getDeclaringClass())) {
				continue;
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Method Name:" + method.getName() + " Class:"
						+ method.getDeclaringClass());
			}
			String propertyName;
			String schemaPropertyName = null;
			// A method that maps to no property name must carry @Function, otherwise the branch at
			// the end of the loop throws.
			propertyName = MethodDefinition.getPropertyName(method);
			Function functionAnn = method.getAnnotation(Function.class);
			if (propertyName != null) {
				MethodDefinition methodDef = new MethodDefinition(method);
				Object def = null;
				Property propertyAnn = method
						.getAnnotation(Property.class);
				Relation relationAnn = method
						.getAnnotation(Relation.class);
				Connection connAnn = method
						.getAnnotation(Connection.class);
				CompositeIndices compIndexAnn = method
						.getAnnotation(CompositeIndices.class);
				// Relations and connections are accepted only on vertex classes, and this check
				// runs before any definition is built for the method.
				if ((!classDef.isVertex())
						&& ((relationAnn != null) || (connAnn != null))) {
					throw new RuntimeException(
							"Non vertex classes can not have relations:"
									+ classDef);
				}

				// Only getters define properties; the branches are tried in order @Property,
				// @Relation, @Connection, so a getter with several of these annotations takes the
				// first that matches.
				if ((methodDef.isGetter()) && (propertyAnn != null)) {
					schemaPropertyName = propertyAnn.name();
					// An empty annotation name means the schema name equals the Java property
					// name.
					if ((schemaPropertyName == null)
							|| (schemaPropertyName.length() == 0)) {
						schemaPropertyName = propertyName;
					}
					def = new PropertyDefinition();
					((PropertyDefinition) def).setMandatory(propertyAnn
							.mandatory());
					((PropertyDefinition) def).setUnique(propertyAnn.unique());
					((PropertyDefinition) def).setIndexed(propertyAnn.index());
					((PropertyDefinition) def).setPersistent(propertyAnn
							.persistent());
					// Empty min, max and regex strings are treated as unset and leave the
					// definition's values untouched.
					String min = propertyAnn.min();
					if ((min != null) && (min.length() > 0)) {
						((PropertyDefinition) def).setMin(min);
					}
					String max = propertyAnn.max();
					if ((max != null) && (max.length() > 0)) {
						((PropertyDefinition) def).setMax(max);
					}
					String regex = propertyAnn.regex();
					if ((regex != null) && (regex.length() > 0)) {
						((PropertyDefinition) def).setRegex(regex);
					}
					((PropertyDefinition) def).setDeclaredClass(method
							.getDeclaringClass());
				} else if ((methodDef.isGetter()) && (relationAnn != null)) {
					schemaPropertyName = relationAnn.name();
					if ((schemaPropertyName == null)
							|| (schemaPropertyName.length() == 0)) {
						// With schema class "Person" and toSchemaClass "Address", the default name
						// is "Person_Address", or "Address_Person" when inverse is set, so both
						// sides can derive the same name.
						if (relationAnn.inverse()) {
							schemaPropertyName = relationAnn.toSchemaClass()
									+ "_" + schemaClassName;
						} else {
							schemaPropertyName = schemaClassName
									+ "_" + relationAnn.toSchemaClass();
						}
					}
					RelationDefinition relationDef = new RelationDefinition();
					relationDef.setReferencedSchemaClassName(relationAnn
							.toSchemaClass());
					relationDef.setBidirectional(relationAnn.bidirection());
					relationDef.setInverse(relationAnn.inverse());
					relationDef.setEmbedded(relationAnn.embedded());
					relationDef.setCascadeDelete(relationAnn.cascadeDelete());

					def = relationDef;
				} else if ((methodDef.isGetter()) && (connAnn != null)) {
					schemaPropertyName = connAnn.name();
					if ((schemaPropertyName == null)
							|| (schemaPropertyName.length() == 0)) {
						// An unnamed connection takes the edge schema class name as its property
						// name.
						schemaPropertyName = connAnn.edgeSchemaClass();
					}
					ConnectionDefinition connDef = new ConnectionDefinition();
					// Connections are always marked bidirectional here, whatever the annotation
					// says.
					connDef.setBidirectional(true);
					connDef.setEdgeSchemaClassName(connAnn.edgeSchemaClass());
					connDef.setReferencedSchemaClassName(connAnn
							.toSchemaClass());
					connDef.setInverse(connAnn.inverse());
					def = connDef;
				} else {
					uncorrelatedMethods.add(methodDef);
				}
				
				// Relation and connection definitions go through the same PropertyDefinition
				// calls, so they also get a Java name, schema name, type and the getter's method
				// definition.
				if (def != null) {
					((PropertyDefinition) def).setJavaName(propertyName);
					((PropertyDefinition) def).setName(schemaPropertyName);
					((PropertyDefinition) def).setType(methodDef
							.getReturnType());
					((PropertyDefinition) def).addMethodDefinition(methodDef);
					// Default values come only from @Property; relations and connections have
					// none.
					if (propertyAnn != null) {
						String defaultVal = propertyAnn.defaultValue();
						if ((defaultVal != null) && (defaultVal.length() > 0))
							((PropertyDefinition) def).setDefaultValue(defaultVal);
					}
					classDef.addPropertyDefinition((PropertyDefinition) def);
					// A property with @CompositeIndices gets only its composite indexes, not a
					// single-property index, even when it is also indexed or unique.
					if (compIndexAnn != null) {
						compositeIndexDefs.put(schemaPropertyName,
								compIndexAnn);
					} else if (((PropertyDefinition) def).isIndexed() || ((PropertyDefinition) def).isUnique()) {
						indexedProperties.add((PropertyDefinition) def);
					}
				}
			} else if (functionAnn == null) {
				throw new RuntimeException("Invalid method:" + method.getName()
						+ " in class:" + classDef);
			}
		}

		// Runs after all properties are registered, so a composite index can refer to properties
		// declared by methods visited later.
		for (PropertyDefinition indexedProp : indexedProperties) {
			addIndexDefinition(indexedProp, null, classDef);
		}
		for (Map.Entry<String, CompositeIndices> entry : compositeIndexDefs.entrySet()) {
			PropertyDefinition propDef = classDef.getPropertyDefinition(entry.getKey());
			CompositeIndices compIndices = entry.getValue();
			addIndexDefinition(propDef, compIndices, classDef);
		}
		// Setters and unannotated getters are attached by Java property name to a definition found
		// in the scan; those with no match are dropped without error.
		for (int i = 0; i < uncorrelatedMethods.size(); i++) {
			MethodDefinition methodDef = uncorrelatedMethods
					.get(i);
			PropertyDefinition propDef = classDef
					.getPropertyDefinitionByJavaName(methodDef.getPropertyName());
			if (propDef != null) {
				propDef.addMethodDefinition(methodDef);
			}
		}
	}

	private boolean isDeclared(Method m, Class clazz) {
		Class declaringClass = m.getDeclaringClass();
		if (declaringClass.equals(clazz)) {
			return true;
		}
		return isDeclared(clazz, declaringClass);
	}

	private boolean isDeclared(Class interfaceClass, Class declaringClass) {
		Class[] parents = interfaceClass.getInterfaces();
		for (int i = 0; i < parents.length; i++) {
			if (parents[i].getAnnotation(SchemaClass.class) != null)
				return false;
		}
		return true;
	}

	private boolean createPath(Class interfaceClass, Class declaringClass) {
		Class[] parents = interfaceClass.getInterfaces();
		for (int i = 0; i < parents.length;) {
			break;
		}

		return true;
	}

	private void addIndexDefinition(PropertyDefinition propDef,
			CompositeIndices compositeIndices, ClassDefinition classDef) {
		IndexDefinition indexDef = new IndexDefinition();
		if (compositeIndices != null) {
			CompositeIndex[] indexes = compositeIndices.value();
			for (int i = 0; i < indexes.length; i++) {
				indexDef = new IndexDefinition();
				String indexName = indexes[i].name();
				if ((indexName == null) || (indexName.length() == 0)) {
					indexName = classDef.getSchemaClassName() + "."
							+ propDef.getName() + "." + i;
				}
				indexDef.setName(indexName);
				indexDef.setUnique(propDef.isUnique());
				indexDef.addPropertyDefinition(propDef);
				String[] propNames = indexes[i].properties();
				for (int j = 0; j < propNames.length; j++) {
					// Listed names are schema property names, not Java names; an unknown name
					// fails the whole schema build.
					PropertyDefinition secPropDef = classDef
							.getPropertyDefinition(propNames[j]);
					if (secPropDef == null) {
						throw new RuntimeException("Invalid property :"
								+ propNames[j]
								+ " specified as index key in class:"
								+ classDef);
					}
					indexDef.addPropertyDefinition(secPropDef);
				}
				classDef.addIndexDefinition(indexDef);
			}
		} else {
			String indexName = classDef.getSchemaClassName() + "."
					+ propDef.getName();
			indexDef.setName(indexName);
			indexDef.addPropertyDefinition(propDef);
			indexDef.setUnique(propDef.isUnique());
			classDef.addIndexDefinition(indexDef);
		}
	}

	/**
	 * For each listed class, walks its interfaces to find the nearest ancestor that is also in
	 * this schema and records it as the parent, then logs the detailed definition.
	 */
	public void setClassHierarchy(SchemaDefinition schemaDef) {
		Set<String> classNames = schemaDef.getClassNames();
		for (String className : classNames) {
			ClassDefinition classDef = schemaDef
					.getClassDefinitionByClassName(className);
			Class clazz = classDef.getSchemaClass();
			if (clazz == null) {
				continue;
			}
			Class[] interfaces = clazz.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				setClassHierarchy(schemaDef, classDef, interfaces[i]);
			}
			logger.info(classDef.toDetailedString());
		}
	}

	/**
	 * Stops climbing a branch at the first interface that has a definition. Interfaces outside the
	 * schema are passed through, so if A extends Marker and Marker extends B, B becomes A's
	 * parent. Finding a second schema class on another branch throws.
	 */
	private void setClassHierarchy(SchemaDefinition schemaDef,
			ClassDefinition classDef, Class interfaceClass) {
		ClassDefinition parentDef = schemaDef
				.getClassDefinitionByClassName(interfaceClass.getName());
		if (parentDef != null) {
			if (classDef.getParent() != null) {
				throw new RuntimeException(classDef
						+ " has multiple parent classes");
			}
			classDef.setParent(parentDef);
		} else {
			Class[] interfaces = interfaceClass.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
				setClassHierarchy(schemaDef, classDef, interfaces[i]);
		}
	}
	
	private void createSchemaClass(ClassDefinition classDef, Class stubClass,
			List<Class> parentStubClasses, ClassLoader loader, ClassPool pool) {
		try {
			
			String packageName = classDef.getSchemaClass().getPackage()
					.getName();
			String className = classDef.getSchemaClass().getSimpleName();
			// For com.x.Person the generated name is com.x.__PersonImpl, in the schema class's own
			// package.
			String generatedClassName = new StringBuilder(packageName)
					.append(".__").append(className).append("Impl").toString();
			// If the name already loads, for example from an earlier createSchema in the same
			// loader, that class is reused, and it must have both the (ClassDefinition) and
			// (ODocument, ClassDefinition) constructors.
			try {
				Class definedClass = Class.forName(generatedClassName, true,
						loader != null ? loader : SchemaManager.class.getClassLoader());
				logger.info("Class " + generatedClassName
						+ " already defined,skipping class generation");
				classDef.setSchemaImplClass(definedClass, definedClass.getConstructor(new Class[] { ClassDefinition.class }),
						definedClass.getConstructor(new Class[] { ODocument.class, ClassDefinition.class }));
				return;
			} catch (ClassNotFoundException e) {
				CtClass vertexCtClass = pool.get(AbstractVertex.class.getName());
				CtClass edgeCtClass = pool.get(AbstractEdge.class.getName());
				CtClass elementCtClass = pool.get(AbstractElement.class.getName());
				CtClass ctClass = pool.makeClass(generatedClassName);
				CtClass docCtClass = pool.get(ODocument.class.getName());
				CtClass classDefCtClass = pool.get(ClassDefinition.class
						.getName());
				// An interface schema class gets a base class chosen by kind and is implemented by
				// the generated class. A concrete schema class is extended directly, so it must
				// supply the same constructors and helpers itself.
				if (classDef.getSchemaClass().isInterface()) {
					if (classDef.isVertex()) {
						ctClass.setSuperclass(vertexCtClass);
					} else if (classDef.isEdge()) {
						ctClass.setSuperclass(edgeCtClass);
					} else if (classDef.isElement()) {
						ctClass.setSuperclass(elementCtClass);
					}
					CtClass interfaceCtClass = pool.get(classDef.getSchemaClass().getName());
					ctClass.setInterfaces(new CtClass[] { interfaceCtClass });
				} else{
					CtClass superCtClass = pool.get(classDef.getSchemaClass().getName());
					ctClass.setSuperclass(superCtClass);					
				}
				CtField staticSerialUid = new CtField(CtClass.longType,"serialVersionUID",ctClass);
				staticSerialUid.setModifiers(Modifier.STATIC+Modifier.PRIVATE + Modifier.FINAL);
				ctClass.addField(staticSerialUid,"1L");
				ctClass.setModifiers(Modifier.PUBLIC + Modifier.FINAL);
				// Three constructors are generated: no-arg, one taking a ClassDefinition, and one
				// taking an ODocument plus ClassDefinition; the last two are passed to
				// setSchemaImplClass at the end.
				CtConstructor ctConst = new CtConstructor(new CtClass[0],ctClass);
				ctConst.setBody("{}");
				ctClass.addConstructor(ctConst);
				
				ctConst = new CtConstructor(new CtClass[] { classDefCtClass },ctClass);
				ctConst.setBody("{super($1);}");
				ctClass.addConstructor(ctConst);

				ctConst = new CtConstructor(new CtClass[] { docCtClass,classDefCtClass}, ctClass);
				ctConst.setBody("{super($1,$2);}");
				ctClass.addConstructor(ctConst);
				Set<String> propNames = classDef.getPropertyNames();
				StringBuilder defaultValueExpr = new StringBuilder();
				// Each method definition of a property gets a generated body; relation and
				// connection properties use the relation helpers and skip the default-value
				// handling.
				for (String propName : propNames) {
					PropertyDefinition propDef = classDef.getPropertyDefinition(propName);
					List<MethodDefinition> methodDefs = propDef.getMethodDefinitions();
					for (int i = 0; i < methodDefs.size(); i++) {
						MethodDefinition methodDef = methodDefs.get(i);
						if (propDef instanceof RelationDefinition) {
							if (methodDef.isGetter()) {
								createRelationGetMethod(pool, classDef, ctClass,(RelationDefinition) propDef, methodDef);
							} else{
								createRelationSetMethod(pool, classDef, ctClass,(RelationDefinition) propDef, methodDef);
							}
							continue;
						}
						if (methodDef.isGetter()) {
							// Each getter of a property with a default value adds one
							// setDefaultValue("name"); call, and these calls become the body of
							// setDefaultValues, which is empty when no property has a default.
							if (propDef.getDefaultValue() != null) {
								defaultValueExpr.append("setDefaultValue(\"" + propDef.getName()+ "\");");
							}
							createPropertyGetMethod(pool, classDef, ctClass,propDef, methodDef);
						} else {
							createPropertySetMethod(pool, classDef, ctClass,propDef, methodDef);
						}
					}
				}
				CtMethod meth = new CtMethod(CtClass.voidType,"setDefaultValues",null,ctClass);
				meth.setModifiers(Modifier.PUBLIC);
				meth.setBody("{" + defaultValueExpr.toString() + "}");
				ctClass.addMethod(meth);
				// Generated getSchemaName returns the schema's name as a string literal fixed when
				// the class is generated.
				meth = new CtMethod(pool.get(String.class.getName()),"getSchemaName",null,ctClass);
				meth.setModifiers(Modifier.PUBLIC);
				meth.setBody("{return \""+ classDef.getSchemaDefinition().getName() + "\";}");
				ctClass.addMethod(meth);
				// The stub is copied after the generated accessors, so a stub method with the same
				// signature cannot be added and the generated one stays.
				if (stubClass != null) {
					CtClass stubCtClass = pool.get(stubClass.getName());
					copyClassContent(stubCtClass, ctClass, false);
				}
				if (parentStubClasses != null) {
					for (int i = 0; i < parentStubClasses.size(); i++) {
						CtClass stubCtClass = pool.get(parentStubClasses.get(i).getName());
						copyClassContent(stubCtClass, ctClass, true);
					}
				}
				// With a loader the class is defined in that loader; otherwise Javassist's default
				// toClass picks it.
				Class schemaClassImpl = null;
				if (loader != null) {
					schemaClassImpl = ctClass.toClass(loader, null);
				}
				else{
					schemaClassImpl = ctClass.toClass();
				}
				Constructor newConstructor = schemaClassImpl.getConstructor(new Class[] { ClassDefinition.class });
				Constructor getConstructor = schemaClassImpl.getConstructor(new Class[] {ODocument.class, ClassDefinition.class });
				classDef.setSchemaImplClass(schemaClassImpl,newConstructor, getConstructor);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to create implementation class for:" + classDef, e);
		}
	}

	/**
	 * Builds a getter whose body casts the stored property. For a primitive such as int age the
	 * body is "{return (int)getProperty(\"age\",(int)0);}", and a boolean uses false as the
	 * fallback.
	 */
	private void createPropertyGetMethod(ClassPool pool, ClassDefinition classDef, CtClass clazz, PropertyDefinition propDef, MethodDefinition methodDef)throws Exception {
		String methodName = methodDef.getMethodName();
		CtClass retType = pool.get(methodDef.getReturnType().getTypeName());
		CtMethod meth = new CtMethod(retType, methodName, null, clazz);
		meth.setModifiers(Modifier.PUBLIC);
		StringBuilder sb = new StringBuilder();
		String returnTypeClassName = methodDef.getReturnType().getTypeName();
		if (retType.isPrimitive()) {
			String defaultVal = null;
			if (retType.equals(CtClass.booleanType))
				defaultVal = "false";
			else {
				defaultVal = "(" + methodDef.getReturnType().getName() + ")0";
			}
			sb.append("{").append("return (").append(returnTypeClassName).append(")getProperty(\"").append(propDef.getName())
					.append("\",").append(defaultVal).append(");").append("}");
		}else if (retType.isEnum()) {
			// Enums are stored as text, so the getter returns null for a missing value and
			// otherwise converts it with valueOf.
			sb.append("{java.lang.Object value = getProperty(\"").append(propDef.getName()).append("\"); if (value == null) return null; ")
					.append("return ").append(returnTypeClassName).append(".valueOf((java.lang.String) value);}");			
		} else {
			sb.append("{").append("return (").append(returnTypeClassName).append(")getProperty(\"").append(propDef.getName()).append("\");").append("}");
		}
		meth.setBody(sb.toString());
		clazz.addMethod(meth);
	}

	/**
	 * Builds a one-argument void setter that stores its argument under the property's schema name.
	 */
	private void createPropertySetMethod(ClassPool pool, ClassDefinition classDef, CtClass clazz, PropertyDefinition propDef, MethodDefinition methodDef)throws Exception {
		String methodName = methodDef.getMethodName();
		CtClass[] params = new CtClass[1];
		params[0] = pool.get(propDef.getType().getTypeName());
		CtMethod meth = new CtMethod(CtClass.voidType, methodName, params,clazz);
		meth.setModifiers(Modifier.PUBLIC);
		StringBuilder sb = new StringBuilder();
		if (propDef.getType().isEnum()) {
			// Enum values are stored as their toString() text, which the generated getter passes
			// to valueOf.
			sb.append("{").append("setProperty(\"").append(propDef.getName()).append("\",$1.toString());").append("}");
		} else {
			sb.append("{").append("setProperty(\"").append(propDef.getName()).append("\",$1);").append("}");
		}
		meth.setBody(sb.toString());
		clazz.addMethod(meth);
	}

	/**
	 * The getter body depends on the relation shape. SET and LIST relations go through
	 * getRelatedElementsAsSet or getRelatedElementsAsList, MAP and BAG relations read the raw
	 * property, and a single relation uses getRelatedElement cast to the declared return type.
	 */
	private void createRelationGetMethod(ClassPool pool, ClassDefinition classDef, CtClass clazz, RelationDefinition relationDef, MethodDefinition methodDef)throws Exception {
		String methodName = methodDef.getMethodName();
		CtClass retType = pool.get(methodDef.getReturnType().getName());
		CtMethod meth = new CtMethod(retType, methodName, null, clazz);
		meth.setModifiers(Modifier.PUBLIC);
		StringBuilder sb = new StringBuilder();
		if (relationDef.isCollectionType()) {					
			if (relationDef.getCollectionType() == RelationDefinition.CollectionType.SET) {	
				sb.append("{").append("return (java.util.Set)getRelatedElementsAsSet(\"").append(relationDef.getName())
				.append("\");").append("}");
			}
			else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.LIST) {	
				sb.append("{").append("return (java.util.List)getRelatedElementsAsList(\"").append(relationDef.getName())
				.append("\");").append("}");
			}
			else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.MAP) {	
				sb.append("{").append("return (java.util.Map)getProperty(\"").append(relationDef.getName())
				.append("\");").append("}");
			}
			else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.BAG) {	
				sb.append("{").append("return (java.util.Collection)getProperty(\"").append(relationDef.getName())
				.append("\");").append("}");
			} 										
		} else{
			sb.append("{").append("return (").append(methodDef.getReturnType().getName())
			.append(")getRelatedElement(\"").append(relationDef.getName()).append("\");").append("}");
		}
		meth.setBody(sb.toString());
		clazz.addMethod(meth);
	}
	
	/**
	 * Builds a setter that adds a relation for each value passed. A single value is wrapped as e,
	 * while a collection is iterated, and for a MAP only its values() are used.
	 */
	private void createRelationSetMethod(ClassPool pool, ClassDefinition classDef, CtClass clazz, RelationDefinition relationDef, MethodDefinition methodDef)throws Exception {
		String methodName = methodDef.getMethodName();
		CtClass[] params = new CtClass[1];
		params[0] = pool.get(relationDef.getType().getName());
		CtMethod meth = new CtMethod(CtClass.voidType, methodName, params,clazz);
		meth.setModifiers(Modifier.PUBLIC);
		StringBuilder sb = new StringBuilder();
		String add = "addRelation(\"" + relationDef.getName() + "\", (" + Element.class.getName() + ")e);";
		if (relationDef instanceof ConnectionDefinition) {
			// the edge e holds the vertex of the other side
			String vertex = "((" + AbstractEdge.class.getName() + ")e).getVertex(" + RelationDefinition.class.getName() + ".Direction.";
			// A non-inverse connection links this vertex through the edge to the edge's IN vertex.
			// An inverse connection makes the edge's OUT vertex add the edge with this vertex on
			// the other side.
			add = relationDef.isInverse()
					? "((" + AbstractVertex.class.getName() + ")" + vertex + "OUT)).addRelation((" + Edge.class.getName() + ")e, this);"
					: "addRelation((" + Edge.class.getName() + ")e, " + vertex + "IN));";
		}
		// For a List relation named "Person_Address" the body is "{java.util.Iterator it =
		// $1.iterator(); while (it.hasNext()) {Object e = it.next();
		// addRelation(\"Person_Address\", (com.bt.platform.domain.model.graph.Element)e);}}".
		if (relationDef.isCollectionType()) {
			String values = relationDef.getCollectionType() == RelationDefinition.CollectionType.MAP ? "((java.util.Map)$1).values()" : "$1";
			sb.append("{java.util.Iterator it = ").append(values).append(".iterator(); while (it.hasNext()) {Object e = it.next(); ").append(add).append("}}");
		} else {
			sb.append("{Object e = $1; ").append(add).append("}");
		}
		meth.setBody(sb.toString());
		clazz.addMethod(meth);
	}

	/**
	 * Copies a stub into the generated class. The class's own stub gives all fields and all
	 * declared methods, while a parent stub gives only its public and protected methods. Javassist
	 * rejects a method already present, and that method is skipped, so the earliest copy of a
	 * signature wins.
	 */
	private void copyClassContent(CtClass srcClass, CtClass destClass,boolean isParent) throws Exception {
		if (!isParent) {
			CtField[] fields = srcClass.getDeclaredFields();	
			for (int i = 0; i < fields.length; i++) {
				CtField f = fields[i];
				CtField newF = new CtField(f, destClass);
				destClass.addField(newF);
			}
		}
		CtMethod[] meths = srcClass.getDeclaredMethods();
		for (int i = 0; i < meths.length; i++) {
			CtMethod meth = meths[i];
			if (isParent) {
				if ((Modifier.isPublic(meth.getModifiers()))
						|| (Modifier.isProtected(meth.getModifiers()))) {
					CtMethod newMeth = new CtMethod(meth, destClass,
							(ClassMap) null);
					try {
						destClass.addMethod(newMeth);
					} catch (Exception e) {
					}
				}
			} else {
				CtMethod newMeth = new CtMethod(meth, destClass,(ClassMap) null);
				try {
					destClass.addMethod(newMeth);
				} catch (Exception e) {
				}
			}
		}
	}	
}
