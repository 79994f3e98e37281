/*
 * Message is an abstract base that Ignite can ship to another node and run either as a closure or
 * as a compute job, since execute simply calls apply(null). On the receiving node, Ignite injects
 * the task session and the Ignite instance, and the instance's name is used to look up the
 * OrientDB storage, so storage is usable only after that injection. RequestMessage.apply either
 * forwards the message to an actor and waits up to 60 seconds, or calls process inline, turning
 * any exception into a TIMED_OUT or FAILED response. ResponseMessage carries a status and a
 * result. The base writeExternal and readExternal write nothing, so each subclass must call super
 * and read its fields in the order it wrote them.
 */
package com.bt.platform.orientdb.storage.message;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.bt.platform.orientdb.storage.Storage;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.Orient;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeTaskSession;
import org.apache.ignite.lang.IgniteClosure;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.resources.TaskSessionResource;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Message for Actor to execute.
 */
public abstract class Message implements Externalizable, IgniteClosure, ComputeJob {
	protected static final Logger logger = Logger.getLogger(Message.class);
	/**
	 * Bounds both the ask and the Await in RequestMessage.apply, so a blocked caller waits at most
	 * 60 seconds.
	 */
	private final static Timeout TIMEOUT = new Timeout(Duration.create(60000, TimeUnit.MILLISECONDS));
	
	/**
	 * These fields are transient and are not serialized; they are rebuilt on the receiving node by
	 * the resource setters below.
	 */
	protected transient Storage storage;
	protected transient Ignite ignite;
	protected transient ComputeTaskSession session;
	
	@TaskSessionResource
	public void setTaskSession(ComputeTaskSession ses) {
		session = ses;
	}
	
	public ComputeTaskSession getSession() {
	    return session;
	}
	
	@IgniteInstanceResource
	public void setIgnite(Ignite ignite) {
		this.ignite = ignite;
		// The Ignite instance name is also used as the OrientDB storage name; the cast throws
		// ClassCastException if the storage under that name is not a Storage.
		String storageName = ignite.name();
		storage = (Storage) Orient.instance().getStorage(storageName);
	}
	
	public Object apply(Object o) {
        return null;
    }

    public Object execute() throws IgniteException {
        // Job and closure forms share one path, so subclasses override apply rather than execute.
        return apply(null);
    }

    public void cancel() {
        // No-op.
    }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// no-op
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// no-op
	}

	public static abstract class RequestMessage extends Message {
		public ActorRef getActorRef() {
			return null;
		}
		
		public void reply(ResponseMessage response) {
			
		}
		
		@Override
		public Object apply(Object o) {
			if (logger.isTraceEnabled()) {
				logger.trace("Received message:" + this);
			}
	    	// getActorRef returns null in this class, so a subclass that does not override it is
	    	// processed inline on the calling thread.
	    	ActorRef actor = getActorRef();
    		if (actor != null) {
    			try {
                    Future<Object> future = Patterns.ask(actor, this, TIMEOUT);
                    // This blocks the caller, and the cast assumes the actor replies with a
                    // ResponseMessage; any other reply type ends in the catch below.
                    ResponseMessage<?> response = (ResponseMessage<?>) Await.result(future, TIMEOUT.duration());
    				if (logger.isTraceEnabled()) {
    					logger.trace("Response message:" + response);
    				}
    				return response;
    			} catch (Exception e) {
    				logger.fatal("Failed to process message:" + this, e);
    				// Every exception here is reported as TIMED_OUT, including a wrong reply type,
    				// not only a real timeout.
    				return ResponseMessage.timeoutResponse(e);
    			}
    		} else {
    			try {
    				return process();
    			} catch (Exception e) {
    				logger.fatal("Failed to process message:" + this, e);
    				// Exceptions from process become FAILED responses that hold the throwable as
    				// their result, so callers check the status instead of catching.
    				return ResponseMessage.newFailedResponse(e);
    			}
    		}
		}
		
		public abstract ResponseMessage process();
	}
	
	public static abstract class ActorRequestMessage extends RequestMessage {
		/**
		 * Transient and not sent over the wire; it must be set again on each node before the
		 * actor-side code uses it.
		 */
		protected transient Actor actor;
		
		public void setActor(Actor actor) {
			this.actor = actor;
		}
	}
	
	public static class ResponseMessage<RES> extends Message {
		public static enum ResponseStatus {
			SUCCESS, FAILED, TIMED_OUT
		}
		/**
		 * The throwable is stored as the result, so getResult on a failed or timed-out response
		 * returns the exception.
		 */
		public static ResponseMessage newFailedResponse(Throwable t) {
			return new ResponseMessage(ResponseStatus.FAILED, t);
		}
		
		public static ResponseMessage timeoutResponse(Throwable t) {
			return new ResponseMessage(ResponseStatus.TIMED_OUT, t);
		}
		protected ResponseStatus status;
		protected RES result;
	
		public ResponseMessage() {
		}
	
		public ResponseMessage(ResponseStatus status, RES result) {
			this.status = status;
			this.result = result;
		}
	
		public ResponseStatus getStatus() {
			return status;
		}
	
		public boolean isSuccess() {
			return status == ResponseStatus.SUCCESS;
		}
		
		public boolean isTimedOut() {
			return status == ResponseStatus.TIMED_OUT;
		}
		
		public boolean isFailed() {
			// FAILED and TIMED_OUT both count as failed, and so does the null status of a response
			// built with the no-arg constructor.
			return !isSuccess();
		}
	
		public RES getResult() {
			return result;
		}
	
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// readExternal must read status and then result, in this same order, after the same
			// super call.
			super.writeExternal(out);
			out.writeObject(status);
			out.writeObject(result);
		}
	
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			status = (ResponseStatus) in.readObject();
			result = (RES) in.readObject();
		}
	}
}
