/*
 * Base for actors that take StorageMessage objects. Each message is bound to the receiving actor,
 * then handed to the subclass's processMessage, which can reply through sendResponse.
 */
package com.bt.platform.orientdb.storage.actor;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.message.Message;
import com.bt.platform.orientdb.storage.message.StorageMessage;

public abstract class ExternalStorageActor extends StorageActor {

	public ExternalStorageActor(DataGridStorage storage) {
		super(storage);
	}
	
	@Override
	public void onReceive(Object msg) throws Exception {
		// Any message that is not a StorageMessage fails this cast.
		StorageMessage message = (StorageMessage)msg;
		message.setActor(this);
		processMessage(message);
	}
	
	final protected void sendResponse(Message.ResponseMessage response){
		// A null response, or no sender, means no reply is sent.
		if(response != null && getSender() != null){
			getSender().tell(response, self());
		}		
	}
	
	abstract protected void processMessage(StorageMessage message) throws Exception;
}
