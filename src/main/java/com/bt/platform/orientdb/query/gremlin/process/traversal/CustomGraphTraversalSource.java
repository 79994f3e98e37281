/*
 * Builds traversals that begin with a GraphStep over vertices or edges, each carrying a strategy
 * set fixed when the source is created. The Builder collects an engine builder plus strategies to
 * add and to remove; create passes it to the constructor, which merges them with the engine
 * builder's own and applies them to a clone of the graph class's global strategies. asBuilder
 * copies that configuration back into a new Builder.
 */
package com.bt.platform.orientdb.query.gremlin.process.traversal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalEngine;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategies;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.DefaultGraphTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.engine.StandardTraversalEngine;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GraphStep;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * The traversal source of a DataGridGraph (bound as g): its traversals carry the strategies registered
 * for the graph's class, so that GraphStartStepStrategy folds has/hasLabel into the start step.
 */
public final class CustomGraphTraversalSource implements TraversalSource {
	private final transient Graph graph;
	private final Builder builder;
	/**
	 * Computed once in the constructor; the builder is kept by reference and consulted again for
	 * the engine and by asBuilder.
	 */
	private final TraversalStrategies strategies;

	private CustomGraphTraversalSource(Graph graph, Builder builder) {
		this.graph = graph;
		this.builder = builder;
		List<TraversalStrategy> with = new ArrayList<>(builder.withStrategies);
		with.addAll(builder.engineBuilder.getWithStrategies());
		List<Class<? extends TraversalStrategy>> without = new ArrayList<>(builder.withoutStrategies);
		without.addAll(builder.engineBuilder.getWithoutStrategies());
		// The global cache entry is cloned so that adding and removing here leaves other sources
		// of the same graph class unchanged; additions run before removals, so a strategy class
		// named in both lists ends up removed.
		this.strategies = TraversalStrategies.GlobalCache.getStrategies(graph.getClass()).clone()
				.addStrategies(with.toArray(new TraversalStrategy[with.size()])).removeStrategies(without.toArray(new Class[without.size()]));
	}

	public static Builder build() {
		return new Builder();
	}

	/**
	 * With no ids the GraphStep covers every vertex; ids narrow the start, as in V(id1, id2).
	 */
	public GraphTraversal<Vertex, Vertex> V(Object... vertexIds) {
		return start(Vertex.class, vertexIds);
	}

	public GraphTraversal<Edge, Edge> E(Object... edgeIds) {
		return start(Edge.class, edgeIds);
	}

	private <S extends Element> GraphTraversal<S, S> start(Class<S> returnClass, Object... ids) {
		GraphTraversal.Admin<S, S> traversal = new DefaultGraphTraversal<>(this.graph);
		traversal.setStrategies(this.strategies);
		// A new engine is created from the builder for every traversal rather than shared between
		// them.
		traversal.setEngine(this.builder.engineBuilder.create(this.graph));
		return traversal.addStep(new GraphStep<>(traversal, returnClass, ids));
	}

	@Override
	public Builder asBuilder() {
		// The engine builder is shared with the copy while the strategy lists are copied, so
		// changing the copy's lists leaves this source's builder untouched.
		Builder copy = build().engine(this.builder.engineBuilder);
		copy.withStrategies.addAll(this.builder.withStrategies);
		copy.withoutStrategies.addAll(this.builder.withoutStrategies);
		return copy;
	}

	@Override
	public Optional<GraphComputer> getGraphComputer() {
		// Creates a throwaway engine only to ask it for its computer.
		return this.builder.engineBuilder.create(this.graph).getGraphComputer();
	}

	@Override
	public Optional<Graph> getGraph() {
		return Optional.ofNullable(this.graph);
	}

	@Override
	public List<TraversalStrategy> getStrategies() {
		return Collections.unmodifiableList(this.strategies.toList());
	}

	@Override
	public String toString() {
		return StringFactory.traversalSourceString(this);
	}

	public static final class Builder implements TraversalSource.Builder<CustomGraphTraversalSource> {
		private static final long serialVersionUID = 1L;
		/**
		 * The standard engine is used until engine() replaces it.
		 */
		private TraversalEngine.Builder engineBuilder = StandardTraversalEngine.build();
		private final List<TraversalStrategy> withStrategies = new ArrayList<>();
		private final List<Class<? extends TraversalStrategy>> withoutStrategies = new ArrayList<>();

		private Builder() {
		}

		@Override
		public Builder engine(TraversalEngine.Builder engineBuilder) {
			this.engineBuilder = engineBuilder;
			return this;
		}

		@Override
		public Builder with(TraversalStrategy strategy) {
			this.withStrategies.add(strategy);
			return this;
		}

		@Override
		public Builder without(Class<? extends TraversalStrategy> strategyClass) {
			this.withoutStrategies.add(strategyClass);
			return this;
		}

		@Override
		public CustomGraphTraversalSource create(Graph graph) {
			// Every call yields a new source, but all sources from one Builder share it, so later
			// with or without calls change what their asBuilder returns, not their already fixed
			// strategies.
			return new CustomGraphTraversalSource(graph, this);
		}
	}
}
