/*
 * Drives a single storage transaction through its lifetime, one actor per transaction. In the
 * default behavior it runs each client message with the transaction and its database bound to the
 * current thread. A prepare, or a commit of a transaction that is neither read-only nor direct, is
 * handed to the commit actor. The actor then switches among the preparing, prepared, committing
 * and rollingback behaviors to await the commit actor's reply or the client's next decision.
 * Read-only and direct transactions commit in place. Once the transaction finishes or fails,
 * complete() cancels the timeout, notifies the transaction manager and stops the actor.
 */
package com.bt.platform.orientdb.storage.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.japi.Procedure;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.actor.CommitActor.PrepareTxMessage;
import com.bt.platform.orientdb.storage.actor.CommitActor.RollbackTxMessage;
import com.bt.platform.orientdb.storage.message.CommitMessage;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage.ResponseStatus;
import com.bt.platform.orientdb.storage.message.PrepareMessage;
import com.bt.platform.orientdb.storage.message.RollbackMessage;
import com.bt.platform.orientdb.storage.message.StorageMessage;
import com.bt.platform.orientdb.storage.message.TxMessage;
import com.bt.platform.orientdb.storage.message.TxMessage.TxResponseMessage;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;

public final class TransactionActor extends ExternalStorageActor {
	private static Logger logger = Logger.getLogger(TransactionActor.class);
	private StorageTransaction storageTx;
	private Cancellable timeout;
	private boolean autoCommit;
	/**
	 * The client whose request is being handled. It is kept because later replies come from the
	 * commit actor, so getSender() would then name the commit actor instead.
	 */
	private ActorRef sender;
	/**
	 * The result of the operation that triggered a deferred commit, held until the commit actor
	 * answers.
	 */
	private ResponseMessage response;

	public TransactionActor(DataGridStorage storage,StorageTransaction tx, boolean autoCommit){
		super(storage);
		storageTx = tx;
		this.autoCommit = autoCommit;
	}
	
	public StorageTransaction getTx(){
		return storageTx;
	}
	
	public void preStart() {
	}
	
	public void postStop() {
	}
	
	/**
	 * Schedules one rollback message marked as timed out for this transaction, delivered after the
	 * manager's transaction duration.
	 */
	private void createTimeoutTask(){
		RollbackMessage timeoutMessage = new RollbackMessage("timedout");
		timeoutMessage.setTxId(storageTx.getTxId());
			timeout = getContext()
					.system()
					.scheduler()
					.scheduleOnce(storage.getTM().getTransactionDuration(),
							getSelf(),timeoutMessage,
							getContext().system()
							.dispatcher(),null);
	}
	
	@Override
	protected void processMessage(StorageMessage msg) throws Exception{
		ResponseMessage response = null;
		boolean isStop = false;
		TxMessage message = (TxMessage)msg;
		if(logger.isTraceEnabled()){
			logger.trace("TransactionActorReq:" + message);
		}
		try{
			// Captured before processing so the finally block can reply even if processing throws.
			sender = getSender();
			StorageTransaction.setCurrent(storageTx);
			// the message works through the transaction's database
			ODatabaseRecordThreadLocal.INSTANCE.set((ODatabaseDocumentInternal) storageTx.getDatabase().getUnderlying());
			response = message.process();
			if(message instanceof PrepareMessage){
				//Release version, so that other awaiting threads can progress
				storageTx.releaseVersion();
				PrepareTxMessage prepMsg = new PrepareTxMessage(storageTx,false);
				storage.getTM().getCommitActor().tell(prepMsg,getSelf());
				getContext().become(preparing);
			}else if(message.isCommit()){
				//Release version, so that other awaiting threads can progress
				storageTx.releaseVersion();
				if(storageTx.isReadOnly() || storageTx.isDirect()){
					// a direct transaction's store transactions are bound to this thread
					storageTx.commit();
					storage.getTM().updateVersion(storageTx);
					isStop = true;
					if(response == null){
						response = new TxResponseMessage(ResponseStatus.SUCCESS,storageTx.getTxId(),null);
					}

				}else{
					// The operation's result is saved and the local response is nulled so that
					// finally sends nothing yet; the client is answered in committing once the
					// commit actor replies.
					this.response = response;
					response = null;
					PrepareTxMessage prepMsg = new PrepareTxMessage(storageTx,true);
					storage.getTM().getCommitActor().tell(prepMsg,getSelf());
					getContext().become(committing);
				}
			}
		}catch(Exception e){
			logger.error("Exception in TransactionActor:" + message,e);
			response = new TxResponseMessage(ResponseStatus.FAILED,storageTx.getTxId(),e);
			// Any failure rolls back the transaction and stops the actor after the FAILED reply.
			isStop = true;
			storageTx.rollback();
		}finally{
			// Cleared in finally so the thread-local transaction does not stay bound to a
			// dispatcher thread that other actors reuse.
			StorageTransaction.clear();
			//send response if available
			if(response != null && sender != null){
				sender.tell(response, self());
			}
			//Stop the transaction if required
			if(isStop){
				complete();
			}
		}
	}

	private void complete(){
		if(timeout != null && !timeout.isCancelled()){
			timeout.cancel();								
		}
		// The transaction manager is told about completion before the actor is stopped.
		storage.getTM().complete(storageTx);
		
		getContext().stop(getSelf());
	}
	
	final Procedure<Object> preparing = new Procedure<Object>(){
		public void apply(Object message) throws Exception{
			// The only message expected here is the commit actor's reply. On failure the commit
			// actor has already rolled back, so this actor completes. The reply is forwarded to
			// the client in both cases.
			ResponseMessage response = (ResponseMessage)message;
			if(response.isSuccess()){
				getContext().become(prepared);
			}else{
				complete();
			}
			sender.tell(response,self());
		}
	};

	final Procedure<Object> prepared = new Procedure<Object>(){
		public void apply(Object message) throws Exception{
			// Refreshed because the client's commit or rollback decision may come from a different
			// sender; any other message is ignored and leaves the actor in prepared.
			sender = getSender();
			if(message instanceof CommitMessage){
				PrepareTxMessage prepMsg = new PrepareTxMessage(storageTx,true);
				storage.getTM().getCommitActor().tell(prepMsg,getSelf());
				getContext().become(committing);
			}else if(message instanceof RollbackMessage) {
				RollbackTxMessage rollbackMsg = new RollbackTxMessage(storageTx);
				storage.getTM().getCommitActor().tell(rollbackMsg,getSelf());
				getContext().become(rollingback);				
			}
		}
	};

	final Procedure<Object> committing = new Procedure<Object>(){
		public void apply(Object message) throws Exception{
			ResponseMessage response = (ResponseMessage)message;
			// For auto-commit, a successful commit returns the saved operation result instead of
			// the commit actor's bare status, while a failure forwards the commit actor's error.
			if(autoCommit && response.isSuccess() && TransactionActor.this.response != null){
				response = TransactionActor.this.response;
			}
			complete();
			sender.tell(response,self());
		}
	};
	final Procedure<Object> rollingback = new Procedure<Object>(){
		public void apply(Object message) throws Exception{
			// The commit actor's rollback reply is forwarded to the client unchanged.
			complete();
			sender.tell(message,self());
		}
	};
}
