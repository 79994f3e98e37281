/*
 * Base Akka actor that keeps the DataGridStorage passed at construction and returns it through
 * getStorage.
 */
package com.bt.platform.orientdb.storage.actor;

import akka.actor.UntypedActor;

import com.bt.platform.orientdb.storage.DataGridStorage;

public abstract class StorageActor extends UntypedActor{
	protected DataGridStorage storage;
	
	public StorageActor(DataGridStorage storage){
		this.storage = storage;		
	}
	
	public DataGridStorage getStorage(){
		return this.storage;
	}
}
