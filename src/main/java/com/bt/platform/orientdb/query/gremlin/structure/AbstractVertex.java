/*
 * Backs a graph vertex with an OrientDB ODocument and serves it through both the platform's Vertex
 * API and TinkerPop's Vertex API. Each relation is a document field holding either one link or a
 * set or list of links. Writes go through addUnidirectionRelation and removeUnidirectionRelation,
 * which change one side only. Bidirectional relations call them on both vertices with the inverse
 * name, and queue every vertex they touch in newElements so that save() persists it after this
 * one. Reads wrap the stored links in lazy iterators, sets and lists that load each record only
 * when it is reached, and delete() detaches or cascades to bidirectional neighbours before
 * removing its own document.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.ElementIterable;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.ConnectionDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.orientdb.storage.DatabaseDocumentTx;
import com.bt.platform.orientdb.storage.record.Document;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OAutoConvertToRecord;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.db.record.ORecordLazyList;
import com.orientechnologies.orient.core.db.record.ORecordLazyMultiValue;
import com.orientechnologies.orient.core.db.record.ORecordLazySet;
import com.orientechnologies.orient.core.db.record.ORecordTrackedList;
import com.orientechnologies.orient.core.db.record.ORecordTrackedSet;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.util.iterator.EmptyIterator;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.apache.tinkerpop.gremlin.util.iterator.MultiIterator;

/**
 * Every relation method here is driven by the RelationDefinition that the ClassDefinition holds
 * for the given name. Relation data lives only in the inherited doc, so these wrappers read and
 * write that document rather than keeping their own copy.
 */
public abstract class AbstractVertex extends AbstractElement implements Vertex, org.apache.tinkerpop.gremlin.structure.Vertex {
    private static final long serialVersionUID = 1L;
    /**
     * Reported by getElementType as this element's type name.
     */
    public static final String CLASS_NAME = "V";

    /**
     * Prepended to a relation name by edgesOut and verticesOut when the caller passes explicit
     * names; for example "knows" reads the field "out_knows".
     */
    public static final String CONNECTION_OUT_PREFIX = "out_";
    /**
     * Prepended by edgesIn and verticesIn to explicitly passed names. The Collection overloads use
     * names as they are, with no prefix.
     */
    public static final String CONNECTION_IN_PREFIX = "in_";

    /**
     * Cache of the wrappers built by getRelatedElementsAsList and getRelatedElementsAsSet, keyed
     * by relation name. It is created on first use and dropped by clear() and reset(). List and
     * set wrappers share this one map.
     */
    private transient Map<String, Object> collections;        
    /**
     * Set at the start of delete(boolean) so that a cascade which reaches this vertex again
     * returns at once instead of looping. Only clear() and reset() put it back to false.
     */
    private transient boolean isDeleted;
    /**
     * True while save() runs, so a queued neighbour whose own save reaches back to this vertex
     * does not start a second save of it.
     */
    private transient boolean isSaving;
    
    /**
     * Stores newly created related elements of this element; they are saved during the save()
     * operation of the parent.
     */
    private transient Set<Element> newElements = null;
    
    public AbstractVertex() {
    }
    
    protected AbstractVertex (ClassDefinition classDef) {
        super (classDef);
    }
    
    protected AbstractVertex (ODocument doc, ClassDefinition classDef) {
        super (doc, classDef);
    }   
    
    protected AbstractVertex (OIdentifiable id, ClassDefinition classDef) {
        super (id, classDef);
    }        

    @Override
    public Set<String> getRelationNames() {
        // Names come from the class definition, not from the document, so a relation with no
        // stored field is still listed.
        return getClassDefinition().getRelationNames();
    }

    /**
     * Sets the edge's OUT end to this vertex and its IN end to inVertex. It then stores the edge
     * document on this vertex under the OUT direction's prefix plus the edge's schema class name,
     * and on inVertex under the IN prefix plus the same name. Both the edge and inVertex are
     * queued for saving.
     */
    @Override
    public final void addRelation(Edge edge, Element inVertex) {
        edge.setVertex(RelationDefinition.Direction.OUT,  this);
        edge.setVertex(RelationDefinition.Direction.IN,  (Vertex) inVertex);        

        // The edge is queued here, so saving this vertex writes the edge document as well as the
        // two vertices that link to it.
        addNewElement (edge);
    
        String edgeRelationName = edge.getClassDefinition().getSchemaClassName();                
        String relationSchemaName = RelationDefinition.Direction.OUT.getPrefixedValue()+edgeRelationName;
        // The one-name overload looks up a relation definition for the prefixed name. If the class
        // definition has none under that name, nothing is written on that side.
        addUnidirectionRelation (relationSchemaName, (AbstractEdge) edge);
        
        relationSchemaName = RelationDefinition.Direction.IN.getPrefixedValue()+edgeRelationName;
        ((AbstractVertex)inVertex).addUnidirectionRelation(relationSchemaName, (AbstractEdge) edge);

        // newElements is a LinkedHashSet, so queuing inVertex again after addUnidirectionRelation
        // has already queued it leaves a single entry.
        addNewElement (inVertex);
    }
        
    /**
     * The queue is created lazily and keeps insertion order, so save() persists elements in the
     * order they were added. Repeated adds of the same element collapse into one entry.
     */
    private void addNewElement(Element element) {
        if (newElements==null)
            newElements = new LinkedHashSet<>();
        newElements.add(element);
    }
    
