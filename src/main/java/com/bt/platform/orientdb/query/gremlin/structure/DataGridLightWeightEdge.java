/*
 * An edge that has no stored record and is defined only by the record ids of its two endpoint
 * vertices. Its label is derived from their cluster ids, its endpoints are built on demand through
 * graph().createVertex, and it has no properties.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORecordId;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.util.iterator.EmptyIterator;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

public final class DataGridLightWeightEdge extends AbstractElement implements Edge {

	/**
	 * Both ids are set only by the package-private constructor. label() and vertices() read them
	 * and need them non-null.
	 */
	private OIdentifiable outId;
	private OIdentifiable inId;
	
    public DataGridLightWeightEdge() {
	}
        
    DataGridLightWeightEdge(final OIdentifiable outId, final OIdentifiable inId) {
        this.outId = outId;
    	this.inId = inId;
	}
    
	@Override
	public Object id() {
		// Every instance returns the same empty record id, so id() cannot tell two of these edges
		// apart.
		return ORecordId.EMPTY_RECORD_ID;
	}

	@Override
	public String label() {
		// Joins the two endpoint cluster ids with an underscore. For example, out #12:3 and in
		// #15:7 give "12_15".
		return outId.getIdentity().getClusterId() + "_" + inId.getIdentity().getClusterId();
	}
	
	
	@Override
	public Iterator<Vertex> vertices(final Direction direction) {        
        switch (direction) {
            case OUT:
                return IteratorUtils.of(graph().createVertex(this.outId));
            case IN:
                return IteratorUtils.of(graph().createVertex(this.inId));
            default:
                // For BOTH, a new out vertex and then a new in vertex are created, in that order.
                return IteratorUtils.of(graph().createVertex(this.outId), graph().createVertex(this.inId));
        }
    }
	

	@Override
	public <V> Iterator<Property<V>> properties(final String... propertyKeys) {
        return EmptyIterator.instance();
	}

	@Override
	protected String getSchemaName() {
		return null;
	}

	@Override
	protected String getElementType() {
		return null;
	}

	@Override
	public String toString() {
        return StringFactory.edgeString(this);
    }
}
