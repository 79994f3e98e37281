/*
 * Batches durable flushes of the key-value store environments written by committed transactions. A
 * sync request only adds that transaction's dirty stores to a set, so a store touched by many
 * transactions is flushed once per period. A repeating timer started in preStart delivers a
 * timeout message every SYNC_TIMEOUT. On that message, all collected stores are synced in parallel
 * on the dispatcher while the actor blocks until every sync ends. postStop cancels the timer and
 * performs one last sync.
 */
package com.bt.platform.orientdb.storage.actor;

import akka.actor.Cancellable;
import akka.dispatch.Futures;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.utils.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public final class SyncActor extends StorageActor {
	private static Logger logger = Logger.getLogger(SyncActor.class);
	public static final class SyncRequestMessage{
		private StorageTransaction tx;
		
		public SyncRequestMessage(StorageTransaction tx) {
			this.tx = tx;
		}
	}
	
	public static final class SyncTimeoutMessage{
	}
	
	/**
	 * A single shared instance, recognized in onReceive by reference equality rather than by type.
	 */
	private static final SyncTimeoutMessage TIMEOUT_MSG = new SyncTimeoutMessage();
	private final int MAX_TX_SYNC_BACKLOG;
	private final FiniteDuration SYNC_TIMEOUT;
	private Cancellable timeout;
	/**
	 * A HashSet, so a store reported by several transactions within one period is synced only
	 * once.
	 */
	private Set<KeyValueStoreEnv> dirtyStores = new HashSet();
	private List<Future> futures = new ArrayList<>();
	private List<StorageTransaction> txList = new ArrayList<>();
	
	public SyncActor(DataGridStorage storage,FiniteDuration syncTimeout, int maxTxSyncBacklog) {
		super(storage);
		this.SYNC_TIMEOUT = syncTimeout;
		this.MAX_TX_SYNC_BACKLOG = maxTxSyncBacklog;
	}
	
	public void preStart() {
		createTimeoutTask();
	}
	
	public void postStop() {
		if(timeout != null){
			timeout.cancel();								
		}
		syncStores();
	}
	
	/**
	 * The first tick fires after one SYNC_TIMEOUT and later ticks follow at the same interval; no
	 * sender is attached.
	 */
	private void createTimeoutTask(){
		timeout = getContext()
				.system()
				.scheduler()
				.schedule(SYNC_TIMEOUT,SYNC_TIMEOUT,
						getSelf(),TIMEOUT_MSG,
						getContext().dispatcher(),null);
	}

	public void onReceive(Object message) throws Exception {
		if(message == TIMEOUT_MSG){
			//Sync stores after every SYNC_TIMEOUT
			syncStores();
		}else if(message instanceof SyncRequestMessage){
			StorageTransaction tx = ((SyncRequestMessage)message).tx;
			// A transaction with no dirty stores contributes nothing to the next sync.
			if(tx.getDirtyStores() != null){
				dirtyStores.addAll(tx.getDirtyStores());
				if(logger.isTraceEnabled()){
					logger.trace("Sync request for:" + tx + ",dirty stores:" + tx.getDirtyStores());
				}
			}
		}
	}
	
	private static final class SyncCallable implements Callable{
		private KeyValueStoreEnv env;
		
		SyncCallable(KeyValueStoreEnv env){
			this.env = env;
		}

		@Override
		public Object call() throws Exception {
			env.sync(true);
			return null;
		}
	}
	
	private void syncStores(){
		try{
			if(dirtyStores.size() > 0){
				if(logger.isTraceEnabled()){
					logger.trace("Sync stores:" + dirtyStores);
				}
				for(KeyValueStoreEnv env:dirtyStores){
					futures.add(Futures.future(new SyncCallable(env),getContext().dispatcher()));
				}
				// sequence yields one future that completes when all sync futures complete, or
				// fails with the first failure. Awaiting it with an infinite duration blocks this
				// actor, so sync requests and timer ticks wait until the flush ends.
				Future resultFuture = Futures.sequence((Iterable) futures,getContext().dispatcher());
				Await.result(resultFuture,Duration.Inf());
			}			
		}catch(Exception e){
			// The error is logged and not rethrown. The finally block clears the set regardless,
			// so a store whose sync failed is synced again only if a later transaction dirties it.
			logger.fatal("Sync failed",e);
		}finally{
			dirtyStores.clear();
			futures.clear();
		}
	}
}
