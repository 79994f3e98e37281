/*
 * Makes an OrientDB Gremlin command serializable through Externalizable by writing its query text
 * and its parameter map. The map is written as a count followed by alternating keys and values.
 * readExternal reads them back in that same order.
 */
package com.bt.platform.orientdb.query.gremlin;

import com.orientechnologies.orient.graph.gremlin.OCommandGremlin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public final class GremlinCommand extends OCommandGremlin implements Externalizable {

	public GremlinCommand(String query) {
		super(query);
	}

	/**
	 * Externalizable needs this public no-argument constructor to create the instance before
	 * readExternal fills it.
	 */
	public GremlinCommand() {

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF fails with UTFDataFormatException when the encoded text exceeds 65535 bytes.
		out.writeUTF(text);
		int paramSize = parameters != null ? parameters.size() : 0;
		out.writeInt(paramSize);
		if (parameters != null) {
			for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
				out.writeObject(entry.getKey());
				out.writeObject(entry.getValue());
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		text = in.readUTF();
		int paramSize = in.readInt();
		// With a count of zero no map is created, so null and empty parameter maps both read back
		// without one.
		if (paramSize > 0) {
			parameters = new HashMap<>();
			for (int i = 0; i < paramSize; i++) {
				parameters.put(in.readObject(), in.readObject());
			}
		}
	}
}
