/*
 * A transaction step that does nothing when processed and returns null instead of a response;
 * toString shows its transaction id.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;

public final class PrepareMessage extends TxMessage {

	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		// no-op
		return null;
	}
	
	@Override
	public String toString() {
		return "PrepareMessage Tx:" + txId;
	}
}
