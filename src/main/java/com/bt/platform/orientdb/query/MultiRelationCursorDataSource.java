package com.bt.platform.orientdb.query;

import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.Collections;
import java.util.Iterator;

public final class MultiRelationCursorDataSource 
                            extends CursorDataSource {

    private String relationSchemaName;
    private ClassDefinition classDef;
    private Iterator<OIdentifiable> targetIter;
    private Iterator<String> relationIter;
    private OIdentifiable currId;
    private DocumentCursorDataSource currDataSource;
    
    /**
     * The constructor
     * @param target
     * @param relationSchemaName 
     * @param classDef the class of the targets
     */
    public MultiRelationCursorDataSource(Object target, String relationSchemaName, ClassDefinition classDef) {
        this.relationSchemaName = relationSchemaName;
        this.classDef = classDef;
        Iterable<OIdentifiable> iterable;
        // A single record is wrapped as a one-element list. Any other target must be an Iterable
        // of OIdentifiable, or the cast throws ClassCastException.
        if (target instanceof OIdentifiable) {
            iterable = Collections.singletonList((OIdentifiable)target);
        } else {
            iterable = (Iterable<OIdentifiable>)target;
        }
        targetIter = iterable.iterator();
    }

    @Override
    protected boolean hasNextRecord() {
        // Keep draining the current relation's source before moving on.
        if (currDataSource != null  && currDataSource.hasNext()) {
            return true;
        } else { // attempts to set next data source.
            // Try the remaining relations of the current target before advancing to the next
            // target.
            if (!setNextDataSource()) { // data source not set from current dataSource.
                // so check from targetIter.
                while (targetIter.hasNext()) {
                    currId = targetIter.next();
                    // Relation names are looked up again for each target.
                    relationIter = classDef.getRelationNames(relationSchemaName).iterator();
                    // A target whose relations are all empty is skipped entirely.
                    if (setNextDataSource()) {
                        break;
                    }
                }
            }
        }
        // The source stays null until some target has a non-empty relation.
        return (currDataSource != null) ? currDataSource.hasNext() : false;
    }

    /**
     * Sets the currDataSource variable with next datasource if available.
     * @return true of next datasource is set, else false.
     */
    private boolean setNextDataSource() {
        // relationIter is null until the first target is taken, so the first call returns false.
        while (relationIter != null && relationIter.hasNext()) {
            String relationName = relationIter.next();
            currDataSource = new DocumentCursorDataSource(currId, classDef.getRelationDefinition(relationName), relationName, null);
            if (currDataSource.hasNext()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected OIdentifiable nextRecord() {
        return currDataSource.next();
    }
}
