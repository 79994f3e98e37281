/*
 * Runs the key-value and LMDB sample programs and checks their printed output. The run helper
 * executes each main on a new single-thread executor with stdout captured and stderr discarded,
 * then waits for it to finish. It also normalizes line separators to \n, so the expected strings
 * can be written with \n. Each program gets its own path in the temporary folder. The LMDB
 * transaction program instead runs in two child JVMs over one directory.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key-value and LMDB test programs, run as their README commands run them.
 */
public class KeyValueProgramsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Unlike Runnable, run may throw checked exceptions, which the mains declare.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Runs a main on a thread of its own (the key-value store keeps transactions per thread) and returns its output.
	 */
	private static String run(Main main) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// Error output goes to a buffer that is never read, so only standard output is compared.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			// get waits for the main to finish and rethrows its failure, wrapped, in the test
			// thread.
			thread.submit(() -> {
				main.run();
				return null;
			}).get();
		} finally {
			thread.shutdown();
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString().replace(System.lineSeparator(), "\n");
	}

	private String path(String name) {
		return dir.getRoot().getPath() + "/" + name;
	}

	@Test
	public void keyValueStorePrintsLookupsCountAndRange() throws Exception {
		String out = run(() -> TestKeyValueStore.main(new String[] { path("kv") }));
		assertTrue(out, out.startsWith("Last entry:999999 testString999999\nFirst entry:0 testString0\n"
				+ "High entry:51 testString51\nLow entry:49 testString49\nLow entry:50 testString50\n"
				+ "Low entry:0 testString0\nCount:1000000\nContains:true\nContains:true\nEntry:2 testString2\n"));
		assertTrue(out, out.endsWith("Entry:98 testString98\nEntry:99 testString99\n"));
		// The prefix holds 9 lines before the entries, and the entries run from Entry:2 to
		// Entry:99, which is 98 lines. The output must therefore have exactly 107 lines.
		assertEquals(9 + 98, out.split("\n").length);
	}

	@Test
	public void keyValueStoreTxScenarios() throws Exception {
		// With only a path argument, the program prints the descending map. The scenarios below
		// pass their name as a second argument to pick one case, and each uses a directory of that
		// name.
		assertEquals("Desc map:{4=4, 3=3, 2=2, 1=1, 0=0}\n", run(() -> TestKeyValueStoreTx.main(new String[] { path("sort") })));
		String[][] scenarios = {
				{ "testKeyValueStoreMultiValues", "FirstEntry:null\nValues:{100=null} Size:1\nValues:{100=null, 200=null} Size:2\n"
						+ "Values:0\nValues:1\nValues:1\nValues:{} Size:0\nValues:1\nMap:Size:1 ValueSize:1\n" },
				{ "testKeyValueStoreCompositeKeyMultiValues", "count:2\n100\nValues:{100=null, 200=null}\n" },
				{ "testCompositeKeyValueStore", "map insert done\nmap first:OCompositeKey{keys=[000, 4]} Val:3\n"
						+ "map last:OCompositeKey{keys=[999, 5]} Val:10\nmap ceiling:OCompositeKey{keys=[345, 1]} Val:2\n"
						+ "map higher:OCompositeKey{keys=[999, 5]} Val:10\nmap floor:OCompositeKey{keys=[345, 1]} Val:2\n"
						+ "map lower:OCompositeKey{keys=[345, 1]} Val:2\nmap entry:OCompositeKey{keys=[123, 1]} Val:1\nmap count:4\n" },
				{ "testMultiEntityKeyValueStore", "map first:MultiKey[0]:0 last:MultiKey[2]:1 count:7\n" },
				{ "testMultiEntityKeyValueValueStore", "Values:{MultiKey[0]:0=10, MultiKey[0]:1=10, MultiKey[1]:0=test1, "
						+ "MultiKey[1]:1=test2, MultiKey[1]:2=test3}\nValmap size:5\nMain map:{0=MultiKey[0]:0=10, 1=MultiKey[0]:0=10}\n" },
				{ "testMultiEntityKeyMultiEntityValueStore", "DONE>>>>\n{MultiKey[1]:0=MultiKey[0]:0=ChangeSummary[count:0 cleared:false], "
						+ "MultiKey[1]:1=MultiKey[0]:0=ChangeSummary[count:0 cleared:false]}\n" },
				{ "testKeyValueStoreReopen", "Count:1000\n" } };
		for (String[] scenario : scenarios) {
			String out = run(() -> TestKeyValueStoreTx.main(new String[] { path(scenario[0]), scenario[0] }));
			// contains is used rather than equality, so output before and after the expected block
			// is allowed.
			assertTrue(scenario[0] + ":\n" + out, out.contains(scenario[1]));
		}
	}

	@Test
	public void lmdbCompositeKeysInComparatorOrder() throws Exception {
		// The folder is created before the program is given its path, unlike the other tests'
		// paths.
		dir.newFolder("lmdb");
		String out = run(() -> TestLMDB.main(new String[] { path("lmdb") }));
		assertTrue(out, out.contains("Value lookup:testValue4\nCompKey:1:abc\nCompKey:2:def\nCompKey:2:ghi\nCompKey:4:mno\n"));
		assertTrue(out, out.contains("entries=4}"));
	}

	/**
	 * Run twice in JVMs of their own: the first run's read transaction predates its write and finds nothing.
	 */
	@Test
	public void lmdbReadTransactionSeesOnlyEarlierCommits() throws Exception {
		// The child runs with this JVM's java binary and class path and discards its error stream.
		// readAllBytes returns only once the child closes its output. Both runs share the one
		// folder, so the second run sees what the first committed.
		ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				TestLMDBTx.class.getName(), dir.newFolder("lmdbtx").getPath()).redirectError(ProcessBuilder.Redirect.DISCARD);
		String first = new String(java.start().getInputStream().readAllBytes());
		assertTrue(first, first.contains("Write done.\nSize..1:null\nSize..2:value7001\n"));
		String second = new String(java.start().getInputStream().readAllBytes());
		assertTrue(second, second.contains("Write done.\nSize..1:value7001\nSize..2:value7001\n"));
	}
}
