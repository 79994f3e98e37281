/*
 * SchemaLoadMessage moves a jar's bytes through Java serialization instead of sharing a path.
 * writeExternal streams the sender's file into the output, readExternal writes those bytes to a
 * new temp file, and process reloads the schema from that file and then deletes it. Both fields
 * are transient, so path matters only on the sending side, and process works only on an instance
 * that readExternal has filled.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.query.gremlin.GremlinExecutorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Ships a graph schema jar to the receiving node and reloads the schema from it.
 */
public final class SchemaLoadMessage extends StorageMessage {

	private transient String path;
	private transient File tempFile;
	
	public SchemaLoadMessage() {
	}

	public SchemaLoadMessage(String path) {
		this.path = path;
	}

	@Override
	public ResponseMessage process() {
		if (logger.isTraceEnabled()) {
			logger.trace("Reloading schema from:" + tempFile.getPath());
		}
		GremlinExecutorFactory.getInstance().reloadSchema(tempFile.getPath());
		// The file is deleted as soon as reloadSchema returns, so the schema loader must not need
		// it later.
		tempFile.delete();
		
		return new ResponseMessage(ResponseMessage.ResponseStatus.SUCCESS, null);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		File f = new File(this.path);
		// The length is sent as an int prefix, so it covers files only up to Integer.MAX_VALUE
		// bytes. readExternal reads exactly this many bytes.
		int len = (int) f.length();
		out.writeInt(len);
		
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(f));
			byte buf[] = new byte[8192];
			int read = -1;
			while ((read = bis.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		int len = in.readInt();
		int bufSize = 8192;
		byte buf[] = new byte[bufSize];
		
		BufferedOutputStream bos = null;
		// The length is split into full 8192-byte chunks plus a tail; for example, 20000 bytes
		// give 2 chunks (16384 bytes) and a remainder of 3616. readFully blocks until each piece
		// is complete.
		int chunkSize = len / bufSize;
		int remain = len % bufSize;
		// createTempFile adds its own unique part to the name, so two loads in the same
		// millisecond still get separate files.
		tempFile = File.createTempFile("__graphschema_" + System.currentTimeMillis(), ".jar");
		
		try {
			bos = new BufferedOutputStream(new FileOutputStream(tempFile), bufSize);
			for (int i = 0; i < chunkSize; i++) {
				in.readFully(buf);
				bos.write(buf);
			}
			in.readFully(buf, 0, remain);
			bos.write(buf, 0, remain);
			bos.flush();
		} finally {
			if (bos != null) {
				bos.close();
			}
		}
	}
	
	@Override
	public String toString() {
		return "SchemaLoadMessage";
	}
}
