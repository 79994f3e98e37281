/*
 * Turns an iterator of OrientDB record identities into domain graph Elements: each next() fetches
 * the record and has the given AbstractElement wrap it through getInstance, and removal is not
 * supported.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Element;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Iterator;

final class ElementIterator implements Iterator<Element> {
		
	private AbstractElement element;
    private Iterator<OIdentifiable> docIter;
	
	public ElementIterator(AbstractElement element, Iterator<OIdentifiable> docIter) {
		this.element = element;
		this.docIter = docIter;
	}

	@Override
	public boolean hasNext() {
		// A null source iterator counts as empty.
		return docIter != null?docIter.hasNext():false;
	}

	@Override
	public Element next() {
		OIdentifiable id = docIter.next();
		ODocument doc = (ODocument) id.getRecord();
		// A record that fetches as null yields a null element rather than being skipped.
		if(doc!=null) {
			return element.getInstance(doc);
		}
		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Not supported");
	}
}
