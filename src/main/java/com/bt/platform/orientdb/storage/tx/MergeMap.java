package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.collection.BigNavigableMap;
import com.bt.platform.orientdb.storage.tx.Change.ChangeSummary;
import com.bt.platform.orientdb.storage.tx.Change.Operation;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map.Entry;

/**
 * Single Index Entry view Where both Database store map and Transaction Change map gets merged.
 * The iteration happens from both until all the elements are iterated.
 */
public class MergeMap<K,V> extends AbstractNavigableMap<K, V> {
	/**
	 * One shared cursor serves every map. It holds no state, and every step returns null.
	 */
	private static final EmptyMapCursor EMPTY_MAP_CURSOR=new EmptyMapCursor();
	/**
	 * Change-map lookups return this one instance. Its key and value are overwritten by the next
	 * lookup, so callers must read them before calling again.
	 */
	private EntryImpl<K, V> entry=new EntryImpl<K, V>();
	protected AbstractNavigableMap<K, V> map;
	protected ChangeStoreMap changeMap;
	protected ChangeSummary changeSummary;
	private Comparator<? super K> comparator;
	private ValueMergeMap valMergeMap;

	public MergeMap(AbstractNavigableMap<K, V> map) {
		init(map);
	}

	MergeMap() {
	}

	private void init(AbstractNavigableMap<K, V> map) {
		this.map = map;
		this.comparator = map.comparator();
		this.changeMap = null;
		this.changeSummary = null;
	}


	/**
	 * Returns entry with the highest tree node before the provided key in ascending order.
	 * @param key the key.
	 * @return returns entry with the highest tree node before the provided key, or null if none.
	 */
	public Entry<K, V> lowerEntry(K key) {
		// With no change map, reads go straight to the store map.
		if(this.changeMap==null)
			return this.map.lowerEntry(key);
		// A cleared summary makes the whole merged view empty, whatever the store holds.
		if (isCleared())
			return null;
		Entry<K, V> storeEntry = this.map.lowerEntry(key);
		Entry<K, Change<V>> changeEntry = this.changeMap.lowerEntry(key);
		while (true) {
			if (storeEntry == null && changeEntry == null) {
				return null;
			} else if (storeEntry != null && changeEntry == null) {
				return storeEntry;
			} else if (storeEntry == null && changeEntry != null) {
				if (!isDeleted(changeEntry))
					return getEntry(changeEntry);
				else
					changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
			} else {
				// Searching downward, the larger key is the nearer answer. On equal keys the
				// change overrides the stored value. A deleted change hides the stored entry, so
				// both sides step down.
				int comp = this.comparator.compare(storeEntry.getKey(), changeEntry.getKey());
				if (comp == 0) {
					if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else {
						storeEntry = this.map.lowerEntry(storeEntry.getKey());
						changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
					}
				} else {
					if (comp > 0)
						return storeEntry;
					else if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else
						changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
				}
			}
		}
	}

	/**
	 * Returns entry with the highest tree node before or equal the provided key in ascending order.
	 * @param key the key.
	 * @return returns entry with the highest tree node before or equal the provided key, or null if none.
	 */
	public Entry<K, V> floorEntry(K key) {
		if(this.changeMap==null)
			return this.map.floorEntry(key);
		if (isCleared())
			return null;
		Entry<K, V> storeEntry = this.map.floorEntry(key);
		Entry<K, Change<V>> changeEntry = this.changeMap.floorEntry(key);
		while (true) {
			if (storeEntry == null && changeEntry == null) {
				return null;
			} else if (storeEntry != null && changeEntry == null) {
				return storeEntry;
			} else if (storeEntry == null && changeEntry != null) {
				if (!isDeleted(changeEntry))
					return getEntry(changeEntry);
				else
					changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
			} else {
				int comp = this.comparator.compare(storeEntry.getKey(), changeEntry.getKey());
				if (comp == 0) {
					if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else {
						// Once the key itself is rejected, stepping uses lowerEntry, because
						// floorEntry would return the same key again.
						storeEntry = this.map.lowerEntry(storeEntry.getKey());
						changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
					}
				} else {
					if (comp > 0)
						return storeEntry;
					else if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else
						changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
				}
			}
		}
	}

