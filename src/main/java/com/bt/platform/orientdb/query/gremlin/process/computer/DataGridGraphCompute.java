/*
 * Acts as a deferred GraphComputer: configuration calls are recorded and replayed, in call order,
 * onto a TinkerGraphComputer built over a snapshot taken at submit time. Each submit builds a
 * fresh copy, so a job sees the graph as it was at that moment.
 */
package com.bt.platform.orientdb.query.gremlin.process.computer;

import com.bt.platform.orientdb.query.gremlin.structure.DataGridGraph;
import com.orientechnologies.orient.core.db.record.OIdentifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.process.computer.TinkerGraphComputer;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

/**
 * The GraphComputer of a DataGridGraph: on submit it copies the graph's vertices, edges and properties
 * into an in-memory TinkerGraph (vertex ids are the record ids) and hands the job on to TinkerGraph's computer.
 */
public final class DataGridGraphCompute implements GraphComputer {
	private final DataGridGraph graph;
	/**
	 * Configuration calls in call order; submit never clears them, so a second submit replays
	 * every recorded call again.
	 */
	private final List<Consumer<GraphComputer>> settings = new ArrayList<>();

	public DataGridGraphCompute(DataGridGraph graph) {
		this.graph = graph;
	}

	@Override
	public GraphComputer result(ResultGraph resultGraph) {
		settings.add(computer -> computer.result(resultGraph));
		return this;
	}

	@Override
	public GraphComputer persist(Persist persist) {
		settings.add(computer -> computer.persist(persist));
		return this;
	}

	@Override
	public GraphComputer program(VertexProgram vertexProgram) {
		settings.add(computer -> computer.program(vertexProgram));
		return this;
	}

	@Override
	public GraphComputer mapReduce(MapReduce mapReduce) {
		settings.add(computer -> computer.mapReduce(mapReduce));
		return this;
	}

	@Override
	public Future<ComputerResult> submit() {
		TinkerGraph copy = TinkerGraph.open();
		Map<Object, Vertex> copies = new HashMap<>();
		List<Vertex> vertices = new ArrayList<>();
		// The first pass copies every vertex and maps its id to the copy, so both edge endpoints
		// can be looked up in the second pass.
		graph.vertices().forEachRemaining(v -> {
			vertices.add(v);
			copies.put(v.id(), copy.addVertex(keyValues(v, T.id, v.id(), T.label, v.label())));
		});
		for (Vertex v : vertices) {
			// Only outgoing edges are walked, so each edge is copied once, from its out vertex,
			// and its in vertex is found by id in the map.
			v.edges(Direction.OUT).forEachRemaining(e -> copies.get(v.id()).addEdge(e.label(), copies.get(e.inVertex().id()), keyValues(e)));
		}
		GraphComputer computer = new TinkerGraphComputer(copy);
		settings.forEach(setting -> setting.accept(computer));
		// The future comes from TinkerGraph's computer, so the whole job runs over the copy and
		// not over the record store.
		return computer.submit();
	}

	/** The given pairs followed by the element's property values (the relation fields, links, left out). */
	private static Object[] keyValues(Element element, Object... head) {
		List<Object> keyValues = new ArrayList<>(Arrays.asList(head));
		element.properties().forEachRemaining(p -> {
			// Absent properties are skipped as well, and any record link or Collection value, such
			// as a list of links, is dropped.
			if (p.isPresent() && !(p.value() instanceof OIdentifiable || p.value() instanceof Collection)) {
				keyValues.add(p.key());
				keyValues.add(p.value());
			}
		});
		return keyValues.toArray();
	}
}