    @Override 
    public final void addRelation (String relationName, Element inVertex) {
        // For a bidirectional relation both vertices are written. The inverse side is skipped when
        // inVertex is null, which on a single-valued relation clears the link on this side only.
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        if (relationDef.isBidirectional()) {
            addUnidirectionRelation (relationName, (AbstractVertex) inVertex);
            if (inVertex!=null)
                ((AbstractVertex)inVertex).addUnidirectionRelation(relationDef.getInverseName(), this);
        }
        else {
            // For a one-way relation only this vertex's field changes, and inVertex may be any
            // AbstractElement, not only a vertex.
            addUnidirectionRelation (relationName, (AbstractElement)inVertex);
        }
    }   

    @Override
    public final void removeRelation(String relationName, Element inVertex) {
        // For a bidirectional relation inVertex must be a non-null AbstractVertex, because the
        // inverse removal is called on it directly.
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        if (relationDef.isBidirectional()) {                        
            removeUnidirectionRelation(relationName, (AbstractVertex) inVertex);
            ((AbstractVertex) inVertex).removeUnidirectionRelation(relationDef.getInverseName(), this);
            // inVertex is queued because its document changed and saving this vertex would
            // otherwise not write it.
            addNewElement (inVertex);
        }    
        else {
            removeUnidirectionRelation(relationName, (AbstractElement)inVertex);
        }
    }

    @Override
    public final void clearRelations(String relationName) {
        // Only single-valued relations are handled. A collection relation is left unchanged. The
        // stored target is removed through removeRelation so a bidirectional inverse is also
        // cleared.
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        if (!relationDef.isCollectionType()) {
            ODocument relatedDoc = doc.field(relationDef.getName());
            if (relatedDoc != null)
                removeRelation(relationName, getInstance (relatedDoc));
        }
    }
    
    /**
     * Queues the element only when it is a Vertex; edges are queued by the caller. When the class
     * definition has no relation under relationName, the call does nothing.
     */
    protected final void addUnidirectionRelation(String relationName, AbstractElement element) {
        if (element!=null && element instanceof Vertex)
            addNewElement (element);
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        if (relationDef !=null)
            addUnidirectionRelation (relationDef, relationDef.getName(), element);
    }    
    
    /**
     * For a collection relation the container is created on first use, stored in the field, and
     * then the element's document is appended. A relation whose collection type is neither SET nor
     * LIST writes nothing. For a single link a bidirectional previous target first loses its
     * back-reference and is queued, and then the field is overwritten. For example, A.spouse = B
     * set to C removes B's inverse link and queues B. The inverse link on C is left to the caller,
     * as addRelation does.
     */
    protected final void addUnidirectionRelation(RelationDefinition relationDef, String relationSchemaName, AbstractElement element) {                
        if (relationDef.isCollectionType()) {
            if (relationDef.getCollectionType()== RelationDefinition.CollectionType.SET) {
                Set<ODocument> set = doc.field(relationSchemaName);
                if (set==null) {
                    set = newSet (relationDef);    
                    doc.field(relationSchemaName, set);
                }
                // A set ignores a document that is already present, while the LIST branch below
                // appends duplicates.
                set.add(element.doc);
            }
            else if (relationDef.getCollectionType()== RelationDefinition.CollectionType.LIST) {        
                List<ODocument> list = doc.field(relationSchemaName);
                if (list==null) {
                    list = newList(relationDef);
                    doc.field(relationSchemaName, list);
                }
                list.add(element.doc);
            }
        }
        else {            
            ODocument prevDoc = doc.field(relationSchemaName);
            if (prevDoc!=null) {
                if (relationDef.isBidirectional()) {
                    AbstractVertex prevEntity = (AbstractVertex) getInstance (prevDoc);
                    prevEntity.removeUnidirectionRelation (relationDef.getInverseName(), this);
                    addNewElement(prevEntity);
                }
            }
            
            // A null element stores a null link, which keeps the field. removeUnidirectionRelation
            // instead removes the field entirely.
            doc.field(relationSchemaName, element!=null ? element.doc : null);
        }            
    }    
    
    /**
     * For a collection relation the element's document is removed from the stored set or list when
     * the field exists. For a single-valued relation the whole field is removed, whatever element
     * is passed.
     */
    protected final void removeUnidirectionRelation (String relationName, AbstractElement element) {
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        if (relationDef != null) {
            if (relationDef.isCollectionType()) {
                if (relationDef.getCollectionType() == RelationDefinition.CollectionType.SET) {
                    ORecordLazySet set = doc.field(relationDef.getName());
                    if (set != null)
                        set.remove(element.doc);
                } else if (relationDef.getCollectionType() == RelationDefinition.CollectionType.LIST) {
                    ORecordLazyList list = doc.field(relationDef.getName());
                    if (list != null)
                        list.remove(element.doc);
                }
            }
            else {
                doc.removeField(relationDef.getName());
            }
        }        
    }        

    /**
     * Answers from the links stored in the document, with no query. Unlike the filtered overload
     * it does not check that the relation is defined.
     */
    @Override
    public final ElementIterable traverse (String relationName) {
        return getRelations(relationName);
    }
    
    @Override
    public Iterable<Element> traverse(String relationName, String filterCondition, Map<String, Object> params) {
        // An unknown relation name fails fast with a RuntimeException instead of building a query
        // for it.
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        if (relationDef == null) throw new RuntimeException("Undefined relation:" + relationName);
        return traverse(relationDef, filterCondition, params);
    }

