/*
 * Wraps an ArrayDeque as a stack: pop on an empty stack throws NoSuchElementException, while peek
 * returns null.
 */
package com.bt.platform.utils.collections;

import java.util.ArrayDeque;

/**
 * An unsynchronized last-in first-out stack.
 */
public class Stack<T>
{
	private final ArrayDeque<T> items = new ArrayDeque<>();

	public void push(T item) { items.push(item); }

	public T pop() { return items.pop(); }

	public T peek() { return items.peek(); }

	public boolean isEmpty() { return items.isEmpty(); }
}
