/*
 * Starts an Ignite node from a Spring XML config on the classpath, creates a partitioned atomic
 * cache, stores two objects and reads them back. It then changes a fetched object and reads it
 * again to show that, with copy-on-read, the cached value stays unchanged. Finally it prints the
 * size and destroys the cache and the node. Any failure is printed and ends the run.
 */
package test;

import java.net.URL;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheRebalanceMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;

public class TestCache {
	
	static class ValueObject {
		public int val = 0;
		
		@Override
		public String toString() {
			// Object.toString adds the class name and identity hash, so separate copies of the
			// same entry print with different hashes.
			return super.toString() +" : val" + val;
		}
	}
	
	static class Reader implements Runnable {
		private Cache cache;
		
		public Reader(Cache cache) {
			this.cache = cache;
		}
		@Override
		public void run() {
			while (true) {
				System.out.println("Val Len:" + ((byte[])cache.get("Test2")).length);
				try{Thread.sleep(1000);}catch(Exception e){}
			}
		}
		
	}
	
	public static void main(String[] args) {
		
		try {
			URL url = TestCache.class.getResource("/unittest/gridgain/example-ignite.xml");
			IgniteConfiguration config = Ignition.loadSpringBean(url.toString(), "ignite.cfg");
		
			Ignite ignite = Ignition.start(config);
		
			System.out.println();
			System.out.println(">>> Cache API example started.");
		
			CacheConfiguration cfg = new CacheConfiguration();
			cfg.setName("myCache");
			cfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);
			cfg.setCacheMode(CacheMode.PARTITIONED);
			cfg.setOnheapCacheEnabled(true);
			cfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
			// With FULL_ASYNC, writes return without waiting for replies from the nodes that hold
			// the data.
			cfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_ASYNC);
			// Each get returns a fresh copy of the on-heap value, so setting fetchObj1.val to 100
			// later leaves the cached entry at 0.
			cfg.setCopyOnRead(true);
			IgniteCache cache = ignite.createCache(cfg);
			
			ValueObject obj1 = new ValueObject();
			ValueObject obj2 = new ValueObject();
			
			System.out.println("Object1:" + obj1);
			System.out.println("Object2:" + obj2);

			
			cache.put("Test1", obj1);
			cache.put("Test2", obj2);
			
			ValueObject fetchObj1 = (ValueObject)cache.get("Test1");
			ValueObject fetchObj2 = (ValueObject)cache.get("Test2");
			
			System.out.println("Object1:" + cache.get("Test1"));
			System.out.println("Object2:" + cache.get("Test2"));
			
			fetchObj1.val = 100;
			
			System.out.println("Object1 after mod:" + cache.get("Test1"));
			
			System.out.println("Cache Size:" + cache.size());
			cache.destroy(); // a LOCAL cache went with its node; this one would stay on the others
			ignite.close();
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
