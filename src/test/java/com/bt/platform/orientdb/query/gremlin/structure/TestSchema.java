package com.bt.platform.orientdb.query.gremlin.structure;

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
 * as &lt;dir&gt;/schema/schema.jar, where the schema loader reads it. It is kept off the test class path so
 * that a class loader over the jar, not the application's, defines its classes.
 */
public final class TestSchema {
	public static File jar(File dir) throws Exception {
		File classes = new File(dir, "schema-classes");
		File sources = new File(TestSchema.class.getResource("/schema/testschema").toURI());
		List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		for (File source : sources.listFiles()) {
			args.add(source.getPath());
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("the test schema does not compile");
		}
		File jar = new File(dir, "schema/schema.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (File file : new File(classes, "testschema").listFiles()) {
				out.putNextEntry(new JarEntry("testschema/" + file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		return jar;
	}
}