    /**
     * Builds a traversal string from the definition's relation name, not its field name. For
     * example, a non-inverse relation "friends" with the filter "has('age',30)" gives
     * out('friends').has('age',30), and an inverse one starts with in('friends'). A null filter
     * leaves only the step.
     */
    private Iterable<Element> traverse(RelationDefinition relationDef, String filterCondition, Map<String, Object> params) {
        StringBuilder traversalQuery = new StringBuilder();
        if (relationDef.isInverse())
            traversalQuery.append("in('");
        else
            traversalQuery.append("out('");

        traversalQuery.append(relationDef.getRelationName()).append("')");
        if (filterCondition != null) {
            traversalQuery.append(".").append(filterCondition);
        }

        return (Iterable<Element>) traverse(traversalQuery.toString(), params);
    }        
    
    /**
     * relationName must be defined in the class definition. A field that is absent at call time
     * yields the shared empty iterable. Otherwise the returned iterable reads the field again on
     * every call, so links added or removed later are reflected.
     */
    public final ElementIterable getRelations (String relationName) {        
        final RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        Object val = doc.field(relationDef.getName());
        if (val == null)
            return ElementIterable.EMPTY_ITERABLE; 

        return new ElementIterable() {
            @Override
            public Iterator<Element> iterator() {
                if (relationDef.isCollectionType()) {
                    Collection<OIdentifiable> col = doc.field (relationDef.getName());
                    // With auto-conversion off, the collection yields raw identifiers.
                    // IteratorImpl can then load the records through bulkLoad instead of one at a
                    // time during iteration.
                    if (col instanceof ORecordLazyMultiValue)
                        ((ORecordLazyMultiValue) col).setAutoConvertToRecord(false);
                    return new IteratorImpl(relationDef, col.iterator());
                }
                else {
                    ODocument relatedDoc = doc.field(relationDef.getName());
                    // A single link is wrapped in a one-element iterator; IteratorImpl skips it if
                    // its record cannot be loaded.
                    return new IteratorImpl(relationDef, relatedDoc);
                }
            }

            @Override
            public int size() {
                // Counts stored links without loading them. A single-valued relation counts 1 when
                // linked and 0 otherwise, and an absent collection counts 0.
                if (relationDef.isCollectionType()) {
                    Collection<ODocument> col = doc.field (relationDef.getName());
                    return col!=null? col.size() : 0;
                }
                else {
                    ODocument relatedDoc = doc.field(relationDef.getName());
                    return relatedDoc!=null ? 1 : 0;
                }
            }
            
            @Override
            public Element uniqueElement() {
                // Returns the first linked element in the collection's iteration order, or the
                // single link, or null when there is nothing.
                if (relationDef.isCollectionType()) {
                    Collection<ODocument> col = doc.field (relationDef.getName());
                    if (col.size() > 0)
                        return getInstance(col.iterator().next());
                }
                else {
                    ODocument relatedDoc = doc.field(relationDef.getName());
                    if (relatedDoc != null)
                        return getInstance(relatedDoc);
                }
                return null;
            }
        };
    }
    
    /**
     * Accessor for single-valued relations. It returns null when no link is stored.
     */
    protected Element getRelatedElement (String relationName) {
        RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
        
        ODocument refDoc = doc.field(relationDef.getName());
        if (refDoc!=null) {
            return (AbstractElement) getInstance(refDoc);
        }
        return null;
    }
    
    /**
     * Built once per relation name and then reused from the cache. ListImpl may wrap a null list
     * when the field is absent; its first add then picks up the list that addRelation created.
     */
    protected List<Element> getRelatedElementsAsList (String relationName) {
        if (collections==null) collections = new HashMap<>();
        List<Element> vals = (List) collections.get (relationName);
        if (vals == null) {
            RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
            List<OIdentifiable> list = doc.field (relationDef.getName());
            // Turning off auto-conversion keeps the list holding identifiers, so ListImpl's raw
            // iterator and get() load records only on demand.
            if (list!=null && list instanceof OAutoConvertToRecord)
                ((OAutoConvertToRecord) list).setAutoConvertToRecord(false);
            
            vals =  new ListImpl(relationDef, list);
            collections.put (relationName, vals);
        }
        return vals;
    }
    
    /**
     * Same caching and lazy-field rules as getRelatedElementsAsList, but wrapping the stored set
     * in a SetImpl.
     */
    protected Set<Element> getRelatedElementsAsSet (String relationName) {
        if (collections==null) collections = new HashMap<>();
        Set<Element> vals = (Set) collections.get (relationName);
        if (vals == null) {
            RelationDefinition relationDef = getClassDefinition().getRelationDefinition(relationName);
            Set<OIdentifiable> set = doc.field (relationDef.getName());
            if (set!=null && set instanceof OAutoConvertToRecord)
                ((OAutoConvertToRecord) set).setAutoConvertToRecord(false);
            
            vals =  new SetImpl(relationDef, set);
            collections.put (relationName, vals);
        }
        return vals;
    }    
    
    /**
     * Embedded relations get a tracked list, which holds the documents themselves. Other relations
     * get a lazy list of links. Both are created with this vertex's document as owner.
     */
    private List<ODocument> newList (RelationDefinition relationDef) {
        if (relationDef.isEmbedded())
            return (List) new ORecordTrackedList(doc);
        else
            return (List) new ORecordLazyList(doc);
    }
    
