/*
 * Starts an Ignite node from a Spring XML bean under the grid name "graphschema", gets or creates
 * the cache "default", prints its configuration, reads key 10, then closes the node.
 */
package test;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;

public class TestCluster {
	public static void main(String[] args) {
		try {
			IgniteConfiguration igniteConfig = Ignition.loadSpringBean(TestCluster.class.getResource("/unittest/gridgain/example-ignite.xml"), "ignite.cfg");
			
			igniteConfig.setGridName("graphschema");
			Ignite ignite = Ignition.start(igniteConfig);
			IgniteCache cache = ignite.getOrCreateCache("default");
			System.out.println(cache.getConfiguration(CacheConfiguration.class));
			cache.get(10);
			ignite.close();
		} catch(Exception e) {
			// Exceptions are printed and not rethrown, and one raised before close leaves the node
			// running.
			e.printStackTrace();
		}
	}
}
