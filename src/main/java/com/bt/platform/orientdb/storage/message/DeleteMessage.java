/*
 * Deletes a record inside the transaction held by a transaction actor, loading it first so that a
 * missing record yields false without a delete call. The result travels back as a storage
 * operation result in a SUCCESS response tagged with the transaction id.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.bt.platform.orientdb.storage.actor.TransactionActor;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message to capture interaction with OrientDb delete message.
 */
public final class DeleteMessage extends TxMessage{
	private ORecordId rid;
	private ORecordVersion version;
	private int mode;
	/**
	 * Not serialized, so it is null after readExternal.
	 */
	private ORecordCallback<Boolean> callback;
	
	public DeleteMessage() {}
	
	/**
	 * Leaves version null and mode 0; both are still written by writeExternal.
	 */
	public DeleteMessage(ORecordId rid) {
		this.rid = rid;
	}
	
	public DeleteMessage(ORecordId rid, 
			 ORecordVersion version, 
			 int mode,
			 ORecordCallback<Boolean> callback) {
		this.rid = rid;
		this.version = version;
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		boolean status = false;
		ODatabaseDocumentInternal conn = ((TransactionActor)actor).getTx().getDatabase();
		ORecord record = conn.load(rid);
		// A record that loads as null leaves status false, yet the response status is still
		// SUCCESS.
		if (null != record) {
			conn.delete(rid, version);
			status = true;		
		}
		OStorageOperationResult res =  new OStorageOperationResult(status);
		return new TxResponseMessage<OStorageOperationResult>(ResponseMessage.ResponseStatus.SUCCESS, txId, res);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The id is split into cluster id and position and rebuilt in that order on read.
		out.writeInt(rid.clusterId);
		out.writeLong(rid.clusterPosition);
		out.writeObject(version);
		out.writeInt(mode);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		rid = new ORecordId(in.readInt(), in.readLong());
		version = (ORecordVersion)in.readObject();
		mode = in.readInt();
	}

	@Override
	public String toString() {
		return "DeleteMessage:" + rid;
	}
}