    /**
     * Same choice as newList: a tracked set for embedded relations and a lazy set of links
     * otherwise.
     */
    private Set<ODocument> newSet (RelationDefinition relationDef) {
        if (relationDef.isEmbedded())
            return (Set) new ORecordTrackedSet(doc);
        else
            return (Set) new ORecordLazySet(doc);
    }    
    
    @Override
    public void clear() {
        // After the base state is cleared, the cached wrappers, pending elements and guard flags
        // are dropped too. A reused instance therefore carries nothing over from the vertex it
        // held before.
        super.clear();
        collections = null;
        newElements = null;
        isDeleted = false;
        isSaving = false;
    }
    
    @Override
    public void reset() {
        // Drops the same per-vertex state as clear() after the base reset.
        super.reset();
        collections = null;
        newElements = null;
        isDeleted = false;
        isSaving = false;
    }
    
    @Override
    public void save() {
        // Re-entry guard. For example, if A queued B and B queued A, then A.save() saves B, B's
        // save reaches A and returns here, and both are written once.
        if (isSaving)
            return;
        
        isSaving = true;
        
        try {
            // This vertex's own document is saved before any queued element.
            super.save();

            if (newElements != null) {
                // Each queued document is marked dirty before saving so it is written even when
                // the change came from a collection or link edit on another vertex.
                for (Element element : newElements) {
                    ((AbstractElement) element).doc.setDirty();
                    ((AbstractElement) element).save();
                }
            }
            // The queue is cleared only after every queued save succeeds. If one throws, the queue
            // is kept and a later save() writes those elements again.
            newElements = null;
        }
        finally {
            // The flag is reset in finally so a failed save does not block every later call.
            isSaving = false;
        }
    }

    @Override
    public void delete() {
        // The same as delete(false): neighbours are removed or detached only where a relation
        // definition is marked cascade-delete.
        delete(false);
    }

    /**
     * Walks every bidirectional relation before deleting this document; one-way relations are not
     * touched. Edges of a connection relation are deleted, and the vertex at their far end is
     * either detached from the edge and saved, or deleted. Neighbours of other bidirectional
     * relations are either deleted or have their back-reference removed and are saved. Deletion
     * happens when cascade is true or the definition is marked cascade-delete.
     */
    public void delete(boolean cascade) {        
        if (isDeleted)
            return;
        
        // Set before the loop so a cascade that reaches this vertex again through a neighbour
        // stops at the check above.
        isDeleted = true;

        // Detach or cascade-delete the elements of bidirectional relations
        Set<String> relationNames = getClassDefinition().getRelationNames();

        RelationDefinition relationDef;

        for (String relationName : relationNames) {
            relationDef = getClassDefinition().getRelationDefinition(relationName);

            if (relationDef.isBidirectional()) {
                Iterable<Element> elements = getRelations(relationName);
                if (elements != null) {
                    if (relationDef instanceof ConnectionDefinition) {
                        //Delete edge-document before deleting related "vertex".

                        for (Element element : elements) {
                            if (element == null)
                                continue;

                            AbstractEdge edge = (AbstractEdge) element;

                            // The far end is the opposite of this vertex's end. For a non-inverse
                            // relation this vertex is the edge's OUT end, so the neighbour is read
                            // from IN, and the reverse for an inverse relation.
                            RelationDefinition.Direction dir = relationDef.isInverse() ? RelationDefinition.Direction.OUT : RelationDefinition.Direction.IN;
                            AbstractVertex otherVertex = (AbstractVertex) edge.getVertex(dir);

                            // The edge document is deleted before the neighbour is changed, so the
                            // neighbour is never left pointing at an edge that is about to
                            // disappear without being updated.
                            edge.doc.delete();
                            if (!cascade && !relationDef.isCascadeDelete()) {
                                otherVertex.removeUnidirectionRelation(relationDef.getInverseName(), edge);
                                otherVertex.save();
                            }
                            else
                                otherVertex.delete();
                        }
                        // Connection relations are fully handled by the loop above, so the
                        // plain-link loop below is skipped for them.
                        continue;
                    }

                    // Same rule for plain links: deleting the neighbour calls delete() without the
                    // cascade argument, and otherwise only the neighbour's inverse link to this
                    // vertex is removed and saved.
                    for (Element element : elements) {
                        if (cascade||relationDef.isCascadeDelete()) { //cascade deletion
                            ((AbstractElement) element).delete();
                        }
                        else { //reset the inverse relationship
                            ((AbstractVertex) element).removeUnidirectionRelation (relationDef.getInverseName(), this);
                            ((AbstractElement) element).save();
                        }                    
                    }                
                }
            }                    
        }
        // Only after neighbours are detached or deleted is this vertex's own document removed.
        super.delete();
    }
    
    @Override
    public org.apache.tinkerpop.gremlin.structure.Edge addEdge(String label, org.apache.tinkerpop.gremlin.structure.Vertex inVertex, Object... keyValues) {
        return null;
    }

    @Override
    public Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edges(Direction direction, String... relationNames) {
        switch (direction) {
            case OUT:
                return relationNames != null && relationNames.length != 0 ? edgesOut(relationNames) : edgesOut(getOutRelationNames());
            case IN:
                return relationNames != null && relationNames.length != 0 ? edgesIn(relationNames) : edgesIn(getInRelationNames());
            default: {             
                Iterator<org.apache.tinkerpop.gremlin.structure.Edge> outEdges = relationNames != null && relationNames.length != 0 ? edgesOut(relationNames) : edgesOut(getOutRelationNames());
                Iterator<org.apache.tinkerpop.gremlin.structure.Edge> inEdges = relationNames != null && relationNames.length != 0 ? edgesIn(relationNames) : edgesIn(getInRelationNames());
                return IteratorUtils.concat(outEdges, inEdges);
            }
        }
    }



