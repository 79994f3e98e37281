/*
 * Compiles a probe server class at test time into a temporary directory outside the test class
 * path, points DG_CLASSPATH at that directory and runs the launcher's main with the probe's name.
 * During init the probe stores its defining loader and the thread's context loader in a system
 * property, so the test can check that both are the same DataGridLoader. A second run with an
 * unknown class name must fail with a ClassNotFoundException wrapped twice.
 */
package com.bt.platform.orientdb.server.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher loads the server class named on its command line from DG_CLASSPATH, through its own loader,
 * which is the context class loader while the server starts.
 */
public class DataGridStartupTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Captured when the test instance is created, so restore can put back the context loader that
     * the launcher replaces.
     */
    private final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(contextLoader);
        System.clearProperty("DG_CLASSPATH");
        // Removes the loader pair the probe stored, so the next test starts without it.
        System.getProperties().remove("probe");
    }

    @Test
    public void startsTheNamedServerThroughItsOwnLoader() throws Exception {
        // Probe sits in the default package in a folder absent from the class path, so only a
        // loader over DG_CLASSPATH can find it.
        File source = dir.newFile("Probe.java");
        Files.write(source.toPath(), ("public class Probe implements " + DataGridServer.class.getName() + " {\n"
                + "  public void init() {\n"
                + "    System.getProperties().put(\"probe\", new ClassLoader[] { getClass().getClassLoader(), Thread.currentThread().getContextClassLoader() });\n"
                + "  }\n"
                + "}\n").getBytes());
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Compiled against the test class path because Probe implements the launcher's
        // DataGridServer interface.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getRoot().getPath(), source.getPath()));
        System.setProperty("DG_CLASSPATH", dir.getRoot().getPath());

        DataGridStartup.main(new String[] { "Probe" });
        ClassLoader[] loaders = (ClassLoader[]) System.getProperties().get("probe");
        // loaders[0] is the loader that defined Probe and loaders[1] the context loader seen
        // inside init; they must be one and the same instance.
        assertTrue(loaders[0] instanceof DataGridLoader);
        assertSame(loaders[0], loaders[1]);

        try {
            DataGridStartup.main(new String[] { "NoSuchServer" });
            fail("started a class that is not there");
        } catch (RuntimeException e) {
            // The failure arrives wrapped in two layers: an outer RuntimeException, a cause with
            // the message, and a ClassNotFoundException beneath it.
            assertEquals("Unable to create server", e.getCause().getMessage());
            assertTrue(e.getCause().getCause() instanceof ClassNotFoundException);
        }
    }
}
