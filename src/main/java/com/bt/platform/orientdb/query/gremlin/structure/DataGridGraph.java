/*
 * Adapts document records to the TinkerPop structure API. open() looks up a SchemaDefinition by
 * the configuration's schemaName and builds the graph around it. vertices() and edges() turn their
 * id arguments into an iterator of OIdentifiable records, which VertexIterator or EdgeIterator
 * wraps, converting each record through the inherited createVertex or createEdge and skipping
 * records that convert to null. Traversals start from getTraversalSource(), whose strategy set is
 * registered once for this class with GraphStartStepStrategy added, and graph computing goes to
 * DataGridGraphCompute. Graph variables sit in a lazily created concurrent map, and nested feature
 * classes report the capabilities this graph declares.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.query.gremlin.process.computer.DataGridGraphCompute;
import com.bt.platform.orientdb.query.gremlin.process.traversal.CustomGraphTraversalSource;
import com.bt.platform.orientdb.query.gremlin.process.traversal.strategy.optimization.GraphStartStepStrategy;
import com.bt.platform.orientdb.storage.record.DocumentIterator;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategies;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.engine.StandardTraversalEngine;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.GraphVariableHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.util.iterator.EmptyIterator;
import org.apache.tinkerpop.gremlin.util.iterator.MultiIterator;

/**
 * The TinkerPop Graph type is always written fully qualified in this file because this package
 * declares its own Graph interface, which the simple name would resolve to.
 */
@org.apache.tinkerpop.gremlin.structure.Graph.OptIns({ 
	@org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructureStandardSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructureIntegrateSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructurePerformanceSuite"), 
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessStandardSuite"), 
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessComputerSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessPerformanceSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessStandardSuite"), 
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessComputerSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.groovy.GroovyEnvironmentSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.groovy.GroovyEnvironmentIntegrateSuite"),
    @org.apache.tinkerpop.gremlin.structure.Graph.OptIn("org.apache.tinkerpop.gremlin.groovy.GroovyEnvironmentPerformanceSuite")
    
})
public final class DataGridGraph extends AbstractGraph{

	static {
		// Runs once, when the class loads. It copies the strategies registered for the TinkerPop
		// Graph class and adds GraphStartStepStrategy to the copy. Cloning first leaves the shared
		// defaults for other graph classes unchanged, while every traversal over DataGridGraph
		// gets the extra strategy.
		TraversalStrategies.GlobalCache.registerStrategies(DataGridGraph.class, TraversalStrategies.GlobalCache.getStrategies(org.apache.tinkerpop.gremlin.structure.Graph.class).clone().addStrategies(
				new TraversalStrategy[]{GraphStartStepStrategy.instance()}
			)
		);
	}
	
	public static final String CONNECTION_OUT = "out";
    public static final String CONNECTION_IN = "in";

    // Stays null when the public no-arg constructor is used, so configuration() then returns null.
    private Configuration configuration;
	// A single instance built with the graph, so every features() call returns the same object.
	private final GraphFeaturesImpl features = new GraphFeaturesImpl();
	
	// Created on the first variables() call and reused after that.
	private VariablesImpl variables;
	
	
	public DataGridGraph() {
		super();
	}
	
	
	// Package-private. Outside callers get instances through open(), which supplies the schema.
	DataGridGraph(SchemaDefinition schemaDef, Configuration configuration) {
		super(schemaDef);
		this.configuration = configuration;
	}
	

	// EMPTY_CONFIGURATION holds only gremlin.graph, so the schemaName lookup in
	// open(Configuration) gets null and passes that null on as the schema key.
	public static DataGridGraph open() {
		return open(EMPTY_CONFIGURATION);
	}

	// The schema is resolved from the "schemaName" property before the graph is built, so the
	// returned graph is tied to that one SchemaDefinition.
	public static DataGridGraph open(final Configuration configuration) {
		String schemaName = configuration.getString("schemaName");
		SchemaDefinition schemaDef = SchemaManager.getInstance().getSchemaDefinition(schemaName);
		return new DataGridGraph(schemaDef, configuration);
	}
	