    /**
     * A single name returns its iterator directly instead of wrapping it in a MultiIterator. The
     * lightweight check uses the bare name, while the field read uses the prefixed one.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edgesIn(String... relationNames) {
        if (relationNames.length == 1) {
            boolean isLW = isLightWeightRelation(relationNames[0]);
            return new EdgeRelationIterator(CONNECTION_IN_PREFIX + relationNames[0], isLW, false);
        }

        MultiIterator<org.apache.tinkerpop.gremlin.structure.Edge> multiIter = new MultiIterator<>();
        for (int i = 0; i < relationNames.length; i++) {
            boolean isLW = isLightWeightRelation(relationNames[i]);
            multiIter.addIterator(new EdgeRelationIterator(CONNECTION_IN_PREFIX + relationNames[i], isLW, false));
        }
        return multiIter;
    }

    /**
     * Names are used as full field names with no prefix, and each name gets its own iterator
     * chained in collection order.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edgesIn(Collection<String> relationNames) {
        MultiIterator<org.apache.tinkerpop.gremlin.structure.Edge> multiIter = new MultiIterator<>();
        for (String name : relationNames) {
            boolean isLW = isLightWeightRelation(name);
            multiIter.addIterator(new EdgeRelationIterator(name, isLW, false));
        }
        return multiIter;
    }

    /**
     * Mirror of edgesIn(String...) with the out_ prefix and isOut true, so lightweight edges start
     * at this vertex.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edgesOut(String... relationNames) {
        if (relationNames.length == 1) {
            boolean isLW = isLightWeightRelation(relationNames[0]);
            return new EdgeRelationIterator(CONNECTION_OUT_PREFIX + relationNames[0], isLW, true);
        }

        MultiIterator<org.apache.tinkerpop.gremlin.structure.Edge> multiIter = new MultiIterator<>();
        for (int i = 0; i < relationNames.length; i++) {
            boolean isLW = isLightWeightRelation(relationNames[i]);
            multiIter.addIterator(new EdgeRelationIterator(CONNECTION_OUT_PREFIX + relationNames[i], isLW, true));
        }
        return multiIter;
    }

    /**
     * Mirror of edgesIn(Collection) for outgoing edges; names are again used without a prefix.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edgesOut(Collection<String> relationNames) {
        MultiIterator<org.apache.tinkerpop.gremlin.structure.Edge> multiIter = new MultiIterator<>();
        for (String name : relationNames) {
            boolean isLW = isLightWeightRelation(name);
            multiIter.addIterator(new EdgeRelationIterator(name, isLW, true));
        }
        return multiIter;
    }    
    
    @Override
    public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value, Object... keyValues) {
        return null;
    }  
    
    @Override
    public Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices(Direction direction, String... relationNames) {
        switch (direction) {
            case OUT:
                return relationNames != null && relationNames.length != 0 ? verticesOut(relationNames) : verticesOut(getOutRelationNames());
            case IN:
                return relationNames != null && relationNames.length != 0 ? verticesIn(relationNames) : verticesIn(getInRelationNames());
            default: {
                Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> outVertices = relationNames != null && relationNames.length != 0 ? verticesOut(relationNames) : verticesOut(getOutRelationNames());
                Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> inVertices = relationNames != null && relationNames.length != 0 ? verticesIn(relationNames) : verticesIn(getInRelationNames());
                return IteratorUtils.concat(outVertices, inVertices);
            }
        }
    }

    /**
     * A single name skips the MultiIterator. With isOut false, an edge document yields the vertex
     * stored in its "out" field.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> verticesIn(String... relationNames) {
        if (relationNames.length == 1) {
            boolean isLW = isLightWeightRelation(relationNames[0]);
            return new VertexRelationIterator(CONNECTION_IN_PREFIX + relationNames[0], isLW, false);
        }

        MultiIterator<org.apache.tinkerpop.gremlin.structure.Vertex> multiIter = new MultiIterator<>();
        for (int i = 0; i < relationNames.length; i++) {
            boolean isLW = isLightWeightRelation(relationNames[i]);
            multiIter.addIterator(new VertexRelationIterator(CONNECTION_IN_PREFIX + relationNames[i], isLW, false));
        }
        return multiIter;
    }

    /**
     * Names are used as full field names with no prefix; each gets its own iterator in collection
     * order.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> verticesIn(Collection<String> relationNames) {
        MultiIterator<org.apache.tinkerpop.gremlin.structure.Vertex> multiIter = new MultiIterator<>();
        for (String name : relationNames) {
            boolean isLW = isLightWeightRelation(name);
            multiIter.addIterator(new VertexRelationIterator(name, isLW, false));
        }
        return multiIter;
    }
    
    /**
     * Mirror of verticesIn(String...) with the out_ prefix. With isOut true, an edge document
     * yields the vertex stored in its "in" field.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> verticesOut(String... relationNames) {
        if (relationNames.length == 1) {
            boolean isLW = isLightWeightRelation(relationNames[0]);
            return new VertexRelationIterator(CONNECTION_OUT_PREFIX + relationNames[0], isLW, true);
        }

        MultiIterator<org.apache.tinkerpop.gremlin.structure.Vertex> multiIter = new MultiIterator<>();
        for (int i = 0; i < relationNames.length; i++) {
            boolean isLW = isLightWeightRelation(relationNames[i]);
            multiIter.addIterator(new VertexRelationIterator(CONNECTION_OUT_PREFIX + relationNames[i], isLW, true));
        }
        return multiIter;
    }  
    
    /**
     * Mirror of verticesIn(Collection) for outgoing neighbours, again without a prefix.
     */
    private Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> verticesOut(Collection<String> relationNames) {
        MultiIterator<org.apache.tinkerpop.gremlin.structure.Vertex> multiIter = new MultiIterator<>();
        for (String name : relationNames) {
            boolean isLW = isLightWeightRelation(name);
            multiIter.addIterator(new VertexRelationIterator(name, isLW, true));
        }
        return multiIter;
    }    
   
