/*
 * Runs write work for one key-value store environment on an Akka actor. Each message is a command
 * object. onReceive binds the command to this actor, runs its process method against storeEnv and
 * replies to the sender with the result. The actor handles one message at a time, so merges,
 * deletes, commits and aborts on one store never overlap. Errors are caught and returned as FAILED
 * responses that carry the throwable.
 */
package com.bt.platform.orientdb.storage.actor;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTx;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage.ResponseStatus;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.orientdb.storage.tx.TxKeyValueStoreMap;
import com.bt.platform.utils.logger.Logger;

public final class StoreWriteActor extends StorageActor {
	private static Logger logger = Logger.getLogger(StoreWriteActor.class);
	protected KeyValueStoreEnv storeEnv;
	/**
	 * One SUCCESS response is reused for every command that succeeds.
	 */
	private static final ResponseMessage SUCCESS_RES = new ResponseMessage(ResponseStatus.SUCCESS,null);

	public static abstract class Message{
		/**
		 * Set by onReceive before process runs; process reads storeEnv through it.
		 */
		protected StoreWriteActor actor;
		
		public abstract ResponseMessage process();
	}
	
	public static final class MergeMessage extends Message{
		private TxKeyValueStoreMap txStore;

		public MergeMessage(TxKeyValueStoreMap txStore){
			this.txStore = txStore;
		}
		
		public ResponseMessage process(){
			ResponseMessage response = SUCCESS_RES;
			// Binds the storage transaction to this thread for store code, and the finally block
			// unbinds it.
			StorageTransaction.setCurrent(txStore.getStorageTx());
			try{
				// A cleared transaction map wipes the main store instead of merging its pending
				// changes.
				if(txStore.isCleared()){
					txStore.getMainStore().clear();
				}else{
					txStore.getMainStore().merge(txStore.getChangeStore());	
				}
				if(logger.isTraceEnabled()){
					logger.trace(txStore.getMainStore() + " Merged:" + txStore.getMainMap().count());
				}
				if(logger.isTraceEnabled()){
					actor.storeEnv.logStats();
				}
			}catch(Throwable e){
				// The inner try keeps a failure in logStats or logging from replacing the FAILED
				// response built below.
				try{
					actor.storeEnv.logStats();
					logger.error("Exception in store write:" + actor.storeEnv,e);
				}catch(Exception ex){								
				}	
				response = new ResponseMessage(ResponseStatus.FAILED,e);
			}finally{
				StorageTransaction.clear();
			}
			return response;
		}
	}
	
	public static final class DeleteMessage extends Message{
		private StorageTransaction tx;
		
		public DeleteMessage(StorageTransaction tx){
			this.tx = tx;
		}
		
		public ResponseMessage process(){
			ResponseMessage response = SUCCESS_RES;
			StorageTransaction.setCurrent(tx);
			try{
				// The store is dropped first, then the environment is closed.
				actor.storeEnv.drop();
				actor.storeEnv.close(true);
			}catch(Throwable e){								
				logger.error("Exception in store delete:" + actor.storeEnv,e);
				response = new ResponseMessage(ResponseStatus.FAILED,e);
			}finally{
				StorageTransaction.clear();
			}
			return response;
		}
	}
	
	public static final class CommitMessage extends Message{
		private KeyValueStoreTx tx;
		
		public CommitMessage(KeyValueStoreTx tx){
			this.tx = tx;
		}
		
		public ResponseMessage process(){
			ResponseMessage response = SUCCESS_RES;
			try{
				// On a deleted store, the environment is closed if still open and the actor is
				// stopped instead of committing. The SUCCESS reply is still sent, because Akka
				// stops the actor only after the current message.
				if(actor.storeEnv.isDeleted()){
					if(actor.storeEnv.isOpen()) {
						actor.storeEnv.close(true);
					}
					actor.getContext().stop(actor.getSelf()); 
				}else{
					tx.commit();																
				}
			}catch(Throwable e){
				logger.fatal("Exception in commit of store:" + actor.storeEnv,e);
				response = new ResponseMessage(ResponseStatus.FAILED,e);
			}	
			
			return response;
		}
	}
	
	public static final class AbortMessage extends Message{
		private KeyValueStoreTx tx;
		
		public AbortMessage(KeyValueStoreTx tx){
			this.tx = tx;
		}
		
		public ResponseMessage process(){
			try{
				tx.abort();
				return SUCCESS_RES;
			}catch(Throwable e){
				logger.error("Exception in abort of store:" + actor.storeEnv,e);
				return new ResponseMessage(ResponseStatus.FAILED,e);
			}
		}
	}
	
	public StoreWriteActor(DataGridStorage storage,KeyValueStoreEnv storeEnv){
		super(storage);
		this.storeEnv = storeEnv;
	}

	public void onReceive(Object message) throws Exception {
		ResponseMessage response = null;
		Message msg = (Message)message;
		// Must come before process, which uses actor.storeEnv.
		msg.actor = this;
		
		response = msg.process();
		getSender().tell(response,getSelf());	
	}
	
}
