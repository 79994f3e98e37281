package com.bt.platform.utils.pool;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of reusable objects. When every pooled object is out and the pool is growable,
 * acquire creates a new one instead of failing; otherwise it waits for a release.
 */
public abstract class ObjectPool<T>
{
	private final ConcurrentLinkedQueue<T> pool = new ConcurrentLinkedQueue<>();

	private final int poolSize;

	private final boolean growable;

	private final boolean lazy;

	// objects a lazy pool has made so far
	private final AtomicInteger created = new AtomicInteger();

	public ObjectPool(int poolSize, boolean growable, boolean lazy)
	{
		this.poolSize = poolSize;
		this.growable = growable;
		this.lazy = lazy;
	}

	protected void createPool()
	{
		// A lazy pool starts empty and makes objects on demand in acquire.
		if (!lazy) {
			for (int i = 0; i < poolSize; i++) {
				pool.add(newObject());
			}
		}
	}

	public T acquire()
	{
		T object = pool.poll();
		while (object == null) {
			// A growable pool creates without limit; a lazy one stops at poolSize, and
			// getAndUpdate keeps the count from passing poolSize under concurrent acquires.
			if (growable || (lazy && created.getAndUpdate(n -> n < poolSize ? n + 1 : n) < poolSize)) {
				object = newObject();
				break;
			}
			synchronized (pool) {
				try {
					// The timed wait re-polls every 100 ms, so a release that notifies before this
					// thread waits is not missed for long.
					pool.wait(100);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the caller.
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while waiting for a pooled object", e);
				}
			}
			object = pool.poll();
		}
		init(object);
		return object;
	}

	public void release(T object)
	{
		// Reset runs before the object is back in the queue, so no acquirer sees its old state.
		reset(object);
		pool.add(object);
		synchronized (pool) {
			pool.notifyAll();
		}
	}

	protected abstract T newObject();

	protected abstract void init(T object);

	protected abstract void reset(T object);
}
