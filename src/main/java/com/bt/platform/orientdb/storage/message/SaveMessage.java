/*
 * SaveMessage saves one Document through the database of the transaction held by the processing
 * actor, then returns a SUCCESS transaction response with no result. The document itself is
 * serialized as an object.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.bt.platform.orientdb.storage.actor.TransactionActor;
import com.bt.platform.orientdb.storage.record.Document;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class SaveMessage extends TxMessage {

	private Document doc;
	
	public SaveMessage() {
		
	}
	
	public SaveMessage(Document doc) {
		this.doc = doc;
	}
	
	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		// Because of this cast, the message must be processed by a TransactionActor; any other
		// StorageActor throws ClassCastException.
		ODatabaseDocumentInternal conn = ((TransactionActor) actor).getTx().getDatabase();
		conn.save(doc);
		return new TxResponseMessage<>(ResponseMessage.ResponseStatus.SUCCESS, txId, null);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(doc);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		doc = (Document) in.readObject();
	}
}