	/**
	 * Returns entry with the lowest tree node after or equal provided key in ascending order.
	 * @param key the key.
	 * @return returns entry with the lowest tree node after or equal the provided key, or null if none.
	 */
	public Entry<K, V> ceilingEntry(K key) {
		if(this.changeMap==null)
			return this.map.ceilingEntry(key);
		if (isCleared())
			return null;
		Entry<K, V> storeEntry = this.map.ceilingEntry(key);
		Entry<K, Change<V>> changeEntry = this.changeMap.ceilingEntry(key);
		while (true) {
			if (storeEntry == null && changeEntry == null) {
				return null;
			} else if(storeEntry == null && changeEntry != null) {
				if (!isDeleted(changeEntry))
					return getEntry(changeEntry);
				else 
					changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
			} else if (storeEntry != null && changeEntry == null) {
				return storeEntry;
			}  else {
				// Searching upward, the smaller key is the nearer answer. Equal keys are handled
				// as in the downward search, but both sides step up.
				int comp = this.comparator.compare(storeEntry.getKey(), changeEntry.getKey());
				if (comp == 0) {
					if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else {
						storeEntry = this.map.higherEntry(storeEntry.getKey());
						changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
					}
				} else {
					if (comp < 0)
						return storeEntry;
					else if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else
						changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
				}
			}
		}
	}

	/**
	 * Returns entry with the lowest tree node after provided key in ascending order.
	 * @param key the key.
	 * @return returns entry with the lowest tree node after the provided key, or null if none.
	 */
	public Entry<K, V> higherEntry(K key) {

		if(this.changeMap==null)
			return this.map.higherEntry(key);
		if (isCleared())
			return null;
		Entry<K, V> storeEntry = this.map.higherEntry(key);
		Entry<K, Change<V>> changeEntry = this.changeMap.higherEntry(key);
		while (true) {
			if (storeEntry == null && changeEntry == null) {
				return null;
			} else if (storeEntry == null && changeEntry != null) {
				if (!isDeleted(changeEntry))
					return getEntry(changeEntry);
				else
					changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
			} else if (storeEntry != null && changeEntry == null) {
				return storeEntry;
			} else {
				int comp = this.comparator.compare(storeEntry.getKey(), changeEntry.getKey());
				if (comp == 0) {
					if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else {
						storeEntry = this.map.higherEntry(storeEntry.getKey());
						changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
					}
				} else {
					if (comp < 0)
						return storeEntry;
					else if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else
						changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
				}
			}
		}
	}

	/**
	 * Returns entry with the lowest tree node in tree  in ascending order.
	 * @return the first entry, or null if the map is empty.
	 */
	public Entry<K, V> firstEntry() {

		if(this.changeMap==null)
			return this.map.firstEntry();
		if (isCleared())
			return null;
		Entry<K, V> storeEntry = this.map.firstEntry();
		Entry<K, Change<V>> changeEntry = this.changeMap.firstEntry();
		while (true) {
			if (storeEntry == null && changeEntry == null) {
				return null;
			} else if (storeEntry == null && changeEntry != null) {
				if (!isDeleted(changeEntry))
					return getEntry(changeEntry);
				else
					changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
			} else if (storeEntry != null && changeEntry == null) {
				return storeEntry;
			} else {
				int comp = this.comparator.compare(storeEntry.getKey(), changeEntry.getKey());
				if (comp == 0) {
					if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else {
						storeEntry = this.map.higherEntry(storeEntry.getKey());
						changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
					}
				} else {
					if (comp < 0)
						return storeEntry;
					else if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else
						changeEntry = this.changeMap.higherEntry(changeEntry.getKey());
				}
			}
		}
	}

