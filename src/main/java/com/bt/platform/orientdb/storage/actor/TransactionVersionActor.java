/*
 * Storage actor whose onReceive accepts any message and does nothing with it, sending no reply.
 */
package com.bt.platform.orientdb.storage.actor;

import com.bt.platform.orientdb.storage.DataGridStorage;

public final class TransactionVersionActor extends StorageActor {

	public TransactionVersionActor(DataGridStorage storage) {
		super(storage);
	}

	@Override
	public void onReceive(Object message) throws Exception {

	}

}
