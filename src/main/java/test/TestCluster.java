package test;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;

public class TestCluster {
	public static void main(String[] args) {
		try {
			IgniteConfiguration igniteConfig = new IgniteConfiguration();
			
			igniteConfig.setGridName("graphschema");
			Ignite ignite = Ignition.start(igniteConfig);
			IgniteCache cache = ignite.cache("default");
			System.out.println(cache.getConfiguration(CacheConfiguration.class));
			Object v = cache.get(10);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