    @Override
    public <V> VertexProperty<V> property(String key, V value) {
        return null;
    }    
    
    @Override
    public <V> VertexProperty<V> property(String key) {
        // The value is read through getPropertyValue when this is called and handed to the new
        // wrapper.
        return new VertexPropertyImpl<>(key, getPropertyValue(key));
    }

    @Override
    public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys) {
        // Reuses the base property iterator. The raw cast lets its elements be returned as
        // VertexProperty values.
        return (Iterator) new AbstractElement.PropertyIterator<V>(propertyKeys);
    }

    protected <V> Property<V> createProperty(String name) {
        // Builds a VertexPropertyImpl, so a property made here reports this vertex as its element.
        return new VertexPropertyImpl<>(name, getPropertyValue(name));
    }
    
    @Override
    protected final String getElementType() {
        return CLASS_NAME;
    }

    /**
     * Reads the raw link field once, at construction. In lightweight mode each entry is a vertex
     * link. Otherwise each entry is an edge document, and the neighbour comes from its "in" field
     * when going out or its "out" field when going in. For example, going out over an edge with
     * out = this and in = X yields X. Entries for which createVertex returns null are skipped.
     */
    final class VertexRelationIterator implements Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> {
        private String linkName;
        private boolean isLW;
        private boolean isOut;
        /**
         * Defaults to empty, so a missing document, a null field or a value that is neither a link
         * nor iterable yields nothing.
         */
        private Iterator<OIdentifiable> docIter = EmptyIterator.instance();
        private org.apache.tinkerpop.gremlin.structure.Vertex curr;

        public VertexRelationIterator(String linkName, boolean isLW, boolean isOut) {
            this.linkName = linkName;
            this.isLW = isLW;
            this.isOut = isOut;

            Document doc = getDocument();
            if (doc != null) {
                Object val = doc.rawField(linkName);
                if (val != null) {

                    // A single link is wrapped as a one-element iterator so both field shapes are
                    // read the same way.
                    if (val instanceof OIdentifiable) { //single link
                        docIter = IteratorUtils.of((OIdentifiable) val);                        
                    }
                    else if (val instanceof Iterable) {
                        docIter = ((Iterable<OIdentifiable>) val).iterator();
                    }

                }
            }
        }

        @Override
        public boolean hasNext() {
            // curr holds a vertex already looked up, so repeated hasNext calls do not consume
            // extra entries.
            if (curr != null) return true;

            while (docIter.hasNext()) {
                if (isLW) {
                    curr = graph().createVertex(docIter.next());
                }
                else { //edge document
                    // getRecord loads the edge document so its end fields can be read.
                    ODocument doc = docIter.next().getRecord();
                    ODocument vertexDoc = doc.field(isOut ? "in" : "out");

                    curr = graph().createVertex(vertexDoc);
                }

                if (curr != null) return true;
            }
            return false;
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Vertex next() {
            if (!hasNext()) throw new NoSuchElementException();
            org.apache.tinkerpop.gremlin.structure.Vertex temp = curr;
            // Clearing curr lets the next hasNext advance to a new entry.
            curr = null;
            return temp;
        }
    }

    /**
     * Reads the raw link field once, at construction. For full edges each entry is an edge record
     * passed to createEdge. For lightweight relations each entry is the neighbour vertex, and the
     * edge is built from this vertex's id and that entry. For example, going in with entry X gives
     * an edge from X to this vertex. Entries whose edge comes back null are skipped.
     */
    final class EdgeRelationIterator implements Iterator<org.apache.tinkerpop.gremlin.structure.Edge> {
        private String linkName;
        private boolean isLW;
        private boolean isOut;
        /**
         * Defaults to empty, so a missing document or field, or a value of another type, yields no
         * edges.
         */
        private Iterator<OIdentifiable> docIter = EmptyIterator.instance();
        private org.apache.tinkerpop.gremlin.structure.Edge curr;

        public EdgeRelationIterator(String linkName, boolean isLW, boolean isOut) {
            this.linkName = linkName;
            this.isLW = isLW;
            this.isOut = isOut;

            Document doc = getDocument();
            if (doc != null) {

                Object val = doc.rawField(linkName);
                if (val != null) {
                    // A single link becomes a one-element iterator; an iterable field is walked in
                    // its own order.
                    if (val instanceof OIdentifiable) { //single link
                        docIter = IteratorUtils.of((OIdentifiable) val);
                    }
                    else if (val instanceof Iterable) {
                        docIter = ((Iterable<OIdentifiable>) val).iterator();
                    }
                }
            }
        }

        @Override
        public boolean hasNext() {
            // A looked-ahead edge is kept in curr so hasNext can be called any number of times.
            if (curr != null) return true;

            while (docIter.hasNext()) {
                // In the lightweight branch, docIter.next() runs once per pass, in whichever of
                // the two end assignments isOut selects. The other end is this vertex's id.
                if (!isLW) { //full edge
                    curr = graph().createEdge(docIter.next());
                }
                else {
                    //lightweight edge                                                                                
                    OIdentifiable outId = isOut ? id : docIter.next();
                    OIdentifiable inId = isOut ? docIter.next() : id;

                    curr = graph().createLightWeightEdge(outId, inId);
                }

                if (curr != null) return true;
            }
            return false;
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Edge next() {
            if (!hasNext()) throw new NoSuchElementException();
            org.apache.tinkerpop.gremlin.structure.Edge temp = curr;
            // curr is cleared so the following hasNext fetches a new edge.
            curr = null;
            return temp;
        }
    }
    
     /**
      * Set view over a collection relation's stored set. add and remove go through addRelation and
      * removeRelation, so bidirectional inverses and the save queue stay in step. size, isEmpty
      * and contains read the stored set directly without loading records. add and remove return
      * true whether or not anything changed.
      */
     final class SetImpl extends AbstractSet<Element> implements ElementIterable, Filterable {
        private RelationDefinition relationDef;
        private Set<OIdentifiable> internalSet;

        SetImpl(RelationDefinition relationDef, Set<OIdentifiable> docSet) {
            this.relationDef = relationDef;
            internalSet = docSet;
        }

        @Override
        public boolean add(Element e) {
            addRelation(relationDef.getName(), e);
            // When the field was absent, addRelation has just created the set, so it is fetched
            // here for later reads.
            if (internalSet == null) internalSet = doc.field(relationDef.getName());
            return true;
        }

        @Override
        public boolean remove(Object o) {
            removeRelation(relationDef.getName(), (Element) o);
            return true;
        }

        @Override
        public boolean isEmpty() {
            return internalSet != null ? internalSet.isEmpty() : true;
        }

        @Override
        public boolean contains(Object o) {
            // Membership is by document, so any element whose document is in the set matches. The
            // argument must be an AbstractElement.
            return internalSet != null ? internalSet.contains(((AbstractElement) o).doc) : false;
        }
        

        @Override
        public void clear() {
            if (internalSet != null) {
                internalSet.clear();
            }
        }

        @Override
        public Iterator<Element> iterator() {
            Iterator<OIdentifiable> iter = null;
            if (internalSet != null) {
                // A lazy set's raw iterator yields identifiers without loading records, leaving
                // loading to IteratorImpl.
                iter = (internalSet instanceof ORecordLazySet) ? ((ORecordLazySet) internalSet).rawIterator() : internalSet.iterator();
            }
            return new IteratorImpl(relationDef, iter);
        }

        @Override
        public Iterable<Element> filter(String filterCondition, Map<String, Object> params) {
            // Filtering runs as a traversal query over the relation, not over the in-memory set.
            return traverse(relationDef, filterCondition, params);
        }

        @Override
        public int size() {
            return internalSet != null ? internalSet.size() : 0;
        }
        
        public Element uniqueElement() {
            return null;
        }

    }

    /**
     * Exposes a plain property as a TinkerPop vertex property. Its label is its key, its element
     * is the enclosing vertex, and it has no meta-properties.
     */
    final class VertexPropertyImpl<V> extends PropertyImpl<V> implements VertexProperty<V> {
        VertexPropertyImpl(String key, V value) {
            super (key, value);
        }

        @Override
        public Object id() {
            return null;
        }

        @Override
        public String label() {
            return key();
        }

        @Override
        public <V> Property<V> property(String key, V value) {
            return null;
        }

        @Override
        public org.apache.tinkerpop.gremlin.structure.Vertex element() {
            // The element is the enclosing vertex instance, not a copy.
            return AbstractVertex.this;
        }

        @Override
        public <U> Iterator<Property<U>> properties(String... propertyKeys) {
            // No meta-properties are kept, so the iterator is always empty.
            return EmptyIterator.instance();
        }
    }

     /**
      * Turns a stream of identifiers into elements lazily. Null identifiers and identifiers whose
      * record cannot be loaded are skipped rather than ending the iteration.
      */
     final class IteratorImpl implements Iterator<Element> {
        private RelationDefinition relationDef;        
        private Iterator<? extends OIdentifiable> docIter;
        private Element curr;

        IteratorImpl(RelationDefinition relationDef, Iterator<OIdentifiable> docIter) {
            this.relationDef = relationDef;
            // getIfDefined gives null when no database is bound to the current thread. The
            // instanceof test is then false and the plain iterator is used.
            final ODatabaseDocumentTx conn = (ODatabaseDocumentTx) ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
            
            if (conn instanceof DatabaseDocumentTx) {
                // Only the platform's own connection type gets bulkLoad. A null source iterator
                // becomes an empty one on either path.
                this.docIter = docIter!=null ? ((DatabaseDocumentTx) conn).bulkLoad(docIter) : EmptyIterator.instance();
            }
            else {
                this.docIter = docIter!=null ? docIter : EmptyIterator.instance();
            }
        }

        /**
         * Wraps one link, which may be null; hasNext skips a null link.
         */
        IteratorImpl(RelationDefinition relationDef, OIdentifiable doc) {
            this.relationDef = relationDef;            
            List<OIdentifiable> docList = new ArrayList<>(2);
            docList.add(doc);
            docIter = docList.iterator();
        }

        @Override
        public boolean hasNext() {
            if (curr!=null) return true;
            
            while (docIter.hasNext()) {
                OIdentifiable id = docIter.next();
                // A null id or a missing record is passed over and the loop tries the next entry.
                ODocument doc =  id!=null ? (ODocument) id.getRecord() : null;
                if (doc!=null) {
                    // getInstance builds the element for the loaded document.
                    curr = (AbstractElement) getInstance (doc);
                    return true;
                }
            }
            return false;
        }

        @Override
        public Element next() {
            if (!hasNext()) throw new NoSuchElementException();
            Element temp = curr;
            curr = null;
            return temp;
        }
                
        @Override
        public void remove() {
            // Removal is rejected here; changes go through the relation methods or the set and
            // list views.
            throw new UnsupportedOperationException("Not supported");
        }
    }

     /**
      * List view over a collection relation's stored list. get loads the record at each call. add
      * goes through addRelation. set and remove(int) keep a bidirectional inverse in step and
      * queue the vertices they change.
      */
     final class ListImpl extends AbstractList<Element> implements ElementIterable, Filterable {
        private RelationDefinition relationDef;
        private List<OIdentifiable> internalList;

        ListImpl(RelationDefinition relationDef, List<OIdentifiable> internalList) {
            this.relationDef = relationDef;
            this.internalList = internalList;
        }

        @Override
        public Element get(int index) {
            // With no stored list, every index reads as null.
            if (internalList == null) return null;
            ODocument doc = (ODocument) internalList.get(index).getRecord();
            if (doc != null) {
                return (AbstractElement) getInstance(doc);
            }
            return null;
        }

        @Override
        public int size() {
            return internalList != null ? internalList.size() : 0;
        }

        @Override
        public Element set(int index, Element element) {
            // Only existing positions can be replaced; others throw an IndexOutOfBoundsException
            // that reports the index and size.
            if (index >= 0 && index < size()) {
                // A new element is queued so saving this vertex also writes it.
                if (((AbstractElement) element).isNew()) {
                    addNewElement(element);
                }

                OIdentifiable orig = internalList.set(index, ((AbstractElement) element).doc);
                // For example, on a bidirectional list [B, C], set(0, D) gives [D, C]. B loses its
                // inverse link to this vertex and is queued, and D gains one. D is queued by
                // addUnidirectionRelation because it is a Vertex. The inverse updates run only
                // when the replaced record can be loaded.
                if (relationDef.isBidirectional()) {
                    ODocument origDoc = (ODocument) orig.getRecord();
                    if (origDoc != null) {
                        AbstractElement vertex = (AbstractElement) getInstance(origDoc);
                        ((AbstractVertex) vertex).removeUnidirectionRelation(relationDef.getInverseName(), AbstractVertex.this);
                        addNewElement(vertex);

                        ((AbstractVertex) element).addUnidirectionRelation(relationDef.getInverseName(), AbstractVertex.this);
                    }
                }

                // Returns the replaced element, or null when its record cannot be loaded.
                return orig.getRecord() != null ? getInstance((ODocument) orig.getRecord()) : null;
            }
            throw new IndexOutOfBoundsException("Index:" + index + " size:" + size());
        }

        @Override
        public boolean add(Element e) {            
            addRelation(relationDef.getName(), e);
            // When the field was absent, addRelation has just created the list, so it is fetched
            // here for later reads.
            if (internalList == null) internalList = doc.field(relationDef.getName());
            return true;
        }

        @Override
        public Element remove(int index) {
            // The link is removed first, then the record is loaded. If the record is missing, null
            // is returned and no inverse is touched.
            OIdentifiable elementId = internalList.remove(index);
            ODocument doc = (ODocument) elementId.getRecord();
            if (doc != null) {
                AbstractElement vertex = (AbstractElement) getInstance(doc);
                // A bidirectional removal clears the neighbour's link back to this vertex and
                // queues the neighbour for saving.
                if (relationDef.isBidirectional()) {
                    ((AbstractVertex) vertex).removeUnidirectionRelation(relationDef.getInverseName(), AbstractVertex.this);
                    addNewElement(vertex);
                }

                return vertex;
            }
            return null;
        }

        @Override
        public Iterator<Element> iterator() {
            Iterator<OIdentifiable> iter = null;
            if (internalList != null) {
                // A lazy list's raw iterator yields identifiers without loading records, leaving
                // loading to IteratorImpl.
                iter = (internalList instanceof ORecordLazyList) ? ((ORecordLazyList) internalList).rawIterator() : internalList.iterator();
            }
            return new IteratorImpl(relationDef, iter);
        }

        @Override
        public Iterable<Element> filter(String filterCondition, Map<String, Object> params) {
            // Filtering runs as a traversal query over the relation, not over the in-memory list.
            return traverse(relationDef, filterCondition, params);
        }

        @Override
        public void clear() {
            // AbstractList.clear removes each element through remove(int), so each removal also
            // updates a bidirectional inverse.
            super.clear();
        }
        
        @Override
        public Element uniqueElement() {
            // The first element of the list.
            return get(0);
        }
    }  
    
}
