package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.orientdb.storage.DataGridStorageEngine;
import com.bt.platform.orientdb.storage.Storage;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * The test schema (src/test/resources/schema/testschema: Person, Company, WorksAt), compiled and packed
 * as &lt;dir&gt;/schema/schema.jar. It is kept off the test class path so that a class loader over the jar,
 * not the application's, defines its classes.
 */
public final class TestSchema {
	/** @param replaced sources (of package testschema) that replace or join those of the test schema */
	public static File jar(File dir, String... replaced) throws Exception {
		File classes = new File(dir, "schema-classes");
		File sources = new File(TestSchema.class.getResource("/schema/testschema").toURI());
		// javac gets the class path the tests run with; under Surefire that is in
		// surefire.test.class.path, and java.class.path is the fallback.
		List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		List<String> names = new ArrayList<>();
		for (String source : replaced) {
			// Each replaced source must declare an interface. The greedy match takes the last
			// "interface X" in it and names the file X.java, which is the name a shipped source of
			// the same type has.
			String name = source.replaceAll("(?s).*interface (\\w+).*", "$1") + ".java";
			File file = new File(dir, "src/" + name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), source.getBytes("UTF-8"));
			args.add(file.getPath());
			names.add(name);
		}
		for (File source : sources.listFiles()) {
			// A replaced source shadows the shipped file of the same name, so javac never gets two
			// declarations of one type.
			if (!names.contains(source.getName())) {
				args.add(source.getPath());
			}
		}
		// A result other than 0 means a compile error; the diagnostics go to the standard streams
		// because all three streams are null.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("the test schema does not compile");
		}
		File jar = new File(dir, "schema/schema.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Only package testschema goes into the jar. Entry names keep the package path so a
			// loader over the jar finds testschema.Person and the others.
			for (File file : new File(classes, "testschema").listFiles()) {
				out.putNextEntry(new JarEntry("testschema/" + file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		return jar;
	}

	/**
	 * Creates the DataGrid database &lt;dir&gt;/&lt;name&gt; (without grid node) and uploads the test schema into it,
	 * the way an application does.
	 */
	public static ODatabaseDocumentTx database(File dir, String name) throws Exception {
		// This must be set before the engine opens the database, which reads config/ from it.
		System.setProperty("ORIENTDB_HOME", new File("").getAbsolutePath()); // holds config/
		System.setProperty("directMode", "true");
		// The plocaldg URL below only resolves once the engine is registered.
		DataGridStorageEngine.register();
		ODatabaseDocumentTx db = new ODatabaseDocumentTx("plocaldg:" + dir + "/" + name).create();
		((Storage) db.getStorage()).uploadSchema(jar(new File(dir, name + "-schema")).getPath());
		return db;
	}
}
