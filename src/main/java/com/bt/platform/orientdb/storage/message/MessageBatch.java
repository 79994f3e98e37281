/*
 * MessageBatch groups several TxMessages into one serialized message. On processing, it runs each
 * child's process in insertion order and returns a single SUCCESS response that carries the
 * batch's txId and no result.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class MessageBatch extends TxMessage {

	private List<TxMessage> txMessages;
	
	public MessageBatch() {
		txMessages = new ArrayList<TxMessage>();
	}

	public void addMessage(TxMessage message) {
		txMessages.add(message);
	}
	
	public int getSize() {
		return txMessages.size();
	}
	
	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		for (int i = 0; i < txMessages.size(); i++) {
			TxMessage txMsg = txMessages.get(i);
			// Each child's response is discarded, so a FAILED child neither stops the loop nor
			// changes the batch result. An exception thrown here still propagates out of the loop.
			txMsg.process();
		}
		
		return new TxResponseMessage<>(ResponseMessage.ResponseStatus.SUCCESS, txId, null);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(txMessages.size());
		for (int i = 0; i < txMessages.size(); i++) {
			TxMessage msg = txMessages.get(i);
			// Clearing each child's txId changes the caller's own message objects. readExternal
			// sets it again from the batch's txId.
			msg.setTxId(null);
			out.writeObject(msg);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// This must run first, so that txId is already read before the loop copies it into each
		// child.
		super.readExternal(in);
		int size = in.readInt();

		for (int i = 0; i < size; i++) {
			TxMessage msg = (TxMessage) in.readObject();
			msg.setTxId(txId);
			txMessages.add(msg);
		}
	}
}