	@Override
	public Vertex addVertex(Object... args) {
		return null;
	}

	@Override
	public void close() throws Exception {
	}

	// Plain GraphTraversalSource traversals are refused with UnsupportedOperationException, so
	// callers must start traversals from getTraversalSource().
	@Override
	public GraphTraversalSource traversal() {
		throw new UnsupportedOperationException("GraphTraversalSource not supported,call getTraversalSource() method to get CustomTraversalSource");
	}
	
	// Goes through the builder-taking traversal overload with a standard engine, so the resulting
	// source uses the strategies registered in the static block.
	public CustomGraphTraversalSource getTraversalSource() {
		return traversal(CustomGraphTraversalSource.build().engine(StandardTraversalEngine.build()));
	}
	
	
	// Builds a new DataGridGraphCompute bound to this graph on each call. Nothing is cached.
	@Override
	public GraphComputer compute() throws IllegalArgumentException {
		return new DataGridGraphCompute(this);
	}

	@Override
	public <C extends GraphComputer> C compute(Class<C> graphComputerClass) throws IllegalArgumentException {
		// Uses exact class equality, so subclasses of DataGridGraphCompute are rejected too. The
		// cast below holds because C has just been matched to that exact class.
		if (!graphComputerClass.equals(DataGridGraphCompute.class)) {
			throw org.apache.tinkerpop.gremlin.structure.Graph.Exceptions.graphDoesNotSupportProvidedGraphComputer(graphComputerClass);
		}
		return (C) new DataGridGraphCompute(this);
	}


	@Override
	public Configuration configuration() {
		return configuration;
	}


	@Override
	public org.apache.tinkerpop.gremlin.structure.Graph.Features features() {
		return features;
	}
	

	@Override
	public Iterator<Edge> edges(Object... ids) {
		// Stays null when ids[0] is neither an OIdentifiable nor a String. EdgeIterator turns null
		// into an empty iterator, so such ids yield no edges.
		Iterator<OIdentifiable> docIter = null;
        // With no ids, the DocumentIterator built from "E" is the source. vertices() does the same
        // with "V".
        if(ids==null || ids.length==0) {
        	docIter = new DocumentIterator("E");
        } else {        	
        	// Only ids[0] decides the branch, so every id must be of the same kind as the first. A
        	// mixed array fails on a cast when the later ids are read.
        	if(ids[0] instanceof OIdentifiable) {
        		docIter = new DocumentIdIterator(ids, true);
        	}
        	else if(ids[0] instanceof String){
        		char ch = ((String)ids[0]).charAt(0);
        		//A leading '#' means record ids, otherwise the ids are class names
        		if(ch=='#') {
        			docIter = new DocumentIdIterator(ids, false);
        		} else {
        			 // Chains one DocumentIterator per class name in argument order. For example,
        			 // edges("A", "B") returns everything from "A" before anything from "B".
        			 MultiIterator<OIdentifiable> docIterList = new MultiIterator<>();
        			for(int i=0; i<ids.length;i++) {
	        			docIterList.addIterator(new DocumentIterator((String)ids[i]));
	        		}
        			 docIter = docIterList;
        		}				
        	}        	
        }
        return new EdgeIterator(docIter);
	}
	
	@Override
	public Transaction tx() {
		return null;
	}
	
	@Override
	public org.apache.tinkerpop.gremlin.structure.Graph.Variables variables() {
    	// Lazy creation on the first call, so a graph whose variables are never used holds no map.
    	if (null == this.variables)
            this.variables = new VariablesImpl();
        return this.variables;
	}
	

