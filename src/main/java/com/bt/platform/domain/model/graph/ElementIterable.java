/*
 * Defines a sized iterable of graph elements with a first-element accessor, plus a
 * collection-backed implementation that also provides the shared empty instance.
 */
package com.bt.platform.domain.model.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The elements of a relation.
 */
public interface ElementIterable extends Iterable<Element> {
	/**
	 * Shared empty instance: iteration yields nothing, size is zero and uniqueElement returns
	 * null.
	 */
	ElementIterable EMPTY_ITERABLE = new CollectionElementIterable(Collections.<Element> emptyList());

	int size();

	/**
	 * @return the first element, or null if there is none
	 */
	Element uniqueElement();

	static class CollectionElementIterable implements ElementIterable {
		private final Collection<Element> elements;

		public CollectionElementIterable(Collection<Element> elements) {
			this.elements = elements;
		}

		@Override
		public Iterator<Element> iterator() {
			return elements.iterator();
		}

		@Override
		public int size() {
			return elements.size();
		}

		@Override
		public Element uniqueElement() {
			Iterator<Element> iter = elements.iterator();
			// Only the first element is read, so a collection with several elements returns
			// whichever its iterator yields first.
			return iter.hasNext() ? iter.next() : null;
		}
	}
}
