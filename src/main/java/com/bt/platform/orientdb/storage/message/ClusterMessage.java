/*
 * Defines messages that carry cluster requests to a storage actor and return the answer in a
 * SUCCESS response. The abstract base holds an array of cluster ids and appends it to the parent's
 * Externalizable form. Three nested subclasses use those ids to ask for a data range, a record
 * count or neighbouring physical positions. The add and drop messages extend the transaction
 * message directly and carry a name or an id instead. Each readExternal must read fields in the
 * same order its writeExternal wrote them.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message to capture interaction with OrientDb cluster message.
 */
public abstract class ClusterMessage extends TxMessage {

	/**
	 * Target cluster ids; may be null when built, but readExternal always leaves a non-null array
	 * here.
	 */
	protected int[] clusterIds;
	
	/**
	 * No-arg constructor used by Externalizable deserialization, which then fills the fields
	 * through readExternal.
	 */
	public ClusterMessage() {
		
	}
	
	public ClusterMessage(int[] clusterIds) {
		this.clusterIds = clusterIds;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// A null array is sent as count 0, so {3,7} goes out as the ints 2, 3, 7 and null goes out
		// as just 0.
		int count = (clusterIds != null ? clusterIds.length : 0);
		out.writeInt(count);
		for(int i=0; i<count; i++) {
			out.writeInt(clusterIds[i]);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		int count = in.readInt();
		// A count of 0 yields an empty array rather than null.
		clusterIds = new int[count];
		for(int i=0; i<count; i++) {
			clusterIds[i] = in.readInt();
		}
	}

	/**
	 * Renders the ids as a bracketed comma list, e.g. {3,7} gives "[3,7]" and null gives "[]"; the
	 * subclasses prefix their own name.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		if(clusterIds != null) {
			for(int i=0; i<clusterIds.length; i++) {
				if(i > 0) {
					sb.append(",");
				}
				sb.append(clusterIds[i]);
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	public static final class ClusterFullRangeMessage extends ClusterMessage{
		
		public ClusterFullRangeMessage() {}
		
		public ClusterFullRangeMessage(int[] clusterIds) {
			super(clusterIds);
		}

		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			// Only the first id is used, so the array needs at least one element; the storage
			// result is passed back unchanged.
			long[] range = storage.getClusterDataRange(clusterIds[0]);
			return new TxResponseMessage<long[]>(ResponseMessage.ResponseStatus.SUCCESS, txId, range);
		}

		@Override
		public String toString() {
			return "ClusterFullRangeMessage:" + super.toString() ;
		}		
	}
	
	public static final class ClusterCountMessage extends ClusterMessage{
		
		public ClusterCountMessage() {}
		
		public ClusterCountMessage(int[] clusterIds) {
			super(clusterIds);
		}

		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			// Unlike the range requests, the whole id array goes to storage in one call.
			long count = storage.count(clusterIds);
			return new TxResponseMessage<Long>(ResponseMessage.ResponseStatus.SUCCESS, txId, count);
		}

		@Override
		public String toString() {
			return "ClusterCountMessage:" + super.toString() ;
		}
	}
	
	public static final class ClusterRangeMessage extends ClusterMessage{
		public enum RangeOperator { HIGHER, CEILING, LOWER, FLOOR };
		private OPhysicalPosition pos;
		private RangeOperator rangeOp;
		
		public ClusterRangeMessage() {}
		
		public ClusterRangeMessage(int clusterId, OPhysicalPosition pos, RangeOperator rangeOp) {
			// Wraps the single cluster id so the parent's serialization and toString handle it.
			super(new int[] {clusterId});
			this.pos = pos;
			this.rangeOp = rangeOp;
		}

		@Override		
		protected ResponseMessage processMessage(StorageActor actor) {
			// This local variable takes the storage from the actor and shadows the storage field
			// the sibling messages use.
			DataGridStorage storage = actor.getStorage();
			OPhysicalPosition[] posRange = null;
			switch (rangeOp) {
			case HIGHER:
				posRange = storage.higherPhysicalPositions(clusterIds[0], pos);
				break;
			case CEILING:
				posRange = storage.ceilingPhysicalPositions(clusterIds[0], pos);
				break;
			case LOWER:
				posRange = storage.lowerPhysicalPositions(clusterIds[0], pos);
				break;
			case FLOOR:
				posRange = storage.floorPhysicalPositions(clusterIds[0], pos);
				break;
			// An unmatched operator leaves posRange null, and that null is still returned with
			// SUCCESS.
			default:
				break;
			}
			return new TxResponseMessage<OPhysicalPosition[]>(ResponseMessage.ResponseStatus.SUCCESS, txId, posRange);
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// pos and rangeOp follow the cluster ids written by the parent, in the order
			// readExternal reads them.
			out.writeObject(pos);
			out.writeObject(rangeOp);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			pos = (OPhysicalPosition)in.readObject();
			rangeOp = (RangeOperator)in.readObject();
		}

		@Override
		public String toString() {
			return "ClusterRangeMessage:" + super.toString() ;
		}
		
	}
	
	public static final class AddClusterMessage extends TxMessage {
		private String clusterName;
		
		public AddClusterMessage() {}
		
		public AddClusterMessage(String clusterName) {
			this.clusterName = clusterName;
		}
		
		@Override
		protected ResponseMessage processMessage(StorageActor actor) {
			// The id of the new cluster, as returned by storage, becomes the response payload.
			int clusterId = storage.addCluster(clusterName, false, null);
			return new TxResponseMessage<Integer>(ResponseMessage.ResponseStatus.SUCCESS, txId, clusterId);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(clusterName);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			clusterName = (String)in.readObject();
		}

		@Override
		public String toString() {
			return "AddClusterMessage:" + clusterName ;
		}	
	}
	
	public static final class DropClusterMessage extends TxMessage {
		/**
		 * -1 means no id was given, so a message built from a name keeps -1 and is dropped by
		 * name.
		 */
		private int clusterId = -1;
		private String clusterName;
		private boolean truncate;
		
		public DropClusterMessage() {}
		
		public DropClusterMessage(int clusterId, boolean truncate) {
			this.clusterId = clusterId;
			this.truncate = truncate;
		}
		
		public DropClusterMessage(String clusterName, boolean truncate) {
			this.clusterName = clusterName;
			this.truncate = truncate;
		}
		
		@Override
		protected ResponseMessage processMessage(StorageActor actor) {
			boolean response = false;
			// Any non-negative id takes precedence over the name; only a negative id, such as the
			// default -1, falls through to the name lookup.
			if (clusterId >= 0) {
				response = storage.dropCluster(clusterId, truncate);
			} else {
				response = storage.dropCluster(clusterName, truncate);
			}
			return new TxResponseMessage<Boolean>(ResponseMessage.ResponseStatus.SUCCESS, txId, response);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// Both id and name are always written, the name possibly as a null object, so the
			// receiver makes the same id-or-name choice.
			out.writeInt(clusterId);
			out.writeObject(clusterName);
			out.writeBoolean(truncate);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			clusterId = in.readInt();
			clusterName = (String)in.readObject();
			truncate = in.readBoolean();
		}

		@Override
		public String toString() {
			return "DropClusterMessage:" + clusterName + ":" + clusterId ;
		}	
	}
}
