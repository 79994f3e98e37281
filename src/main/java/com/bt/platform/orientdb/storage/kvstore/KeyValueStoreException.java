/*
 * Store error carrying a numeric error code and the store name; the code reaches the superclass as
 * its decimal string, and the store name is folded into the message.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.bt.platform.domain.exceptions.BaseRuntimeException;

public class KeyValueStoreException extends BaseRuntimeException
{
	private static final long serialVersionUID = 1L;

	private String storeName;

	private int errorCode;

	public KeyValueStoreException(int errorCode, String message, String storeName) {
		super(Integer.toString(errorCode), concatMessage(message, storeName));

		this.errorCode = errorCode;
		this.storeName = storeName;
	}

	public String getStoreName() {
		return(storeName);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * For example, the message "Write failed" with store "users" yields "Write failed
	 * store:users".
	 */
	private static String concatMessage(String message, String storeName) {
		return(new StringBuilder(message).append(" store:").append(storeName).toString());
	}
}
