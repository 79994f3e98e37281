/*
 * TruncateMessage truncates the given clusters in the local storage and returns a SUCCESS
 * transaction response with no result. The cluster id array goes on the wire as a count followed
 * by each id.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class TruncateMessage extends TxMessage {

    protected int[] clusterIds;
    
    public TruncateMessage() {
        
    }
    
    public TruncateMessage(int[] clusterIds) {
        this.clusterIds = clusterIds;
    }
    
	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
	    storage.truncateCluster(clusterIds);
        
        return new TxResponseMessage<>(ResponseMessage.ResponseStatus.SUCCESS, txId, null);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	    super.writeExternal(out);
	    // A null array is sent as count 0, so it arrives as an empty array rather than null.
	    int count = clusterIds != null ? clusterIds.length : 0;
	    out.writeInt(count);
	    for (int i = 0; i < count; i++) {
	        out.writeInt(clusterIds[i]);
	    }
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    super.readExternal(in);
	    int count = in.readInt();
	    // A negative count from a damaged stream throws NegativeArraySizeException.
	    clusterIds = new int[count];
	    for (int i = 0; i < count; i++) {
	        clusterIds[i] = in.readInt();
	    }
	}
	
	@Override
	public String toString() {
	    // For example, ids {3, 5} print as TruncateMessage[3,5], while a null or empty array
	    // prints TruncateMessage[].
	    StringBuilder sb = new StringBuilder("TruncateMessage[");
	    if (clusterIds != null) {
	        for (int i = 0; i < clusterIds.length; i++) {
	            if (i > 0) {
	                sb.append(",");
	            }
	            sb.append(clusterIds[i]);
	        }
	    }
	    sb.append("]");
	    return sb.toString();
	}
}
