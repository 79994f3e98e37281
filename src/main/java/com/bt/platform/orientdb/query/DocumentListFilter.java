package com.bt.platform.orientdb.query;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Iterator;
import java.util.List;

/**
 * Provides a layer of filtering over a list.
 */
public abstract class DocumentListFilter implements Iterable<OIdentifiable>, Iterator<OIdentifiable>{

    protected List<OIdentifiable> list;
    
    /**
     * Returns this, so the filter can be used directly as an Iterable. The list must be set before
     * hasNext().
     */
    Iterable<OIdentifiable> setList(List<OIdentifiable> list) {
        this.list = list;
        return this;
    }
    
    @Override
    public Iterator<OIdentifiable> iterator() {
        // The filter is its own iterator, so it is single-use. A second iterator() continues from
        // the current position.
        return this;
    }

    /**
     * Removal is ignored.
     */
    public void remove() {
        
    }
    
    /**
     * Defines a filter for the range of elements within a List.
     * The index are defined using startIndex and endIndex, while the
     * logic to parse the list is implemented in the hasNext and next method
     */
    public static final class IndexRangeListIterable extends DocumentListFilter {
        
        /**
         * The range is half-open, startIndex up to but excluding endIndex. On a 4-element list,
         * (2, 5) yields indexes 2 and 3.
         */
        private int startIndex, endIndex, currIndex;
        
        /**
         * Constructor
         * @param startIndex
         * @param endIndex
         */
        public IndexRangeListIterable(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            currIndex = startIndex;
        }

        /**
         * Overridden hasNext method.
         * If current index is less then the last index and the size of the list
         * then there are more elements in the list.
         * @return
         */        
        @Override
        public boolean hasNext() {
            // The end index is clamped to the list size, so an oversized endIndex never reads past
            // the list.
            return currIndex < endIndex && currIndex < list.size();
        }

        /**
         * Incrementing iterator logic for list.
         * The object at the current index position is returned and the
         * current index is incremented.
         * @return
         */                
        @Override
        public OIdentifiable next() {
            return list.get(currIndex++);
        }
    }
    
    public static final class IndexListListIterable extends DocumentListFilter {
        
        private int[] indexes ;
        
        private int currIndex;
        
        public IndexListListIterable(int[] indexes) {
           this.indexes = indexes;
        }
     
        @Override
        public boolean hasNext() {
            // Indexes at or past the end of the list are skipped. Order and repeats follow the
            // array: {0, 7, 2} on a 3-element list yields elements 0 and 2.
            while (currIndex < indexes.length && indexes[currIndex] >= list.size()) {
                currIndex++; // past the end of the list
            }
            return currIndex < indexes.length;
        }

        @Override
        public OIdentifiable next() {
            return list.get(indexes[currIndex++]);
        }
    }
}
