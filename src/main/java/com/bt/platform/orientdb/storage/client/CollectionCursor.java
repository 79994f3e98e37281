/*
 * Exposes a cursor held elsewhere as a java.util.Collection, turning each query or change into a
 * CursorMessage sent through getResponse with the cursor's id. The element count is fetched once
 * on demand and cached, and addAll, removeAll and clear then adjust that cache locally instead of
 * asking again.
 */
package com.bt.platform.orientdb.storage.client;

import com.bt.platform.orientdb.storage.message.CursorMessage;

import java.util.Collection;
import java.util.Collections;

public class CollectionCursor<T> extends ClientCursor<T> implements Collection<T>{
		
	
	/**
	 * -1 marks the count as not yet fetched; zero or more is the cached count.
	 */
	protected long count = -1;

	
	@Override
	public int size() {
		return (int) count();
	}

	public long count(){

		// Only a call made while the count is unknown sends a Count request; later calls return
		// the cached value.
		if(count < 0) {
			CursorMessage.Count<T> cmd = new CursorMessage.Count<>(cursorId);
			CursorMessage.CountResponse res = (CursorMessage.CountResponse) getResponse(cmd);
			count = res.getCount();
		}	
		return count;
	}
	@Override
	public boolean isEmpty() {
		return count() == 0L;
	}
	@Override
	public boolean contains(Object o ) {
		// Reads the field directly, so an unfetched count of -1 still sends the Contains request.
		if(count == 0 )
			return false;
		return containsAll(Collections.singleton(o));
	}
	@Override
	public Object[] toArray() {
		return null;
	}
	@Override
	public <T> T[] toArray(T[] a) {
		return null;
	}

	@Override
	public boolean add(T e) {
		return addAll(Collections.singleton(e));
	}
	@Override
	public boolean remove(Object o) {
		return removeAll(Collections.singleton(o));
	}
	@Override
	public boolean containsAll(Collection<?> c) {
		
		if(count == 0)
			return false;
				
		CursorMessage.BooleanResponse valRes = (CursorMessage.BooleanResponse) getResponse(new CursorMessage.Contains<>(cursorId, c));
		return valRes.getValue();
	}
	
	@Override
	public boolean addAll(Collection<? extends T> c) {
		if(c == null || c.size() == 0)
			return false;
		CursorMessage.BooleanResponse valRes = (CursorMessage.BooleanResponse) getResponse(new CursorMessage.Add<>(cursorId, c));
		boolean res = valRes.getValue();
		// Shifts the cache only when it is already known, e.g. a count of 5 plus a successful add
		// of 3 elements gives 8, while -1 stays unknown.
		if(res && count >= 0) {
			count +=  c.size();
		}
		return res;
	}
	@Override
	public boolean removeAll(Collection<?> c) {
		if(c == null || c.size() == 0)
			return false;
		CursorMessage.BooleanResponse valRes = (CursorMessage.BooleanResponse) getResponse(new CursorMessage.Remove<>(cursorId, c));
		boolean res = valRes.getValue();
		if(res && count >= 0) {
			count -=  c.size();
		}
		return res;
	}
	@Override
	public boolean retainAll(Collection<?> c) {
		return false;
	}
	@Override
	public void clear() {
		getResponse(new CursorMessage.Clear<>(cursorId));
		// After clearing, the count is known to be zero without another request.
		count=0;
	}
	
	
}
