/*
 * Base for transaction messages, which carry a transaction id and a commit flag. getActorRef
 * routes each message to the actor that the storage's transaction manager gives for it. The final
 * process method hands that actor, as a StorageActor, to the subclass's processMessage.
 * Serialization appends the id and flag after the superclass fields, and TxResponseMessage adds
 * the transaction id to a response in the same way.
 */
package com.bt.platform.orientdb.storage.message;

import akka.actor.ActorRef;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.bt.platform.orientdb.storage.tx.TransactionId;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for transaction-related messages.
 */
public abstract class TxMessage extends StorageMessage {

	protected TransactionId txId;
	protected boolean isCommit;

	public boolean isCommit() {
		return isCommit;
	}

	public void setCommit(boolean commit) {
		isCommit = commit;
	}

	public TransactionId getTxId() {
		return txId;
	}

	public void setTxId(TransactionId txId) {
		this.txId = txId;
	}

	@Override
	public ActorRef getActorRef() {
		// The storage must be a DataGridStorage, or this cast throws ClassCastException.
		return ((DataGridStorage) storage).getTM().getTransactionActor(this);
	}

	@Override
	public final ResponseMessage process() {
		// Subclasses cannot override process, so all processing goes through processMessage with
		// the inherited actor cast to StorageActor.
		return processMessage((StorageActor) actor);
	}

	protected abstract ResponseMessage processMessage(StorageActor actor);

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Superclass fields are written first, so readExternal must read them first too.
		super.writeExternal(out);
		out.writeObject(txId);
		out.writeBoolean(isCommit);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		txId = (TransactionId) in.readObject();
		isCommit = in.readBoolean();
	}
	
	public static class TxResponseMessage<RES> extends ResponseMessage<RES> {
		protected TransactionId txId;

		/**
		 * Externalizable deserialization needs this public no-argument constructor.
		 */
		public TxResponseMessage() {
			super();
		}

		public TxResponseMessage(ResponseStatus status, TransactionId txId, RES result) {
			super(status, result);
			this.txId = txId;
		}

		public TransactionId getTxId() {
			return txId;
		}

		public void setTxId(TransactionId txId) {
			this.txId = txId;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(txId);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			// Read after the superclass fields, in the same order writeExternal wrote them.
			txId = (TransactionId) in.readObject();
		}

		@Override
		public String toString() {
			return new StringBuilder("TxResponseMessage:").append(txId).append(" Status:").append(status).toString();
		}
	}
}
