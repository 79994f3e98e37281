/*
 * Serializes prepare, commit and rollback of storage transactions through one actor so that at
 * most one transaction is held prepared at a time. A prepare runs the transaction's prepare step,
 * records it as the current transaction and switches to the prepared behavior. While in that
 * behavior, requests for any other transaction are queued together with their senders. When the
 * prepared transaction's commit or rollback arrives, the actor processes it, reverts to its
 * default behavior and replays queued requests in arrival order. Successful commits are passed to
 * the sync actor so their dirty stores get flushed, and each processed request is answered with a
 * TxResponseMessage.
 */
package com.bt.platform.orientdb.storage.actor;

import akka.actor.ActorRef;
import akka.japi.Procedure;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.actor.SyncActor.SyncRequestMessage;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage.ResponseStatus;
import com.bt.platform.orientdb.storage.message.TxMessage.TxResponseMessage;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.utils.logger.Logger;

import java.util.LinkedList;

public final class CommitActor extends StorageActor {
	private Logger logger = Logger.getLogger(CommitActor.class);
	/**
	 * The prepared transaction still waiting for its commit or rollback; it is non-null only while
	 * the prepared behavior is active, and it is compared by identity with incoming messages.
	 */
	private StorageTransaction currTx;
	/**
	 * Requests that arrive while another transaction is prepared, kept in arrival order so they
	 * are replayed fairly once that transaction finishes.
	 */
	private LinkedList<CommitRequestEntry> commitQueue = new LinkedList();
	
	public static abstract class TxMessage{
		StorageTransaction tx;
		
		public TxMessage(StorageTransaction tx){
			this.tx = tx;
		}
		
		public abstract void process();
	}
	
	public static final class PrepareTxMessage extends TxMessage{
		private boolean isCommit;	
		
		public PrepareTxMessage(StorageTransaction tx,boolean isCommit){
			super(tx);
			this.isCommit = isCommit;
		}

		/**
		 * A commit applies the transaction and then advances the transaction manager's version. A
		 * prepare only readies the transaction and leaves the outcome to a later commit or
		 * rollback message.
		 */
		public void process(){
			if(isCommit){
				tx.commit();
				tx.getStorage().getTM().updateVersion(tx);;
			}else{
				tx.prepare();
			}
		}
		
		public String toString(){
			if(isCommit){
				return "CommitMessage:" + tx;
			}else{
				return "PrepareMessage:" + tx;
			}
		}
	}
	
	public static final class RollbackTxMessage extends TxMessage{		
		public RollbackTxMessage(StorageTransaction tx){
			super(tx);			
		}

		public void process(){
			tx.rollback();
		}
		
		public String toString(){
			return "RollbackMessage:" + tx;
		}
	}
	
	/**
	 * Stores the sender captured when the request was queued, because getSender() points at a
	 * different actor by the time the entry is replayed.
	 */
	static final class CommitRequestEntry{
		private TxMessage message;
		private ActorRef sender;
		
		CommitRequestEntry(TxMessage message,ActorRef sender){
			this.message = message;
			this.sender = sender;			
		}
		
		public String toString(){
			return message.toString();
		}
	}
	
	public CommitActor(DataGridStorage storage){
		super(storage);
	}
	
	public void onReceive(Object message) throws Exception {
		processMessage((TxMessage)message,getSender());
	}
	
	/**
	 * The sender is passed in rather than read from the context so that replayed queue entries
	 * reply to their original requester.
	 */
	private void processMessage(final TxMessage txMessage,ActorRef sender){
		ResponseMessage response = null;
		StorageTransaction tx = txMessage.tx;
		if(logger.isTraceEnabled()){
			logger.trace("CommitActorReq:" + txMessage);
		}
		boolean isCommit = false;
		boolean isPrepareMsg = false;
		if(txMessage instanceof PrepareTxMessage){
			isPrepareMsg = true;
			isCommit =  ((PrepareTxMessage)txMessage).isCommit;			
		}
		try{
			txMessage.process();
			if(isPrepareMsg){
				if(isCommit){
					sync(txMessage);
				}else{
					// From here, only this transaction's next message is processed directly;
					// messages for other transactions wait in commitQueue.
					currTx = tx;
					getContext().become(prepared);
				}
			}
			response = new TxResponseMessage(ResponseStatus.SUCCESS,tx.getTxId(),null);
		}catch(Throwable e){
			// A failed commit is only logged, with no rollback attempt. A failed prepare or
			// rollback rolls the transaction back, and any failure of that rollback is attached to
			// the original exception as suppressed.
			if(isCommit){
				logger.fatal("Exception in commit/rollback of Tx:" + tx,e);
			}else{
				try{
					tx.rollback();
				}catch(Throwable t){
					e.addSuppressed(t);
				}
				logger.error("Exception in prepare of Tx:" + tx,e);
			}
			response = new TxResponseMessage(ResponseStatus.FAILED,tx.getTxId(),e);
		}finally{
			if(logger.isTraceEnabled()){
				logger.trace("CommitActorRes:" + response);
			}
			// The reply is sent in finally, so the requester gets a SUCCESS or FAILED status
			// whatever happened.
			sender.tell(response,self());
		}
	}
	
	private void sync(TxMessage txMessage){
		// Only commits reach the sync actor; rollbacks that pass through the prepared behavior
		// skip it.
		if((txMessage instanceof PrepareTxMessage) && ((PrepareTxMessage)txMessage).isCommit){
			SyncRequestMessage reqMessage = new SyncRequestMessage(txMessage.tx);
			storage.getTM().getSyncActor().tell(reqMessage,getSelf());
		}
	}
	
	final Procedure<Object> prepared = new Procedure<Object>(){
		public void apply(Object message) throws Exception{
			ResponseMessage response = null;
			TxMessage txMessage = (TxMessage)message;
			StorageTransaction tx = txMessage.tx;
			if(tx == currTx){
				try{
					txMessage.process();
					sync(txMessage);
					response = new TxResponseMessage(ResponseStatus.SUCCESS,tx.getTxId(),null);					
				}catch(Exception e){
					response = new TxResponseMessage(ResponseStatus.FAILED,tx.getTxId(),e);
				}finally{
					getSender().tell(response,self());
					// currTx is cleared before draining, and the loop stops as soon as a replayed
					// prepare sets it again. For example, with a queue of [prepare B, commit C],
					// replaying B makes B current, so C stays queued until B finishes.
					getContext().unbecome();
					currTx = null;
					CommitRequestEntry entry;
					while(currTx == null && (entry = commitQueue.poll()) != null){
						processMessage(entry.message,entry.sender);
					}
				}
			}else{
				commitQueue.add(new CommitRequestEntry((TxMessage)message,getSender()));
				if(logger.isTraceEnabled()){
					logger.trace("CommitQueue entry added:" + commitQueue);
				}
			}			
		}
	};
}