	// Picks the record source with the same rules as edges() but yields vertices. The default
	// source is built from "V".
	@Override
	public Iterator<Vertex> vertices(Object... ids) {
		Iterator<OIdentifiable> docIter = null;
        if(ids==null || ids.length==0) {
        	docIter = new DocumentIterator("V");
        } else {        	
        	if(ids[0] instanceof OIdentifiable) {
        		docIter = new DocumentIdIterator(ids, true);
        	}
        	else if(ids[0] instanceof String){
        		char ch = ((String)ids[0]).charAt(0);
        		//A leading '#' means record ids, otherwise the ids are class names
        		if(ch=='#') {
        			docIter = new DocumentIdIterator(ids, false);
        		} else {
        			 MultiIterator<OIdentifiable> docIterList = new MultiIterator<>();
        			for(int i=0; i<ids.length;i++) {
	        			docIterList.addIterator(new DocumentIterator((String)ids[i]));
	        		}
        			 docIter = docIterList;
        		}				
        	}        	
        }
        return new VertexIterator(docIter);
	}
	
	
	// Walks the caller's id array in order. With isRid true, each element is cast to
	// OIdentifiable. With isRid false, each element must be record id text.
	final class DocumentIdIterator implements Iterator<OIdentifiable> {
		private Object ids[];
		private int currIndex;
		private boolean isRid;
		
		public DocumentIdIterator(Object[] ids, boolean isRid) {
			this.ids = ids;
			this.isRid = isRid;
		}
		
		@Override
		public boolean hasNext() {
			return currIndex<ids.length;
		}

		@Override
		public OIdentifiable next() {
			// currIndex moves forward in the same expression that reads it, so each element is
			// returned once. A string such as "#12:3" becomes an ORecordId for cluster 12,
			// position 3.
			return isRid?(OIdentifiable)ids[currIndex++]:new ORecordId((String)ids[currIndex++]);
		}
	}
	
	// A look-ahead iterator. hasNext() converts records until one gives a non-null vertex and
	// keeps it in curr, so repeated hasNext() calls never consume more records.
	final class VertexIterator implements Iterator<Vertex> {
		private Iterator<OIdentifiable> docIter = EmptyIterator.instance();
		private Vertex curr;
		
		public VertexIterator (Iterator<OIdentifiable> docIter) { 
			// A null source leaves the empty iterator in place, giving no vertices instead of a
			// NullPointerException.
			if (docIter != null) this.docIter = docIter;
		}

		@Override
		public boolean hasNext() {
			if (curr != null) {
				return true;
			} else {
				while (docIter.hasNext()) {
					curr = DataGridGraph.this.createVertex(docIter.next());
					if (curr != null) return true;
				}
			}
			return false;
		}

		@Override
		public Vertex next() {
			// Calling hasNext() here fills curr when the caller skipped it. Clearing curr
			// afterwards makes the next call fetch a fresh record instead of returning the same
			// vertex again.
			if (!hasNext()) throw new NoSuchElementException();
			Vertex temp = curr;
			curr = null;
			return temp;
		}
	}
	
	// Same look-ahead logic as VertexIterator, but records are converted with createEdge, and
	// records that convert to null are skipped.
	final class EdgeIterator implements Iterator<Edge> {
		private Iterator<OIdentifiable> docIter = EmptyIterator.instance();
		private Edge curr;
		
		public EdgeIterator(Iterator<OIdentifiable> docIter) { 
			if (docIter != null) this.docIter = docIter;
		}

		@Override
		public boolean hasNext() {
			if (curr != null) {
				return true;
			} else {
				while (docIter.hasNext()) {
					curr = DataGridGraph.this.createEdge(docIter.next());
					if (curr != null) return true;
				}
			}
			return false;
		}

		@Override
		public Edge next() {
			if (!hasNext()) throw new NoSuchElementException();
			Edge temp = curr;
			curr = null;
			return temp;
		}
	}
	
    
    // Stores graph variables in a ConcurrentHashMap. Since that map rejects null keys and values,
    // set() validates its arguments before the put.
    final class VariablesImpl implements org.apache.tinkerpop.gremlin.structure.Graph.Variables {

        private final Map<String, Object> variables = new ConcurrentHashMap<>();

        @Override
        public Set<String> keys() {
            // Returns the map's live key set, so later set() or remove() calls show up in it.
            return this.variables.keySet();
        }

        @Override
        public <R> Optional<R> get(final String key) {
            // A missing key gives an empty Optional. The value is cast unchecked to whatever type
            // the caller expects.
            return Optional.ofNullable((R) this.variables.get(key));
        }

        public void remove(final String key) {
            this.variables.remove(key);
        }

