package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;

/**
 * Message to capture interaction with OrientDb Commit transaction message.
 */
public final class CommitMessage extends TxMessage {

	public CommitMessage() {
		isCommit = true;
	}
	
	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		return null;
	}
	
	@Override
	public String toString() {
		return "CommitMessage Tx:" + txId;
	}
}
