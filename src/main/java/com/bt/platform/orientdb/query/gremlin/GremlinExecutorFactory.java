/*
 * Holds one process-wide Gremlin script executor, along with the graphs and traversal sources
 * bound into its scripts. init scans the open OrientDB storages and loads each data-grid storage's
 * schema classes from its schema folder and jar. It then opens a graph for that storage, builds
 * the executor with those bindings under the schema class loader, and registers the gremlin
 * command requester and executor with OrientDB. updateClass writes single class files into a
 * schema folder. reloadSchema copies a new schema jar into every data-grid storage, reloads the
 * definitions and graphs, and rebuilds a running executor.
 */
package com.bt.platform.orientdb.query.gremlin;

import com.bt.platform.domain.model.graph.annotation.SchemaClass;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.query.gremlin.structure.DataGridGraph;
import com.bt.platform.orientdb.query.gremlin.structure.SchemaManager;
import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.utils.logger.Logger;
import com.bt.platform.utils.utilities.FileUtils;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.command.OCommandManager;
import com.orientechnologies.orient.core.storage.OStorage;

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.apache.tinkerpop.gremlin.groovy.engine.GremlinExecutor;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalSource;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.util.GraphFactory;

public final class GremlinExecutorFactory {
	private static Logger logger = Logger.getLogger(GremlinExecutorFactory.class);
	private static final GremlinExecutorFactory instance = new GremlinExecutorFactory();
	/**
	 * Keyed by binding name and filled by openGraph and from the executor's global bindings;
	 * getGraphBindings copies both maps each time init builds an executor.
	 */
	private final Map<String, Graph> graphs = new ConcurrentHashMap<>();
	private final Map<String, TraversalSource> traversalSources = new ConcurrentHashMap<>();
	/**
	 * Null until init completes and again after shutdown, and init uses it as its
	 * already-initialised guard.
	 */
	private GremlinExecutor gremlinExecutor;
	/**
	 * Class loader of the most recently loaded schema; with several data-grid storages each load
	 * overwrites it, so the executor is built under the last one.
	 */
	private SchemaClassLoader loader;

	public static GremlinExecutorFactory getInstance() {
		return instance;
	}

	/**
	 * Synchronized with shutdown, and a second call while an executor exists returns at once.
	 */
	public synchronized void init() {
		if (this.gremlinExecutor != null) {
			return;
		}
		ExecutorService gremlinExecutorService = Executors.newFixedThreadPool(16, Executors.defaultThreadFactory());
		ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, Executors.defaultThreadFactory());
		Collection<OStorage> storages = Orient.instance().getStorages();
		for (OStorage storage : storages) {
			if (storage instanceof DataGridStorage) {
				String schemaName = storage.getName();
				// A schema that fails to load throws straight out of init, whereas a graph that
				// fails to open is only logged and skipped.
				loadSchemaDefinition(schemaName, (DataGridStorage) storage);

				try {
					openGraph(schemaName);
				} catch (RuntimeException re) {
					logger.error(String.format("Graph [%s] could not be instantiated and will not be available in Gremlin Server.  GraphFactory message: %s", DataGridGraph.class.getName(), re.getMessage()), re);
					if (re.getCause() != null) {
						logger.debug("GraphFactory exception", re.getCause());
					}
				}
			}
		}

		Set<String> plugins = new LinkedHashSet<>();
		plugins.add("tinkerpop.datagridgraph");
		plugins.add("tinkerpop.sugar");
		// The global bindings are copied from the maps as they stand at this point, so every graph
		// must already be opened above.
		GremlinExecutor.Builder gremlinExecutorBuilder = GremlinExecutor.build().scriptEvaluationTimeout(0).enabledPlugins(plugins).globalBindings(getGraphBindings()).executorService(gremlinExecutorService).scheduledExecutorService(scheduledExecutorService);
		List<String> imports = new ArrayList<>();
		List<String> staticImports = new ArrayList<String>();
		List<String> scripts = new ArrayList<String>();

		// Imports, static imports and startup scripts are all empty lists, and the last argument
		// is the engine configuration map.
		gremlinExecutorBuilder.addEngineSettings("gremlin-groovy", imports, staticImports, scripts, null);
		// the script engine's class loader, made here, sees the schema classes that the plugin imports
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (this.loader != null) {
			Thread.currentThread().setContextClassLoader(this.loader);
		}
		// The thread's own context loader is restored in the finally block even if create throws,
		// so the calling thread is not left on the schema loader.
		try {
			this.gremlinExecutor = gremlinExecutorBuilder.create();
		} finally {
			Thread.currentThread().setContextClassLoader(contextLoader);
		}
		logger.info("Initialized GremlinExecutor and configured ScriptEngines.");

		// Copies every Graph and TraversalSource binding of the built executor back into the local
		// maps.
		gremlinExecutor.getGlobalBindings().entrySet().stream().filter(kv -> kv.getValue() instanceof Graph).forEach(kv -> {
			this.graphs.put(kv.getKey(), (Graph) kv.getValue());
		});

		gremlinExecutor.getGlobalBindings().entrySet().stream().filter(kv -> kv.getValue() instanceof TraversalSource).forEach(kv -> {
			this.traversalSources.put(kv.getKey(), (TraversalSource) kv.getValue());
		});

