package com.bt.platform.orientdb.query;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.expressions.Expression;
import com.bt.platform.orientdb.query.expressions.GroupByExpression;
import com.bt.platform.orientdb.query.expressions.OrderByExpression;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.io.Closeable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents set of records. This class supports lazy loading i.e records are loaded
 * only when the Iterator.hasNext() is invoked.
 * @see CursorDataSource
 */
public final class Cursor implements Iterable<OIdentifiable>, Closeable {

    /** Converts the OIdentifiable object to Cursor, if it is not
     * an instance of Cursor ( as we are using Cursor:OIdentifiable 
     * as 1:1 mapping ). 
     * Null is converted back to Null.
     * @param target the object to be converted to Cursor.
     * @return Cursor
     */
    public static Cursor toCursor(Object target) {
        // A null target stays null, so callers can pass an unset value straight through.
        if (target == null) {
            return null;
        } else if (target instanceof OIdentifiable) {
            // A single record becomes a loaded, one-element cursor. The no-arg constructor has
            // already loaded an empty set, so this add lands in memory at once.
            Cursor c = new Cursor();
            c.add((OIdentifiable)target);
            return c;
        } else {
            // Anything that is neither null nor an OIdentifiable must already be a Cursor; any
            // other type throws ClassCastException here.
            return (Cursor)target;
        }
    }
   
    protected ClassDefinition classDef;
    
    /**
     * Source of this cursor.
     */
    private CursorDataSource dataSource;
    /**
     * Status that records are loaded into memory.
     */
    private boolean isLoaded;
    /**
     * Flag will be set to true if this cursor is closed.
     * Then operations like add/iterator should not be allowed and
     * an exception should be thrown.
     */
    private boolean isClosed;

    /**
     * Collection of ids representing this cursor.
     */
    protected Collection<OIdentifiable> records;

    /**
     * List of projections, which will be used only for groupby and orderby cursors.
     */
    private List<Expression> projections;
    
    /**
     * An expression for stating the properties to be sorted by.
     */
    private OrderByExpression orderBy;
    
    /**
     * An expression for stating the properties to be grouped by.
     */
    private GroupByExpression groupBy;
    
    /**
     * Only a positive limit caps loading; load ignores 0 and the default -1, so both mean no
     * limit.
     */
    private int limit = -1;

    /**
     * Constructor.
     */
    public Cursor() {
        // With no data source, loading gives an empty in-memory set, so add and contains work
        // right away.
        load();
    }
    
