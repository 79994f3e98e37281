/*
 * Checks that a pool of one, whose newObject counts its calls, makes a second acquire wait until
 * the first object is released and then hands over that same object without making another.
 */
package com.bt.platform.utils.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ObjectPoolTest {

	@Test
	public void lazyPoolThatDoesNotGrowWaitsForARelease() throws Exception {
		AtomicInteger made = new AtomicInteger();
		ObjectPool<Object> pool = new ObjectPool<Object>(1, false, true) {
			protected Object newObject() {
				made.incrementAndGet();
				return new Object();
			}

			protected void init(Object object) {
			}

			protected void reset(Object object) {
			}
		};
		Object first = pool.acquire();
		CompletableFuture<Object> second = CompletableFuture.supplyAsync(pool::acquire);
		// The 300 ms pause gives the async acquire time to run and block before the assertion that
		// it has not finished.
		Thread.sleep(300);
		assertFalse(second.isDone());
		pool.release(first);
		assertSame(first, second.get(5, TimeUnit.SECONDS));
		assertEquals(1, made.get());
	}
}
