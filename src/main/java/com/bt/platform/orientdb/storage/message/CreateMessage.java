/*
 * Creates a record inside the transaction held by a transaction actor and reports where it landed.
 * The sender packs the record id, raw content, version, type byte and mode into a compact
 * Externalizable form. The receiver builds the record through the transaction's database and
 * returns its cluster position and version in a storage operation result.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.Database;
import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.bt.platform.orientdb.storage.actor.TransactionActor;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message to capture interaction with OrientDb create message.
 */
public final class CreateMessage extends TxMessage {
	private ORecordId rid;
	private byte[] content;
	private ORecordVersion recordVersion;
	private byte recordType;
	private int mode;
	/**
	 * Not written by writeExternal, so it is null after deserialization.
	 */
	private ORecordCallback<Long> callback;
	
	public CreateMessage() {}
	
	public CreateMessage(ORecordId rid, 
						 byte[] content, 
						 ORecordVersion version, 
						 byte recType,
						 int mode,
						 ORecordCallback<Long> callback) {
		this.rid = rid;
		this.content = content;
		this.recordVersion = version;
		this.recordType = recType;
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		// The cast means only a TransactionActor can process this message; another actor type
		// fails with ClassCastException.
		Database conn = ((TransactionActor)actor).getTx().getDatabase();
		ORecord record = conn.create(rid, content, recordType, recordVersion);
		// Type comes from the message, but position and version come from the created record, so
		// the caller sees the values assigned at creation.
		OPhysicalPosition ppos = new OPhysicalPosition(recordType);
		ppos.clusterPosition = record.getIdentity().getClusterPosition();
		ppos.recordVersion = record.getRecordVersion();
		OStorageOperationResult res =  new OStorageOperationResult(ppos);
		return new TxResponseMessage<OStorageOperationResult>(ResponseMessage.ResponseStatus.SUCCESS, txId, res);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The id goes out as its two parts and is rebuilt in readExternal; content must be
		// non-null and is length-prefixed, e.g. 3 bytes go out as the int 3 and then those bytes.
		out.writeInt(rid.clusterId);
		out.writeLong(rid.clusterPosition);
		out.writeInt(content.length);
		out.write(content, 0, content.length);
		out.writeObject(recordVersion);
		out.write(recordType);
		out.writeInt(mode);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		rid = new ORecordId(in.readInt(), in.readLong());
		int contentSize = in.readInt();
		content = new byte[contentSize];
		in.readFully(content, 0, contentSize);
		recordVersion = (ORecordVersion)in.readObject();
		recordType = in.readByte();
		mode = in.readInt();
	}

	@Override
	public String toString() {
		return "CreateMessage:" + rid;
	}

}
