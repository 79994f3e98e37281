/*
 * ReadMessage reads one record by id from the local storage, using the given fetch plan and cache
 * flag, and wraps the storage result in a SUCCESS transaction response.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class ReadMessage extends TxMessage {
	private ORecordId iRid;
	private String iFetchPlan;
	private boolean iIgnoreCache;
	/**
	 * The callback is not written by writeExternal, so it is null after transfer; only a message
	 * processed where it was created passes a callback to readRecord.
	 */
	private ORecordCallback<ORawBuffer> iCallback;

	public ReadMessage() {
	}
	
	public ReadMessage(ORecordId iRid, String iFetchPlan, boolean iIgnoreCache, ORecordCallback<ORawBuffer> iCallback) {
		this.iRid = iRid;
		this.iFetchPlan = iFetchPlan;
		this.iIgnoreCache = iIgnoreCache;
		this.iCallback = iCallback;
	}

	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		OStorageOperationResult<ORawBuffer> result = storage.readRecord(iRid, iFetchPlan, iIgnoreCache, iCallback);
		return new TxResponseMessage<OStorageOperationResult<ORawBuffer>>(ResponseMessage.ResponseStatus.SUCCESS, txId, result);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The order is cluster id, position, fetch plan (written as an object, so null survives)
		// and then the cache flag. readExternal reads them in exactly this order.
		out.writeInt(iRid.clusterId);
		out.writeLong(iRid.clusterPosition);
		out.writeObject(iFetchPlan);
		out.writeBoolean(iIgnoreCache);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		iRid = new ORecordId(in.readInt(), in.readLong());
		iFetchPlan = (String) in.readObject();
		iIgnoreCache = in.readBoolean();
	}

	@Override
	public String toString() {
		return "ReadMessage:" + this.iRid;
	}
	
	
}
