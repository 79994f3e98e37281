package com.bt.platform.orientdb.query.gremlin;

import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.query.gremlin.structure.SchemaManager;

import java.util.HashSet;
import java.util.Set;

import org.apache.tinkerpop.gremlin.groovy.plugin.GremlinPlugin;
import org.apache.tinkerpop.gremlin.groovy.plugin.PluginAcceptor;

/**
 * The Gremlin plugin "tinkerpop.datagridgraph" that GremlinExecutorFactory enables: imports the classes of
 * the loaded schemas into the scripts (GremlinExecutorFactory creates the script engine under the schema class loader).
 */
public final class DataGridGraphGremlinPlugin implements GremlinPlugin {

	@Override
	public String getName() {
		return "tinkerpop.datagridgraph";
	}

	@Override
	public void pluginTo(PluginAcceptor pluginAcceptor) {
		Set<String> imports = new HashSet<>();
		for (String schemaName : SchemaManager.getInstance().getSchemaNames()) {
			SchemaDefinition schemaDef = SchemaManager.getInstance().getSchemaDefinition(schemaName);
			for (String className : schemaDef.getClassNames()) {
				Class<?> schemaClass = schemaDef.getClassDefinitionByClassName(className).getSchemaClass();
				if (schemaClass != null) {
					imports.add("import " + schemaClass.getCanonicalName());
				}
			}
		}
		pluginAcceptor.addImports(imports);
	}
}