        public void set(final String key, final Object value) {
        	// TinkerPop's helper rejects a null key or value here, so callers get its standard
        	// exception instead of a NullPointerException from the map.
        	GraphVariableHelper.validateVariable(key, value);
            this.variables.put(key, value);
        }

        @Override
        public String toString() {
            return StringFactory.graphVariablesString(this);
        }
    }
    
    
    // Groups the graph, edge and vertex feature objects. The private constructors mean only
    // DataGridGraph creates them, so there is one set per graph.
    public class GraphFeaturesImpl implements org.apache.tinkerpop.gremlin.structure.Graph.Features {

        private final GraphGraphFeaturesImpl graphFeatures = new GraphGraphFeaturesImpl();
        private final GraphEdgeFeaturesImpl edgeFeatures = new GraphEdgeFeaturesImpl();
        private final GraphVertexFeaturesImpl vertexFeatures = new GraphVertexFeaturesImpl();

        private GraphFeaturesImpl() {
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Graph.Features.GraphFeatures graph() {
            return this.graphFeatures;
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Graph.Features.EdgeFeatures edge() {
            return this.edgeFeatures;
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Graph.Features.VertexFeatures vertex() {
            return this.vertexFeatures;
        }

        @Override
        public String toString() {
            return StringFactory.featureString(this);
        }
    }
	
    public class GraphGraphFeaturesImpl implements org.apache.tinkerpop.gremlin.structure.Graph.Features.GraphFeatures {

        private GraphGraphFeaturesImpl() {
        }

        @Override
        public boolean supportsConcurrentAccess() {
            // Reports concurrent access as supported, and transactions, persistence and threaded
            // transactions as unsupported.
            return true;
        }

        @Override
        public boolean supportsTransactions() {
            return false;
        }

        @Override
        public boolean supportsPersistence() {
            return false;
        }

        @Override
        public boolean supportsThreadedTransactions() {
        	return false;
        }
    }
    
    public class GraphVertexFeaturesImpl implements org.apache.tinkerpop.gremlin.structure.Graph.Features.VertexFeatures {

        private final GraphVertexPropertyFeaturesImpl vertexPropertyFeatures = new GraphVertexPropertyFeaturesImpl();

        private GraphVertexFeaturesImpl() {
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Graph.Features.VertexPropertyFeatures properties() {
            return this.vertexPropertyFeatures;
        }

        @Override
        public boolean supportsCustomIds() {
            return false;
        }

        /**
         * Only ORID values are accepted as vertex ids. Since supportsCustomIds() is false,
         * user-chosen ids are not taken.
         */
        @Override
        public boolean willAllowId(final Object id) {
            return id instanceof ORID;
        }

        @Override
        public VertexProperty.Cardinality getCardinality(String key) {
            // Every property key has single cardinality, so a vertex holds at most one value per
            // key.
            return VertexProperty.Cardinality.single;
        }
    }
    
    public class GraphEdgeFeaturesImpl implements org.apache.tinkerpop.gremlin.structure.Graph.Features.EdgeFeatures {
        private GraphEdgeFeaturesImpl() {
        }

        @Override
        public boolean supportsCustomIds() {
            return false;
        }

        @Override
        public boolean willAllowId(final Object id) {
            // Edge ids follow the same rule as vertex ids: only ORID values are accepted.
            return id instanceof ORID;
        }
    }

    class GraphVertexPropertyFeaturesImpl implements org.apache.tinkerpop.gremlin.structure.Graph.Features.VertexPropertyFeatures {
        private GraphVertexPropertyFeaturesImpl() {
        }

        @Override
        public boolean supportsCustomIds() {
            return false;
        }

        @Override
        public boolean willAllowId(final Object id) {
            // Unlike vertices and edges, a vertex property accepts any id object.
            return true;
        }
    }
    
	
	// The anonymous subclass's instance initializer sets gremlin.graph to this class's name, the
	// key TinkerPop's GraphFactory reads to pick the graph implementation.
	private static final Configuration EMPTY_CONFIGURATION = new BaseConfiguration() {
        {
            this.setProperty("gremlin.graph", DataGridGraph.class.getName());
        }
    };
    
}
