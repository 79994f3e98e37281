/*
 * Builds a snapshot of the storage's metadata and ships it back in a successful response. process
 * reads every cluster instance from the storage and records its id and name, then adds the storage
 * name as the schema name and the serialized storage configuration bytes. MetadataResponse carries
 * these fields and writes and reads them in one fixed order: cluster count, id/name pairs,
 * configuration length and bytes, then schema name.
 */
package com.bt.platform.orientdb.storage.message;

import com.orientechnologies.orient.core.storage.OCluster;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Get metadata of cluster.
 */
public final class GetMetadataMessage extends StorageMessage {

	@Override
	public ResponseMessage process() {
		final MetadataResponse metadataRes = new MetadataResponse();
		final Collection<? extends OCluster> clusters = storage.getClusterInstances();
		for (OCluster cluster : clusters) {
			// HashMap.put means a repeated cluster id keeps only the last name seen.
			metadataRes.addCluster(cluster.getId(), cluster.getName());
		}
		
		metadataRes.setSchemaName(storage.getName());

		// The outer class can assign the private config field directly, since it encloses
		// MetadataResponse.
		metadataRes.config = storage.getConfiguration().toStream();
		return new ResponseMessage<MetadataResponse>(ResponseMessage.ResponseStatus.SUCCESS, metadataRes);
	}
	
	@Override
	public String toString() {
		return "GetMetadataMessage";
	}
	
	public static final class MetadataResponse implements Externalizable {
		private String schemaName;
		/**
		 * Keyed by cluster id, and ids need not be contiguous.
		 */
		private Map<Integer, String> clusters = new HashMap<Integer, String>();
		private byte[] config;

		void addCluster(int clusterId, String clusterName) {
			clusters.put(clusterId, clusterName);
		}

		public int getClusterCount() {
			// Gives the highest id plus one, not the number of entries: ids {0, 2, 5} give 6, not
			// 3. The empty check is needed because Collections.max throws NoSuchElementException
			// on an empty set.
			return clusters.isEmpty() ? 0 : Collections.max(clusters.keySet()) + 1;
		}
		
		public String getClusterName(int clusterId) {
			// Gives null for an id inside a gap, such as 3 in the example above.
			return clusters.get(clusterId);
		}
		
		public byte[] getConfigBytes() {
			return config;
		}

		public String getSchemaName() {
			return schemaName;
		}
		
		public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The field order here must match readExternal exactly.
			out.writeInt(clusters.size());
			for (Map.Entry<Integer, String> entry : clusters.entrySet()) {
				out.writeInt(entry.getKey().intValue());
				out.writeUTF(entry.getValue());
			}
			out.writeInt(config.length);
			out.write(config);
			// writeObject is used instead of writeUTF, so a null schema name can be written and
			// read back.
			out.writeObject(schemaName);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				int id = in.readInt();
				String name = in.readUTF();
				clusters.put(id, name);
			}
			int configLen = in.readInt();
			config = new byte[configLen];
			// readFully blocks until all configLen bytes arrive, or throws EOFException if the
			// stream ends first.
			in.readFully(config, 0, configLen);
			schemaName = (String) in.readObject();
		}
	}
}