	/**
	 * Returns entry with the highest tree node in tree  in ascending order.
	 * @return the last entry, or null if the map is empty.
	 */
	public Entry<K, V> lastEntry() {

		if(this.changeMap==null)
			return this.map.lastEntry();
		if (isCleared())
			return null;

		Entry<K, V> storeEntry = this.map.lastEntry();
		Entry<K, Change<V>> changeEntry = this.changeMap.lastEntry();
		while (true) {
			if (storeEntry == null && changeEntry == null) {
				return null;
			} else if (storeEntry == null && changeEntry != null) {
				if (!isDeleted(changeEntry))
					return getEntry(changeEntry);
				else
					changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
			} else if (storeEntry != null && changeEntry == null) {
				return storeEntry;
			} else {
				int comp = this.comparator.compare(storeEntry.getKey(), changeEntry.getKey());
				if (comp == 0) {
					if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else {
						storeEntry = this.map.lowerEntry(storeEntry.getKey());
						changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
					}
				} else {
					if (comp > 0)
						return storeEntry;
					else if (!isDeleted(changeEntry))
						return getEntry(changeEntry);
					else
						changeEntry = this.changeMap.lowerEntry(changeEntry.getKey());
				}
			}
		}

	}

	public Comparator<? super K> comparator() {
		return comparator;
	}

	/**
	 * Gives Count of the Elements.
	 * @return returns the count of elements stored in the map.
	 */
	public long count() {
		if(this.changeMap==null)
			return this.map.count();
		if (isCleared())
			return 0;

		// The summary holds the net count of this transaction's creates and removes. For example,
		// a store of 10 with 2 keys created and 3 removed gives 10 + (2 - 3) = 9.
		return this.map.count()+ (changeSummary!=null?changeSummary.count():0);
	}

	/**
	 * Gets the Entry for the provided key .
	 * @param key key to be retrieved
	 * @return the entry, or null if absent or deleted in the change map.
	 */
	public Entry<K, V> getEntry(Object key) {
		if(this.changeMap==null)
			return this.map.getEntry(key);
		if (isCleared())
			return null;

		// A change for the key always wins over the store. Only keys without a change fall through
		// to the store.
		final Entry<K, Change<V>> changeEntry = this.changeMap.getEntry(key);
		if (changeEntry != null) {
			if (isDeleted(changeEntry))
				return null;
			else 
				return getEntry(changeEntry);
		} else {
			return this.map.getEntry(key);
		}
	}

	@Override
	public <Vk,Vv>AbstractNavigableMap<Vk,Vv> getValues(Object key) {
		// a single value view is reused and re-initialised for each key
		if(this.valMergeMap==null)
			this.valMergeMap= new ValueMergeMap();
		// Any value view returned earlier now shows this key.
		this.valMergeMap.init(key);
		return (AbstractNavigableMap<Vk, Vv>) this.valMergeMap;
	}

	@Override
	public final boolean isMultiValue() {
		return this.map.isMultiValue();
	}
	
	/**
	 * This is the per-key view of a multi-value map. It merges the store's value map for the key
	 * with that key's value changes.
	 */
	class ValueMergeMap extends MergeMap {
		private Object key;
		
		void init(Object key) {
			this.key=key;
			final AbstractNavigableMap valMap =  MergeMap.this.map.getValues(key);
			// super.init sets changeMap and changeSummary to null. It must run before
			// getChangeMap, so that the previous key's changes are not kept.
			super.init(valMap);
			getChangeMap(); // the key's changes so far in this transaction
		}
		
		public ChangeStoreMap getChangeMap() {
			// A read only attaches to an existing outer change store. It never creates one.
			if(changeMap==null && MergeMap.this.changeMap!=null){
				changeMap=createChangeMap();
				changeSummary=changeMap!=null?changeMap.getSummary():null;
			}
			return changeMap;
		}

		protected ChangeStoreMap createChangeMap() {
			// A write to a value view creates the outer change store first.
			final ChangeStoreMap changeStoreMap=MergeMap.this.getOrCreateChangeMap(); 
			return (ChangeStoreMap) changeStoreMap.getValues(key);
		}
	}
			