		// Both language names map to GremlinCommand, whose execution OrientDB hands to
		// GremlinCommandExecutor.
		OCommandManager.instance().registerRequester("gremlin3", GremlinCommand.class);
		OCommandManager.instance().registerRequester("gremlin", GremlinCommand.class);
		OCommandManager.instance().registerExecutor(GremlinCommand.class, GremlinCommandExecutor.class);
	}

	/** Opens the graph of a loaded schema, which then stands as "graph" and "g". */
	private void openGraph(String schemaName) {
		Map<String, String> config = new HashMap<>();
		config.put("gremlin.graph", DataGridGraph.class.getName());
		config.put("schemaName", schemaName);
		// GraphFactory instantiates the class named under gremlin.graph with this configuration,
		// and the casts rely on that being DataGridGraph.
		Graph newGraph = GraphFactory.open(config);
		SchemaManager.getInstance().addGraph(schemaName, (DataGridGraph) newGraph);

		// With several data-grid storages each call overwrites these two keys, so the last opened
		// schema's graph stays bound.
		this.graphs.put("graph", newGraph);
		this.traversalSources.put("g", ((DataGridGraph) newGraph).getTraversalSource());
	}

	private Bindings getGraphBindings() {
		Bindings bindings = new SimpleBindings();
		// Traversal sources are put after graphs, so a key present in both maps ends up bound to
		// the traversal source.
		this.graphs.forEach(bindings::put);
		this.traversalSources.forEach(bindings::put);
		return bindings;
	}

	public GremlinExecutor getExecutor() {
		return this.gremlinExecutor;
	}

	/**
	 * A failing close is swallowed so the reference is still cleared and a later init builds a
	 * fresh executor.
	 */
	public synchronized void shutdown() {
		try {
			this.gremlinExecutor.close();
		} catch (Exception e) {
		}
		this.gremlinExecutor = null;
	}

	/**
	 * The class path joins the schema folder and its jar with the platform separator, e.g. root
	 * /data/db1 gives /data/db1/schema:/data/db1/schema/schema.jar on Unix, and only classes
	 * annotated with SchemaClass are passed on. Any failure becomes a RuntimeException without the
	 * cause attached.
	 */
	private SchemaDefinition loadSchemaDefinition(String name, DataGridStorage storage) {
		try {
			String schemaPath = storage.getStoreRootPath() + "/schema";
			String schemaJarPath = schemaPath + "/schema.jar";
			String schemaClassPath = schemaPath + File.pathSeparator + schemaJarPath;

			List<String> classes = new FastClasspathScanner().overrideClasspath(schemaClassPath).scan().getNamesOfClassesWithAnnotation(SchemaClass.class);
			URL[] url = { new File(schemaPath).toURI().toURL(), (new File(schemaJarPath)).toURI().toURL() };
			// The folder URL comes before the jar, so a loose class file written by updateClass is
			// found ahead of the jar's copy when the parent loader lacks it.
			this.loader = new SchemaClassLoader(url, getClass().getClassLoader());
			return SchemaManager.getInstance().createSchema(name, classes, this.loader);
		} catch (Exception e) {
			logger.error("Unable to load schema definition:" + name, e);
			throw new RuntimeException("Unable to load schema definition:" + name);
		}
	}

	/**
	 * Writes the bytes as a loose class file under the schema folder; nothing is reloaded here.
	 */
	public void updateClass(String schemaName, String className, byte[] bytes) {
		BufferedOutputStream bos = null;
		try {
			OStorage storage = Orient.instance().getStorage(schemaName);

			// A storage of another type fails the cast and is reported as a failed update.
			DataGridStorage dgStorage = (DataGridStorage) storage;
			String schemaPath = dgStorage.getStoreRootPath() + "/schema";
			// For class name a.b.Order this gives <root>/schema/a/b/Order.class.
			String classFileName = schemaPath + "/" + className.replace('.', '/') + ".class";

			File f = new File(classFileName);
			// Creates the package folders, and its false return when they already exist is not
			// checked.
			f.getParentFile().mkdirs();

			bos = new BufferedOutputStream(new FileOutputStream(classFileName));
			bos.write(bytes);
			bos.flush();
		} catch (Exception e) {
			logger.error("Unable to update class:" + className, e);
			throw new RuntimeException("Unable to update classs:" + className);
		} finally {
			try {
				bos.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The same jar is copied into every data-grid storage, replacing each storage's schema.jar.
	 */
	public void reloadSchema(String schemaFile) {
		if (this.loader != null) {
			try {
				// The old loader is closed before the copies start, and close errors are ignored.
				this.loader.close();
			} catch (Exception e) {
			}
		}
		Collection<OStorage> storages = Orient.instance().getStorages();
		for (OStorage storage : storages) {
			if (storage instanceof DataGridStorage) {
				String schemaDestFile = ((DataGridStorage) storage).getStoreRootPath() + "/schema/schema.jar";
				String schemaName = storage.getName();
				try {
					// An exception in any storage ends the loop, leaving earlier storages already
					// updated.
					FileUtils.copyStreamContent(new FileInputStream(schemaFile), new File(schemaDestFile));
					loadSchemaDefinition(schemaName, (DataGridStorage) storage);
					// the graph and g of the old definitions give way to those of the new ones
					openGraph(schemaName);
				} catch (Exception e) {
					throw new RuntimeException("Failed to update schema:" + schemaName, e);
				}
			}
		}
		// the script engines import the schema classes when they are made: make them anew
		if (this.gremlinExecutor != null) {
			// shutdown clears the executor so init does not return early, and init then loads
			// every schema and opens every graph again before building new script engines.
			shutdown();
			init();
		}
	}

	/**
	 * Both overrides only call the superclass, so lookup follows the usual parent-first
	 * URLClassLoader order over the schema folder and jar.
	 */
	static final class SchemaClassLoader extends URLClassLoader {
		public SchemaClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			return super.findClass(name);
		}

		@Override
		public URL findResource(String name) {
			return super.findResource(name);
		}
	}
}
