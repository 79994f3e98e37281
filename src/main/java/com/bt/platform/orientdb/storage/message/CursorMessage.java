/*
 * Defines requests that a cursor sends to its holder, each keyed by a cursor id and optionally
 * carrying a collection of items. First and Next read an iterator in batches of up to 16 and
 * report whether the end was reached. Add, Remove, Clear, Count and Contains apply the matching
 * Collection operation to the holder's collection, and Close answers null. Results travel back as
 * small Externalizable response objects wrapped in a SUCCESS response with the transaction id.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Message to capture interaction between Cursor and CursorHolder.
 */
public abstract class CursorMessage<T> extends TxMessage {

	protected int cursorId;
	/**
	 * Items carried with the request; null and empty both travel as size 0.
	 */
	protected Collection<T> c;
	
	public CursorMessage() {}
	
	public CursorMessage(int cursorId) {
		this.cursorId = cursorId;
	}
	
	public CursorMessage(int cursorId, Collection<T> c) {
		this.cursorId = cursorId;
		this.c = c;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(cursorId);
		int size = (c != null ? c.size() : 0);
		out.writeInt(size);
		if(size > 0) {
			for(T obj : c) {
				out.writeObject(obj);
			}
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		cursorId = in.readInt();
		int size = in.readInt();
		// A size of 0 leaves c untouched, so a freshly deserialized message with no items has c
		// null.
		if(size > 0) {
			c = new ArrayList<T>();
			for(int i=0; i<size; i++) {
				c.add((T)in.readObject());
			}
		}
	}
	
	/**
	 * getCollection feeds the Add, Remove, Clear, Count and Contains messages, and getIterator
	 * feeds getBatchResponse; both return null in this class.
	 */
	protected Collection<T> getCollection() {
		return null;
	}
	
	protected Iterator<T> getIterator(boolean isNew) {
		return null;
	}
	
	/**
	 * Pulls at most 16 items; isLast is set only when the iterator runs dry before the batch
	 * fills. With 20 items left, the first call returns 16 with isLast false and the next returns
	 * 4 with isLast true; with exactly 16 left, the batch fills with isLast false and the
	 * following call returns an empty batch with isLast true.
	 */
	protected NextResponse<T> getBatchResponse(boolean isNew) {
		// First passes true and Next false; what that selects is decided by getIterator.
		Iterator<T> iter = getIterator(isNew);
		int batchSize = 16;
		List<T> batch = new ArrayList<T>(batchSize);
		boolean isLast = false;
		for(int i=0; i < batchSize; i++) {
			if(iter.hasNext()) {
				batch.add(iter.next());
			} else {
				isLast = true;
				break;
			}
		}
		return new NextResponse<T>(batch, isLast);
	}
	
	// Util method to get ResponseMessage for a given CursorResponse
	protected final ResponseMessage<CursorResponse> getResponse(CursorResponse cursorRes) {
		return new TxResponseMessage<CursorResponse>(ResponseMessage.ResponseStatus.SUCCESS, txId, cursorRes);
	}
	
	public static final class First<T> extends CursorMessage<T> {	
		public First() {}
		
		public First(int cursorId) {
			super(cursorId);
		}
		
		@Override
		protected ResponseMessage processMessage(StorageActor actor) {
			return getResponse(getBatchResponse(true));
		}
	}
	
	public static final class Next<T> extends CursorMessage<T> {	
		public Next() {}
		
		public Next(int cursorId) {
			super(cursorId);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			return getResponse(getBatchResponse(false));
		}
	}
	
	public static final class Add<T> extends CursorMessage {
		public Add() {}
		
		public Add(int cursorId, Collection objects) {
			super(cursorId, objects);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			Collection<T> collectionRef = getCollection();			
			// The response holds the addAll result, which is true when the collection changed.
			return getResponse(new BooleanResponse(collectionRef.addAll((Collection<T>)c)));
		}
	}
	
	public static final class Remove<T> extends CursorMessage {
		public Remove() {}
		
		public Remove(int cursorId, Collection objects) {
			super(cursorId, objects);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			Collection<T> collectionRef = getCollection();
			return getResponse(new BooleanResponse(collectionRef.removeAll(c)));
		}
	}
	
	public static final class Clear<T> extends CursorMessage {
		public Clear() {}
		
		public Clear(int cursorId) {
			super(cursorId);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			Collection collectionRef = getCollection();
			collectionRef.clear();
			// Clear replies with a null CursorResponse inside the SUCCESS message.
			return getResponse(null);
		}
	}
	
	public static final class Count<T> extends CursorMessage {
		public Count() {}
		
		public Count(int cursorId) {
			super(cursorId);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			Collection<T> collectionRef = getCollection();
			// The int size is widened into the long count.
			return getResponse(new CountResponse(collectionRef.size()));
		}
	}
	
	public static final class Contains<T> extends CursorMessage {
		public Contains() {}
		
		public Contains(int cursorId, Collection items) {
			super(cursorId, items);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			Collection<T> collectionRef = getCollection();			
			return getResponse(new BooleanResponse(collectionRef.containsAll(c)));
		}
	}	
	
	public static final class Close extends CursorMessage {
		public Close() {}
		
		public Close(int cursorId) {
			super(cursorId);
		}
		
		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			// Close returns no response message at all.
			return null;
		}
	}	
	
	/**
	 * Base for the payloads that cursor requests send back; each subclass writes its own fields.
	 */
	public static abstract class CursorResponse implements Externalizable {}
	
	public static final class BooleanResponse extends CursorResponse {
		private boolean res;
		
		public BooleanResponse() {}
		
		public BooleanResponse(boolean res) {
			this.res = res;
		}
		
		public boolean getValue() {
			return res;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(res);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			res = in.readBoolean();
			
		}
	}
	
	public static final class CountResponse extends CursorResponse {
		private long count;
		
		public CountResponse() {}
		
		public CountResponse(long count) {
			this.count = count;
		}
		
		public long getCount() {
			return count;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeLong(count);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			count = in.readLong();
			
		}
	}
	
	public static final class NextResponse<T> extends CursorResponse {
		private List<T> batch;
		private boolean isLast;
		
		public NextResponse() {}
		
		public NextResponse(List<T> batch, boolean isLast) {
			this.batch = batch;
			this.isLast = isLast;
		}
		
		public List<T> getBatch() {
			return batch;
		}
		
		public boolean isLast() {
			return isLast;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// isLast goes out before the size, matching the order readExternal reads them.
			out.writeBoolean(isLast);
			if(batch == null) {
				out.writeInt(0);
			} else {
				out.writeInt(batch.size());
				for(int i=0; i<batch.size(); i++) {
					out.writeObject(batch.get(i));
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			isLast = in.readBoolean();
			int size = in.readInt();
			// A size of 0 leaves batch null, so an empty batch sent here arrives as null rather
			// than an empty list.
			if(size > 0) {
				batch = new ArrayList<T>(size);
				for(int i=0; i<size; i++) {
					batch.add((T)in.readObject());
				}
			} 
		}	
	}
}