	/* (non-Javadoc)
	 * @see com.bt.platform.orientdb.storage.collection.AbstractNavigableMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V put(K key, V value) {
		Change<V> oldVal=changeMap!=null?(Change)changeMap.get(key):null;
		Change<V> change=null;
		V oldRecord=null;
		// A live change is updated in place and keeps its operation. A key created in this
		// transaction therefore stays CREATE, and a later remove drops it.
		if(oldVal!=null && !oldVal.isDeleted()){
			oldRecord=oldVal.record;
			oldVal.record=value;
			change=oldVal;
		}else{
			// With no prior change, or after a remove, a new UPDATE change replaces whatever was
			// there.
			change=Change.getChange(value, Operation.UPDATE);
			if(oldVal!=null){ // put again after its remove in this transaction: counted again
				changeSummary.incrementCount();
				changeMap.updateSummary();
			}
		}
		// The version grows on every put, including when the existing change is reused.
		change.version++;
		getOrCreateChangeMap().put(key, change);
		return oldRecord;
	}

	/* (non-Javadoc)
	 * @see com.bt.platform.orientdb.storage.collection.AbstractNavigableMap#putIfAbsent(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V putIfAbsent(K key, V value) {
		// The check uses the merged view, so a key deleted in this transaction counts as absent
		// and is created again.
		final Entry<K, V> oldEntry=getEntry(key);
		if(oldEntry!=null) // present: kept as it is
			return oldEntry.getValue();
		
		Change<V> change= Change.getChange(value, Operation.CREATE);
		getOrCreateChangeMap().put(key, change);
		// changeSummary is set by getOrCreateChangeMap on the line before. On the first write it
		// is null until that call.
		changeSummary.incrementCount();
		getOrCreateChangeMap().updateSummary();
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.bt.platform.orientdb.storage.collection.AbstractNavigableMap#append(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void append(K key, V value) {
		Change<V> change= Change.getChange(value, Operation.CREATE);
		// Append adds without a lookup, so each call counts one more element, duplicates included.
		getOrCreateChangeMap().append(key, change);
		changeSummary.incrementCount();
		getOrCreateChangeMap().updateSummary();
	}

	/* (non-Javadoc)
	 * @see com.bt.platform.orientdb.storage.collection.AbstractNavigableMap#remove(java.lang.Object)
	 */
	@Override
	public V remove(Object key) {
		Change<V> oldVal=null;
		// For a multi-value map, every value of the key is removed by clearing its value view. The
		// count is not changed here, and null is returned.
		if(this.isMultiValue()){
			final MergeMap valMap=(MergeMap)getValues(key);
			valMap.clear();
		}else{
			if(getEntry(key)==null) // absent, or removed already in this transaction: nothing to count
				return null;
			oldVal=changeMap!=null?(Change)changeMap.get(key):null;
			// A key created in this transaction has its change dropped. Any other key gets a
			// DELETE marker that hides the store entry.
			if(oldVal==null || oldVal.getOperation()!=Operation.CREATE){
				Change<V> change= Change.getChange(null, Operation.DELETE);
				oldVal= (Change)getOrCreateChangeMap().put(key,change);
			}
			else{
				oldVal= (Change)getOrCreateChangeMap().remove(key);
			}
			changeSummary.decrementCount();
			getOrCreateChangeMap().updateSummary();
		}
		// This is the record of the replaced change. It is null when the key had no change in this
		// transaction.
		return oldVal!=null?oldVal.record:null;
	}
	
	@Override
	public void clear() {
		getOrCreateChangeMap().clear();
	}
	
	/**
	 * Returns SubMapCursor for the provided params.
	 * @param first first key of the range
	 * @param fromInclusive whether the first key is included
	 * @param fence last key of the range
	 * @param toInclusive whether the last key is included
	 * @return a cursor merging the store and change entries of the range
	 */
	@Override
	public SubMapCursor<K, V> subMapCursor(K first, boolean fromInclusive, K fence, boolean toInclusive) {
		if(this.isCleared())
			return EMPTY_MAP_CURSOR;
		return new MergedMapCursor(first,fromInclusive,fence,toInclusive);
	}
	
	public boolean isCleared(){
		return changeSummary!=null?changeSummary.cleared():false;
	}

	public ChangeSummary getChangeSummary() {
		return changeSummary;
	}

	// fills and returns the single reused entry instance
	private final Entry<K,V> getEntry(Entry<K, Change<V>> changeEntry) {
		if(changeEntry==null)
			return null;
		entry.setKey(changeEntry.getKey());
		// In a multi-value map the values of a key are reached through getValues, so the entry
		// value is null.
		entry.setValue(isMultiValue()?null:changeEntry.getValue().getRecord());
		return entry;
	}

