/*
 * Reads the records that a named field links from one record or from each record of an iterable,
 * and feeds them one at a time through hasNextRecord and nextRecord. A one-record target is
 * resolved eagerly in the constructor. An iterable of targets is walked lazily, with each target's
 * field read only when the previous collection is used up. When built from a ConnectionDefinition,
 * the linked records are edges and nextRecord returns the vertex at their other end.
 */
package com.bt.platform.orientdb.query;

import com.bt.platform.domain.model.graph.metadata.ConnectionDefinition;
import com.bt.platform.domain.model.graph.metadata.PropertyDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.orientechnologies.orient.core.db.record.OAutoConvertToRecord;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Provides access to an in-memory object graph relationship.
 */
public final class DocumentCursorDataSource 
                                extends CursorDataSource {

    private String relationName;
    private DocumentListFilter listFilter;
    private Iterator<OIdentifiable>  targetIterator;
    private Iterable<OIdentifiable> iterable;
    private Iterator<OIdentifiable>  iter;
    private OIdentifiable currRecord;
    /** For a connection: the field of the linked edges that holds the vertex at the other end. */
    private String vertexField;

    public DocumentCursorDataSource(String schemaClassName) {
    }

    public DocumentCursorDataSource(final Object target, final String relationName) {
        this(target, relationName, null);
    }
    
    /** The records that relationDef links from target: for a connection, the vertices at the other end of its edges. */
    public DocumentCursorDataSource(Object target, PropertyDefinition relationDef, String relationName, DocumentListFilter listFilter) {
        this(target, relationName, listFilter);
        if (relationDef instanceof ConnectionDefinition) {
            // An inverse connection takes the OUT end of each edge and any other takes the IN end;
            // the field name is the enum constant's toString.
            vertexField = (((ConnectionDefinition)relationDef).isInverse() ? RelationDefinition.Direction.OUT : RelationDefinition.Direction.IN).toString();
        }
    }

    public DocumentCursorDataSource(Object target, String relationName, DocumentListFilter listFilter) {
        this.relationName = relationName;
        this.listFilter = listFilter;
        // A null target leaves both iterators null, so hasNextRecord returns false at once.
        if (target != null) { 
            if (target instanceof OIdentifiable) {
                ODocument doc = (ODocument)((OIdentifiable)target).getRecord();
                Object value = doc.field(relationName);
                if ( value != null) {
                    // A single link is wrapped in a one-element list so it is iterated like a
                    // collection.
                    if (value instanceof OIdentifiable) {
                        iterable = Collections.singletonList((OIdentifiable)value);
                    } else {
                        iterable = (Iterable<OIdentifiable>)value;
                        // Turning auto-conversion off lets the link collection yield identifiers
                        // instead of loading each record as it is iterated.
                        if (iterable instanceof OAutoConvertToRecord)  {
                            ((OAutoConvertToRecord)iterable).setAutoConvertToRecord(false);
                        }
                    }
                    // When a filter is given, the field value must be a List for this cast to
                    // work.
                    iterable = (listFilter != null) 
                                    ? listFilter.setList((List<OIdentifiable>)iterable)
                                    : iterable;
                    iter = iterable.iterator();
                }
            } else {
                // Any target that is not a single record is taken to be an iterable of records;
                // their fields are read later, in hasNextRecord.
                targetIterator = ((Iterable)target).iterator();
            }
        }
    }

    @Override
    protected boolean hasNextRecord() {
        // The collection already opened is drained before moving on to the next target.
        boolean hasNext = (iter != null) ? iter.hasNext() : false;

        if (hasNext) {
            currRecord = iter.next();
            return true;
        }
        // Targets whose field is null or holds an empty collection are skipped, and the loop tries
        // the next one.
        while (targetIterator != null 
                        && targetIterator.hasNext()) { //check for next in targetIterator
            OIdentifiable  currTarget = targetIterator.next();
            ODocument doc = (ODocument)currTarget.getRecord();
            Object value = doc.field(relationName);
            if (value != null) {
                if (value instanceof OIdentifiable) {
                    // A single link is returned directly and iter is not replaced, so the next
                    // call falls through to the next target.
                    currRecord = (OIdentifiable)value;
                    return true;
                }
                iterable = (Iterable<OIdentifiable>)value;
                if (iterable instanceof OAutoConvertToRecord)  {
                    ((OAutoConvertToRecord)iterable).setAutoConvertToRecord(false);
                }
                iterable = (listFilter != null) 
                                    ? listFilter.setList((List<OIdentifiable>)iterable)
                                    : iterable;
                iter = iterable.iterator();
                if (iter.hasNext()) {
                    currRecord = iter.next();
                    return true;
                }
            }
        }
        // Both the current collection and all targets are exhausted.
        return false;
    }

    @Override
    protected OIdentifiable nextRecord() {
        // This depends on hasNextRecord having set currRecord first; for a connection, that record
        // is an edge and its vertexField is returned instead.
        if (vertexField != null) {
            return ((ODocument)currRecord.getRecord()).field(vertexField);
        }
        return currRecord;
    }
}
