/*
 * RollbackMessage signals a transaction rollback. Processing always throws, so it never returns a
 * response, and the cause string is the only field it adds to the wire.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class RollbackMessage extends TxMessage {

	private String cause;
	
	public RollbackMessage() {
		
	}
	
	public RollbackMessage(String cause) {
		this.cause = cause;
	}
	
	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		// For example, txId 7 with cause "timeout" gives the message "Rollback transaction:7
		// cause:timeout".
		throw new RuntimeException("Rollback transaction:" + txId + " cause:" + cause);
	}
	
	@Override
	public String toString() {
		return "RollbackMessage Tx:" + txId;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(cause);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		cause = (String) in.readObject();
	}
}
