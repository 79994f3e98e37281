/*
 * Base for edges backed by an OrientDB ODocument, serving both the domain Edge interface and
 * TinkerPop's Edge. Endpoint vertices are stored as document fields named by direction. A
 * parent–child tree between edges uses two fields: "out_Parent" on the child holds the parent
 * document, and "in_Parent" on the parent holds a lazy set of child documents. setParent, addChild
 * and SetImpl update both sides together. save refuses an edge lacking either endpoint. delete
 * first removes the edge from the relations of both vertices.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.ElementIterable;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.EdgeClassDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.orientechnologies.orient.core.db.record.OAutoConvertToRecord;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.db.record.ORecordLazySet;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

public abstract class AbstractEdge extends AbstractElement
  implements Edge, org.apache.tinkerpop.gremlin.structure.Edge {

  private static final long serialVersionUID = 1L;

  /**
   * Lazily built wrapper over the "in_Parent" set; being transient, it is rebuilt from the
   * document after deserialization.
   */
  private transient Set<Edge> children;

  public static final String CLASS_NAME = "E";
  public static final String OUT_DIRECTION = "out";
  public static final String IN_DIRECTION = "in";

  public AbstractEdge() {
    super();
  }

  protected AbstractEdge(final ClassDefinition classDef) {
    super(classDef);
  }

  protected AbstractEdge(final ODocument doc, final ClassDefinition classDef) {
    super(doc, classDef);
  }

  protected AbstractEdge(final OIdentifiable id, final ClassDefinition classDef) {
    super(id, classDef);
  }

  public final Vertex getVertex(final RelationDefinition.Direction direction) {
    // The field name is the direction's string form, the same fields save checks for.
    final ODocument vertexDoc = this.doc.<ODocument> field(direction.toString());

    return (Vertex) getInstance(vertexDoc);
  }

  @Override
  public final ElementIterable traverse(final String relationName) {
    // relationName must exactly match a Direction constant name, otherwise valueOf throws
    // IllegalArgumentException; the result always holds the single vertex at that end.
    final RelationDefinition.Direction dir = RelationDefinition.Direction.valueOf(relationName);

    final List<Element> elements = Collections.singletonList(getVertex(dir));
    
    return new ElementIterable.CollectionElementIterable(elements);

  }

  @Override
  public final void setVertex(final RelationDefinition.Direction direction, final Vertex vertex) {
    // Stores the vertex's backing document, so the vertex must be an AbstractVertex.
    this.doc.field(direction.toString(), ((AbstractVertex) vertex).doc);

  }

  public final Edge getParent() {
    final ODocument parentDoc = this.doc.<ODocument> field("out_Parent");

    Edge parent = null;
    if (parentDoc != null) {
      parent = (Edge) getInstance(parentDoc);
    }
    return parent;
  }

  public final void setParent(final Edge parent) {
    // The edge is first removed from its old parent's child set, so it is never listed under two
    // parents at once.
    final ODocument prevParentDoc = this.doc.<ODocument> field("out_Parent");
    if (prevParentDoc != null) {
      final Set<ODocument> set = prevParentDoc.field("in_Parent");
      if (set != null) {
        set.remove(this.doc);
      }
    }

    // Passing null detaches the edge and leaves it with no parent.
    if (parent == null) {
      doc.removeField("out_Parent");
    } else {
      this.doc.field("out_Parent", ((AbstractEdge) parent).doc);
      Set<OIdentifiable> set = ((AbstractEdge) parent).doc.field("in_Parent");
      // The child set is created on the first child and stored on the parent document.
      if (set == null) {
        set = new ORecordLazySet(((AbstractEdge) parent).doc);
        ((AbstractEdge) parent).doc.field("in_Parent", set);
      }
      set.add(doc);
    }
  }

  public final Set<Edge> getChildren() {
    // Returns null when the document has no "in_Parent" set and no child was ever added.
    if (children != null) {
      return children;
    }
    final Set<OIdentifiable> set = this.doc.field("in_Parent");
    if (set != null) {

      // Auto-conversion is switched off so the set yields identities rather than loaded records,
      // which SetImpl compares against child documents.
      if (set instanceof OAutoConvertToRecord) {
        ((OAutoConvertToRecord) set).setAutoConvertToRecord(false);
      }

      children = new SetImpl(set);
    }
    return children;
  }

  public final void addChild(final Edge e) {
    // Creates the child set if needed; SetImpl.add then sets the child's "out_Parent" and detaches
    // it from any earlier parent.
    if (children == null) {
      Set<OIdentifiable> set = this.doc.field("in_Parent");
      if (set == null) {
        set = new ORecordLazySet(doc);
        doc.field("in_Parent", set);
      }
      children = new SetImpl(set);
    }
    children.add(e);
  }

  @Override
  public final void save() {
    final ODocument outVertexDoc = this.doc.<ODocument> field(RelationDefinition.Direction.OUT.toString());
    final ODocument inVertexDoc = this.doc.<ODocument> field(RelationDefinition.Direction.IN.toString());

    // Both endpoint fields must be set before the record is written.
    if ((outVertexDoc == null) || (inVertexDoc == null)) {
      throw new RuntimeException("Edge with out vertices can not be saved");
    }
    super.save();
  }

  @Override
  public final void delete() {
    // Each vertex drops this edge from the relation named by the edge class definition before the
    // edge record itself is deleted.
    final AbstractVertex outV = (AbstractVertex) getVertex(RelationDefinition.Direction.OUT);
    outV.removeUnidirectionRelation(((EdgeClassDefinition) getClassDefinition()).getOutVertexRelationName(), this);
    final AbstractVertex inV = (AbstractVertex) getVertex(RelationDefinition.Direction.IN);
    inV.removeUnidirectionRelation(((EdgeClassDefinition) getClassDefinition()).getInVertexRelationName(), this);
    super.delete();
  }

  @Override
  public Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices(final Direction direction) {
    // OUT and IN read the literal "out" and "in" fields; any other direction (BOTH) yields the out
    // vertex followed by the in vertex.
    switch (direction) {
    case OUT:
      return IteratorUtils.<org.apache.tinkerpop.gremlin.structure.Vertex> of(
                                                                              this.<DataGridGraph> graph().createVertex(
                                                                                                                        (OIdentifiable) this.getDocument().field("out")));
    case IN:
      return IteratorUtils.<org.apache.tinkerpop.gremlin.structure.Vertex> of(
                                                                              this.<DataGridGraph> graph().createVertex(
                                                                                                                        (OIdentifiable) this.getDocument().field("in")));
    default:
      return IteratorUtils.<org.apache.tinkerpop.gremlin.structure.Vertex> of(
                                                                              this.<DataGridGraph> graph().createVertex(
                                                                                                                        (OIdentifiable) this.getDocument().field("out")),
                                                                              this.<DataGridGraph> graph().createVertex(
                                                                                                                        (OIdentifiable) this.getDocument().field("in")));
    }
  }

  @Override
  public <V> Iterator<Property<V>> properties(final String... propertyKeys) {
    return new AbstractElement.PropertyIterator<>(propertyKeys);
  }

  @Override
  protected final String getElementType() {
    return CLASS_NAME;
  }

  /**
   * Live set view over the parent's "in_Parent" documents: adding or removing an edge also writes
   * the child's "out_Parent" field, keeping both links consistent.
   */
  final class SetImpl extends AbstractSet<Edge> {

    private Set<OIdentifiable> docSet;

    SetImpl(final Set<OIdentifiable> docSet) {
      this.docSet = docSet;
    }

    @Override
    public boolean add(final Edge e) {
      final AbstractEdge ae = (AbstractEdge) e;

      // Same detach step as setParent, so moving a child between parents leaves no stale entry in
      // the old parent.
      final ODocument prevParentDoc = ae.doc.<ODocument> field("out_Parent");
      if (prevParentDoc != null) {
        final Set<ODocument> set = prevParentDoc.field("in_Parent");
        if (set != null) {
          set.remove(ae.doc);
        }
      }

      docSet.add(ae.doc);

      ae.doc.field("out_Parent", AbstractEdge.this.doc);
      // Reports true even when the child was already in the set.
      return true;
    }

    @Override
    public boolean remove(final Object o) {
      final AbstractEdge ae = (AbstractEdge) o;
      docSet.remove(ae.doc);
      // Clears the child's parent link and reports true whether or not it was a member.
      ae.doc.removeField("out_Parent");
      return true;
    }

    @Override
    public boolean isEmpty() {
      // A missing backing set counts as empty, matching size() returning 0.
      return this.docSet != null ? this.docSet.isEmpty() : true;
    }

    @Override
    public boolean contains(final Object o) {
      return this.docSet != null ? this.docSet.contains(((AbstractElement) o).doc) : false;
    }

    @Override
    public void clear() {
      if (docSet != null) {
        // Each child record is loaded to strip its parent link before the set is emptied;
        // identities whose record cannot be loaded are skipped.
        for (final OIdentifiable childId : docSet) {
          final ODocument child = childId.getRecord();
          if (child != null) {
            child.removeField("out_Parent");
          }
        }
        docSet.clear();
      }
    }

    @Override
    public Iterator iterator() {
      // Elements are produced through ElementIterator with this edge as owner; null is passed when
      // there is no backing set.
      return new ElementIterator(AbstractEdge.this, docSet != null ? docSet.iterator() : null);
    }

    @Override
    public int size() {
      return docSet != null ? docSet.size() : 0;
    }
  }
}
