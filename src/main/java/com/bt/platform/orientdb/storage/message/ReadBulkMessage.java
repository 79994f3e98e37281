/*
 * ReadBulkMessage reads a list of records by id from the local storage in one readBulk call and
 * wraps the storage result in a SUCCESS transaction response. Record ids travel as plain pairs of
 * cluster id and cluster position and are rebuilt as ORecordId objects on arrival.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class ReadBulkMessage extends TxMessage {
	private List<ORID> iRids;
	
	public ReadBulkMessage() {
	}
	
	public ReadBulkMessage(List<ORID> iRids) {
		this.iRids = iRids;
	}

	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		OStorageOperationResult<ORawBuffer[]> result = storage.readBulk(iRids);
		return new TxResponseMessage<OStorageOperationResult<ORawBuffer[]>>(ResponseMessage.ResponseStatus.SUCCESS, txId, result);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The format is a count, then an int cluster id and a long position for each id; for
		// example, two ids add 4 + 2 × 12 = 28 bytes after the parent's data. A null list throws
		// NullPointerException here.
		out.writeInt(iRids.size());
		for (int i = 0; i < iRids.size(); i++) {
			ORID iRid = iRids.get(i);
			out.writeInt(iRid.getClusterId());
			out.writeLong(iRid.getClusterPosition());
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		int size = in.readInt();
		// The list is sized from the count up front, so a negative count read from a damaged
		// stream throws IllegalArgumentException.
		iRids = new ArrayList<ORID>(size);
		for (int i = 0; i < size; i++) {
			iRids.add(new ORecordId(in.readInt(), in.readLong()));
		}
	}

	@Override
	public String toString() {
		// Shows only the number of ids, not the ids themselves.
		return "ReadBulkMessage:" + this.iRids.size();
	}
}
