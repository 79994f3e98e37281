/*
 * Hands one Message from the thread that calls setMessage to threads blocked in get. Once a
 * message is set, get returns it at once without taking the lock. Otherwise the caller waits on a
 * condition under the lock until setMessage stores the message and signals. Cancellation is not
 * supported.
 */
package com.bt.platform.orientdb.storage.message;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class MessageFuture implements Future<Message> {
	private Message message;
	
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition received = lock.newCondition();
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return message != null;
	}

	@Override
	public Message get() throws InterruptedException, ExecutionException {
		if (message != null) {
			return message;
		}
		try {
			lock.lockInterruptibly();
			// re-check under the lock so a message set in between is not missed
			while (message == null) {
				received.await();
			}
			return message;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (message != null) {
			return message;
		}
		
		try {
			lock.lock();
			// awaitNanos returns the time left, so wakeups do not reset the budget. For example, a
			// 2-second timeout woken after 0.5 seconds loops again with 1.5 seconds left.
			long nanos = unit.toNanos(timeout);
			while (message == null) {
				if (nanos <= 0) {
					throw new TimeoutException();
				}
				nanos = received.awaitNanos(nanos);
			}
			return message;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Storing and signalling under the lock ensures that a waiter between its null check and await
	 * still sees the message. signal wakes one waiting thread.
	 */
	public void setMessage(Message message) {
		try {
			lock.lock();
			this.message = message;
			received.signal();
		} finally {
			lock.unlock();
		}
	}
}
