/*
 * Checks that a timed get on a MessageFuture that never receives a message throws
 * TimeoutException.
 */
package com.bt.platform.orientdb.storage.message;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class MessageFutureTest {

	@Test(expected = TimeoutException.class)
	public void getWithoutAMessageTimesOut() throws Exception {
		new MessageFuture().get(50, TimeUnit.MILLISECONDS);
	}
}