    /**
     * Constructor.
     * @param dataSource 
     */
    public Cursor(final CursorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Constructor.
     * @param dataSource the source of records.
     * @param projections 
     * @param groupBy
     * @param orderBy
     * @param limit
     */
    public Cursor(final CursorDataSource dataSource, 
                  final List<Expression> projections, 
                  final GroupByExpression groupBy,
                  final OrderByExpression orderBy, 
                  final int limit) {
        this.dataSource = dataSource;
        this.projections = projections;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.limit = limit;
    }
    
    public ClassDefinition getClassDefinition() {
        return classDef;
    }
    
    /**
     * This method is invoked by Iterable interface, for Cursor
     * this should not be invoked multiple times.
     * @return Iterator
     */
    @Override
    public Iterator<OIdentifiable> iterator() {
        checkCursorState();
        // Before loading, the data source itself is handed out. Iterating it consumes the records
        // without keeping them, so a later iterator() or size() finds the source already drained.
        if (isLoaded) {
            return records.iterator();
        } else {
            return dataSource;
        }    
    }
    
    /**
     * This method will assign the intersection of argument iterable(i.e if its Cursor)
     * and this cursor records into this cursor.
     * @param c
     */
    public void intersect(final Cursor c) {
        load();
        // An empty cursor is not restricted: it adopts every record of c instead of producing an
        // empty intersection.
        if (records.size() == 0) {
            for (OIdentifiable id: c) {
                records.add(id);
            }
        } else {
            // The result keeps c's iteration order and drops duplicate ids from c.
            Collection<OIdentifiable> newRecords = new LinkedHashSet<OIdentifiable>();
            for (OIdentifiable id: c) {
                if (records.contains(id)) {
                    newRecords.add(id);
                }
            }
            closeRecordSet();
            this.records = newRecords;
        }
    }
    
    public long size() {
        // The count needs every record, so this forces the whole source to load.
        load();
        return records.size();
    }
    
    /** Checks if the records are loaded into memory, if not then
     * will be loaded into memory.
     * @param id 
     * @return true if id present in this set.
     */
    public boolean contains(final OIdentifiable id) {
        load();
        return records.contains(id);
    }

    /** Adds all records in the iterable to this iterator.
     * @param iterable a collection of OIdentifiable.
     */
    public void add(final Iterable<OIdentifiable> iterable) {
        load();
        // A null iterable adds nothing.
        if (iterable != null) {
            for (OIdentifiable rec: iterable) {
                records.add(rec);
            }
        }
    }

    public void add(final OIdentifiable record) {
        load();
        // Null records are never stored.
        if (record != null) {
            records.add(record);
        }
    }
    
    @Override
    public void close() {
        closeRecordSet();
        isClosed = true;
    }
    
    /**
     * Loads the records into memory, if not already.
     */
    private void load() {
        if (!isLoaded) {
            Collection<OIdentifiable> newRecords = null;
            // The collection is chosen from groupBy and orderBy first. Projections only matter
            // when both are absent.
            if (orderBy != null && groupBy != null) {
                newRecords = new GroupByOrderByCollection(null);
            } else if (orderBy == null && groupBy != null) {
                newRecords = new GroupByCollection(null);
            } else if (orderBy != null && groupBy == null) {
                newRecords = new OrderByCollection(null);
            } else if (projections != null) {
                newRecords = new NoGroupByNoOrderByCollection();
            } else {
                newRecords = new LinkedHashSet<OIdentifiable>();
            }
            // The limit wraps whatever collection was chosen, so it applies on top of any grouping
            // or ordering.
            if (limit > 0) {
                newRecords = new LimitCollection(newRecords, limit);
            }
            if (dataSource != null) {
                for (; dataSource.hasNext(); ) {
                    OIdentifiable record = dataSource.next();
                    // Only a limit rejection stops reading. A plain set also returns false for a
                    // duplicate id, but loading goes on to the next record.
                    if (!newRecords.add(record) && newRecords instanceof LimitCollection) {
                        break; // the limit is reached
                    }
                }
            }
            // The unwrapped delegate is stored, so adds made after loading are not capped by the
            // limit.
            records = (newRecords instanceof LimitCollection) 
                               ? ((LimitCollection)newRecords).delegate 
                               : newRecords;
            // This is set even with no data source, so the source is read at most once.
            isLoaded = true;
        }
    }

    /** Checks if the iterator allowed to use .
     * @throws IllegalStateException if the Cursor is closed.
     */
    private void checkCursorState() {
        if (isClosed) {
            throw new IllegalStateException("Cursor is closed");
        }
    }

    private void closeRecordSet() {
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Printing does not load records; it shows only the data source.
        sb.append("Cursor["); 
        if (dataSource != null) {
            sb.append(dataSource) ;
        }
        sb.append("]");
        return sb.toString();
    }
  
    // helper classes
    static final class LimitCollection extends AbstractCollection<OIdentifiable> {

        private int limit;
        private int curr;
        private Collection<OIdentifiable> delegate;

        LimitCollection(Collection<OIdentifiable> delegate, int limit) {
            this.delegate = delegate;
            this.limit = limit;
        }

        @Override
        public boolean add(OIdentifiable id) {
            // This counts accepted calls, not distinct records. A duplicate the delegate rejects
            // still uses up the limit. With limit 3, the source a, a, b, c keeps only a and b.
            if (curr < limit) {
                delegate.add(id);
                ++curr;
                return true;
            }
            return false;
        }

        @Override
        public Iterator<OIdentifiable> iterator() {
            return delegate.iterator();
        }

        @Override
        public int size() {
            // The size comes from the delegate, so it can be smaller than the number of accepted
            // calls.
            return delegate.size();
        }
    }
    
    static final class NoGroupByNoOrderByCollection extends AbstractCollection<OIdentifiable> {

        private Set<OIdentifiable> underlying = new LinkedHashSet<OIdentifiable>();

        @Override
        public Iterator<OIdentifiable> iterator() {
            return underlying.iterator();
        }

        @Override
        public int size() {
            return underlying.size();
        }

        @Override
        public boolean add(OIdentifiable id) {
            return false;
        }
    }

    static final class OrderByCollection extends AbstractCollection<OIdentifiable> {

        private Map<Object[], OIdentifiable> underlyingMap;

        OrderByCollection(Comparator comp) {
            this.underlyingMap = new TreeMap<Object[], OIdentifiable>(comp);
        }

            @Override
            public Iterator<OIdentifiable> iterator() {
                return underlyingMap.values().iterator();
            }

            @Override
            public int size() {
                return underlyingMap.size();
            }

            @Override
            public boolean add(OIdentifiable id) {
                return false;
            }
    }

    static final class GroupByCollection extends AbstractCollection<OIdentifiable> {

        private Map<Object[], OIdentifiable> underlyingMap;

        GroupByCollection(Comparator comp) {
            this.underlyingMap = new TreeMap<Object[], OIdentifiable>(comp);
        }

        @Override
        public Iterator<OIdentifiable> iterator() {
            return underlyingMap.values().iterator();
        }

        @Override
        public int size() {
            return underlyingMap.size();
        }

        @Override
        public boolean add(OIdentifiable id) {
            return false;
        }
    }

    static final class GroupByOrderByCollection extends AbstractCollection<OIdentifiable> {

        private Map<Object[], OIdentifiable> groupByMap;
        private Map<Object[], OIdentifiable> orderByMap;

        GroupByOrderByCollection(Comparator comp) {
            this.groupByMap = new TreeMap<Object[], OIdentifiable>(comp);
            this.orderByMap = new TreeMap<Object[], OIdentifiable>(comp);
        }

        @Override
        public Iterator<OIdentifiable> iterator() {
            // Iteration follows orderByMap, while size() counts groupByMap.
            return orderByMap.values().iterator();
        }

        @Override
        public int size() {
            return groupByMap.size();
        }

        @Override
        public boolean add(OIdentifiable id) {
            return false;
        }
    }
}
