/*
 * Replaces a TinkerPop GraphStep with a start step that reads vertices or edges straight from the
 * DataGridGraph and filters them lazily. The constructor copies the original step's traversal,
 * return class, ids and step labels. It then installs an iterator supplier that calls vertices()
 * or edges() depending on the return class. addHasContainer splits incoming conditions: label
 * eq/within tests (when no ids are set) become the class list handed to the graph lookup, and
 * every other condition is kept and checked per element by FilterIterator. Labels are read when
 * the supplier runs, so they narrow the lookup only if added before iteration starts.
 */
package com.bt.platform.orientdb.query.gremlin.process.traversal.step.sideEffect;

import com.bt.platform.orientdb.query.gremlin.structure.DataGridGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public final class GraphStartStep<S extends Element> extends GraphStep<S> implements HasContainerHolder {

  private final List<HasContainer> hasContainers = new ArrayList<>();
  /**
   * Stays null until the first label condition arrives, and never fills while ids are set, so a
   * null or empty list means "scan all classes".
   */
  private List<String> labels;

  public GraphStartStep(final GraphStep<S> originalGraphStep) {
    super(originalGraphStep.getTraversal(), originalGraphStep.getReturnClass(), originalGraphStep.getIds());
    originalGraphStep.getLabels().forEach(this::addLabel);
    this.setIteratorSupplier(() -> (Iterator<S>) (Vertex.class.isAssignableFrom(
                                                                  this.returnClass) ? vertices() : edges()));
  }

  private Iterator<? extends Edge> edges() {
    // ids are present, filter on them first
    DataGridGraph graph= (DataGridGraph) this.getTraversal().getGraph().get();
    
    // Ids win over labels, so a lookup by id never also narrows by class.
    if (this.ids != null && this.ids.length > 0) {
        return new FilterIterator(graph.edges(this.ids));
      } else {
        if(labels!=null&&labels.size()>0){
            // For example has(label, within('A','B')) turns into graph.edges(["A","B"]), so only
            // those classes are scanned; the kept conditions still run in FilterIterator.
            return new FilterIterator(graph.edges(labels.toArray()));
        } else {
            return new FilterIterator(graph.edges());
        }
      }
  }

  private Iterator<? extends Vertex> vertices() {
    DataGridGraph graph= (DataGridGraph) this.getTraversal().getGraph().get();
    if (this.ids != null && this.ids.length > 0) {
        return new FilterIterator(graph.vertices(this.ids));
      } else {
        if(labels!=null&&labels.size()>0){
            return new FilterIterator(graph.vertices(labels.toArray()));
        } else {
            return new FilterIterator(graph.vertices());
        }
      }
  }


  @Override
  public String toString() {
    // When there are kept conditions, the ids appear in the step string only if some were given.
    if (this.hasContainers.isEmpty()) return super.toString();
    else return 0 == this.ids.length ?
      StringFactory.stepString(this, this.returnClass.getSimpleName().toLowerCase(), this.hasContainers) :
      StringFactory.stepString(this, this.returnClass.getSimpleName().toLowerCase(), Arrays.toString(this.ids), this.hasContainers);
  }

  @Override
  public List<HasContainer> getHasContainers() {
    // Read-only view; conditions must go through addHasContainer so label conditions are diverted
    // correctly.
    return Collections.unmodifiableList(this.hasContainers);
  }

  public void addHasContainer(final HasContainer hasContainer) {
      // an equality or set label condition selects the classes to iterate, unless ids are given
      if(hasContainer.getKey().equals(T.label.getAccessor()) && (this.ids == null || this.ids.length == 0)
              && (hasContainer.getBiPredicate() == Compare.eq || hasContainer.getBiPredicate() == Contains.within)){
          if(labels==null){
              labels = new ArrayList<>();
          }
          // A within condition carries a collection, so each name is added; an eq condition
          // carries one String.
          if (hasContainer.getValue() instanceof Collection) {
              labels.addAll((Collection<String>) hasContainer.getValue());
          } else {
              labels.add((String) hasContainer.getValue());
          }
      } else {
          this.hasContainers.add(hasContainer);
      }
  }

  /**
   * Adds a one-element lookahead over the graph iterator, yielding only elements that pass every
   * kept condition of the enclosing step.
   */
  class FilterIterator<E extends Element> implements Iterator<E> {

      private Iterator<E> iter;
      private E e;

      FilterIterator(Iterator<E> iter) {
          this.iter = iter;
      }

      public boolean hasNext() {
          // A buffered element is reported again without advancing, so calling hasNext repeatedly
          // does not skip elements.
          if (this.e != null) {
              return true;
          }

          while (iter.hasNext()) {
              final E e = this.iter.next();
              if (HasContainer.testAll(e, hasContainers)) {
                  this.e = e;
                  return true;
              }
          }

          return false;
      }

      public E next() {
          // Hands out the element buffered by hasNext and clears the buffer so the next hasNext
          // fetches a fresh one.
          E temp = e;
          e = null;
          return temp;
      }
  }

}