	// a key of a multi-value map holds its value changes (value -> change) and their summary: no change of its own
	private final boolean isDeleted(Entry<K, Change<V>> changeEntry) {
		// In a single-value map, a change marked deleted hides the key.
		return !isMultiValue() && changeEntry.getValue().isDeleted();
	}
	
	private final ChangeStoreMap getOrCreateChangeMap(){
		if(this.changeMap==null){
			this.changeMap=createChangeMap();
			this.changeSummary=this.changeMap!=null?this.changeMap.getSummary():null;
		}
		return changeMap;
	}
	
	public ChangeStoreMap getChangeMap() {
		return changeMap;
	}
	
	public BigNavigableMap getMainMap() {
		return map;
	}
	
	/**
	 * Subclasses supply the change store. This base returns none, so the view then reads only the
	 * store map.
	 */
	protected ChangeStoreMap createChangeMap(){
		return null;
	}
	
	final static class EmptyMapCursor<K, V> extends SubMapCursor<K, V> {

		public EmptyMapCursor() {
			super(null, false, null, false);
		}

		@Override
		public Entry<K, V> firstEntry(boolean isAsc) {
			return null;
		}

		@Override
		public Entry<K, V> nextEntry() {
			return null;
		}

		@Override
		public Entry<K, V> prevEntry() {
			return null;
		}
	}
	
	/**
	 * This cursor merges two sorted cursors over the same range. On equal keys the change wins,
	 * and deleted changes are skipped.
	 */
	final class MergedMapCursor extends  SubMapCursor<K, V> {
		private SubMapCursor<K, V> storeCursor;
		private SubMapCursor<K, Change<V>> changeCursor;
		private Entry<K, V> storeEntry;
		/**
		 * The flags turn false once a cursor has returned null, so that cursor is not asked again.
		 */
		private boolean storeHasNext;
		private boolean changeHasNext;
		private Entry<K, Change<V>> changeEntry;
		/**
		 * This is the key of the last change read. nextChange seeks again from it.
		 */
		private K changeKey;

		MergedMapCursor(K first, boolean fromInclusive, K fence, boolean toInclusive) {
			super(first, fromInclusive, fence, toInclusive);
			this.changeCursor = getChangeMap()!=null?
					getChangeMap().subMapCursor(first, fromInclusive, fence, toInclusive):
					EMPTY_MAP_CURSOR;
			this.storeCursor = map.subMapCursor(first, fromInclusive, fence, toInclusive);
		}

		@Override
		public Entry<K, V> firstEntry(boolean isAsc) {
			Entry<K, V> next = null;
			this.storeEntry = this.storeCursor.firstEntry(isAsc);
			this.changeEntry = this.changeCursor.firstEntry(isAsc);
			this.changeKey = changeEntry != null ? changeEntry.getKey() : null;
			storeHasNext = storeEntry != null;
			changeHasNext = changeEntry != null;
			if (changeEntry == null) {
				if (storeEntry == null) {
					return null;
				} else {
					next = storeEntry;
					this.storeEntry = null;
				}
			} else {
				if (this.storeEntry != null) {
					// Picks the entry nearer the start in the chosen direction: the lower key when
					// ascending, the higher key when descending.
					final int comp = comparator.compare(this.storeEntry.getKey(), this.changeEntry.getKey());
					if (comp == 0) {
						final boolean deleted = isDeleted(changeEntry);
						if (!deleted)
							next = getEntry(this.changeEntry);
						this.storeEntry = null;
						this.changeEntry = null;
						// A deleted first change is skipped by stepping on. The fields are cleared
						// first, so the step reads fresh entries from the cursors.
						if (deleted)
							next = isAsc?nextEntry():prevEntry();
					} else if (isAsc ? comp < 0 : comp > 0) {
						next = this.storeEntry;
						this.storeEntry = null;
					} else {
						final boolean deleted = isDeleted(changeEntry);
						if (!deleted)
							next = getEntry(this.changeEntry);
						this.changeEntry = null;
						if (deleted)
							next = isAsc?nextEntry():prevEntry();
					}
				} else {
					final boolean deleted = isDeleted(changeEntry);
					if (!deleted)
						next = getEntry(this.changeEntry);
					this.changeEntry = null;
					if (deleted)
						next = isAsc?nextEntry():prevEntry();
				}
			}
			return next;
		}

