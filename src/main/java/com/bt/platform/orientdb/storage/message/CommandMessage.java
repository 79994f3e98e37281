/*
 * Sends a text command to the storage actor and returns whatever storage.command yields, tagged
 * with the transaction id, inside a SUCCESS response.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.orientechnologies.common.listener.OProgressListener;
import com.orientechnologies.orient.core.command.OCommandRequestText;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message to capture interaction with OrientDb command message.
 */
public final class CommandMessage extends TxMessage{
	private OCommandRequestText command;
	
	public CommandMessage() {}
	
	public CommandMessage(OCommandRequestText command) {
		this.command = command;
	}
	

	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		Object res = storage.command(command);
		return new TxResponseMessage<Object>(ResponseMessage.ResponseStatus.SUCCESS, txId, res);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The progress listener is detached for the write so it is not serialized with the
		// command, then put back so the sender's command keeps it.
		OProgressListener progList = command.getProgressListener();
		command.setProgressListener(null);
		out.writeObject(command);
		command.setProgressListener(progList);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		command = (OCommandRequestText)in.readObject();
	}

	@Override
	public String toString() {
		// Parameters are appended only when present; command must be non-null here.
		return "CommandMessage:" + command + (command.getParameters() != null ? " Params" + command.getParameters(): "") ;
	}
}
