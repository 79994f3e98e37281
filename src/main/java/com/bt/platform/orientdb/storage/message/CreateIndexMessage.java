/*
 * Carries the arguments of an index creation to the storage actor, which passes them straight to
 * storage.createIndex and answers with an empty SUCCESS response that, unlike the sibling
 * messages, carries no transaction id.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message to capture interaction with OrientDb create index message.
 */
public final class CreateIndexMessage extends TxMessage{
	private  String className;
	private  String indexName;
	private  String type;
	private  String engine;
	private  ODocument metadata;
	private String [] props;
	
	public CreateIndexMessage() {}
	
	public CreateIndexMessage(String className, 
								String indexName, 
								String type, 
								ODocument metadata, 
								String engine,
								String[] props) {
		this.className = className;
		this.indexName = indexName;
		this.type = type;
		this.metadata = metadata;
		this.engine = engine;
		this.props = props;
	}

	
	@Override
	protected ResponseMessage processMessage(StorageActor actor) {
		storage.createIndex(className, indexName, type, metadata, engine, props);
		return new ResponseMessage<Void>(ResponseMessage.ResponseStatus.SUCCESS, null);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(className);
		out.writeObject(indexName);
		out.writeObject(type);
		out.writeObject(metadata);
		out.writeObject(engine);
		
		// props must be non-null, since its length is written first; the strings follow one by one
		// so readExternal can size the array, e.g. {"name","age"} goes out as 2 and then the two
		// strings.
		out.writeInt(props.length);
		for(int i=0; i<props.length; i++) {
			out.writeObject(props[i]);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Reads the fields in exactly the order writeExternal wrote them; changing one side alone
		// corrupts the stream.
		className = (String)in.readObject();
		indexName = (String)in.readObject();
		type = (String)in.readObject();
		metadata = (ODocument)in.readObject();
		engine = (String)in.readObject();
		
		int len = in.readInt();
		props = new String[len];
		for(int i=0; i<len; i++) {
			props[i] = (String)in.readObject();
		}
	}

	@Override
	public String toString() {
		return "CreateIndexMessage:" + indexName;
	}
}