		@Override
		public Entry<K, V> nextEntry() {
			Entry<K, V> next = null;
			// The loop runs again when a deleted change yields nothing. It returns null only when
			// both cursors are exhausted and nothing is pending.
			while (next == null) {
				// An entry that lost the last comparison stays pending and is compared again.
				if(this.storeHasNext && this.storeEntry==null){
					this.storeEntry = this.storeCursor.nextEntry();
					if(this.storeEntry==null)
						this.storeHasNext=false;
				}
				if(this.changeHasNext && this.changeEntry==null){
					this.changeEntry = nextChange(true);
					if(this.changeEntry==null)
						this.changeHasNext=false;
				}
				if (changeEntry == null) {
					if (storeEntry == null) {
						return null;
					} else {
						next = storeEntry;
						storeEntry = null;
					}
				} else {
					if (storeEntry != null) {
						final int comp = comparator.compare(storeEntry.getKey(), changeEntry.getKey());
						if (comp == 0) {
							if (!isDeleted(changeEntry))
								next = getEntry(changeEntry);
							storeEntry = null;
							changeEntry = null;
						} else if (comp < 0) {
							next = storeEntry;
							storeEntry = null;
						} else {
							if (!isDeleted(changeEntry))
								next = getEntry(changeEntry);
							changeEntry = null;
						}
					} else {
						if (!isDeleted(changeEntry))
							next = getEntry(changeEntry);
						changeEntry = null;
					}
				}
			}
			return next;
		}

		@Override
		public Entry<K, V> prevEntry() {
			Entry<K, V> next = null;
		// This mirrors nextEntry, stepping backwards, so the higher key is returned first.
		while (next == null) {
			if(this.storeHasNext && this.storeEntry==null){
				this.storeEntry = this.storeCursor.prevEntry();
				if(this.storeEntry==null)
					this.storeHasNext=false;
			}
			if(this.changeHasNext && this.changeEntry==null){
				this.changeEntry = nextChange(false);
				if(this.changeEntry==null)
					this.changeHasNext=false;
			}
			
			if (this.changeEntry == null) {
				if (this.storeEntry == null) {
					return null;
				} else {
					next = this.storeEntry;
					this.storeEntry = null;
				}
			} else {
				if (this.storeEntry != null) {
					final int comp = comparator.compare(this.storeEntry.getKey(), this.changeEntry.getKey());
					if (comp == 0) {
						if (!isDeleted(this.changeEntry))
							next = getEntry(this.changeEntry);
						this.storeEntry = null;
						this.changeEntry = null;
					} else if (comp > 0) {
						next = this.storeEntry;
						this.storeEntry = null;
					} else {
						if (!isDeleted(this.changeEntry))
							next = getEntry(this.changeEntry);
						this.changeEntry = null;
					}
				} else {
					if (!isDeleted(this.changeEntry))
						next = getEntry(this.changeEntry);
					this.changeEntry = null;
				}
			}

		}
		return next;

		}

		// the change after (before) the last one: a value map of the key just read shares the change store's
		// cursor and may have moved it (e.g. off the store on a value not found), so seek from the last change key
		private Entry<K, Change<V>> nextChange(boolean isAsc) {
			this.changeCursor = getChangeMap().subMapCursor(changeKey, false, fenceKey, toInclusive);
			final Entry<K, Change<V>> next = this.changeCursor.firstEntry(isAsc);
			this.changeKey = next != null ? next.getKey() : null;
			return next;
		}
	 }
	
	/**
	 * A mutable entry filled by getEntry. Its contents change on the next lookup.
	 */
	static final class EntryImpl<K, V> implements Entry<K, V> {
		private K key;
		private V val;
		
		void setKey(K key){
			this.key=key;
		}
		
		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return val;
		}

		@Override
		public V setValue(V value) {
			final V old=val;
			val=value;
			return old;
		}
		
	}

	@Override
	public void close() throws IOException {
	}
}
