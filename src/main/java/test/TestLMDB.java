/*
 * Runs a one-shot experiment against an LMDB environment in the directory given as the first
 * argument. It opens a database, writes composite keys built by CompKey, and stores one more value
 * through the raw JNI reserve path using off-heap memory. It then reads that value back and
 * iterates the stored keys, decoding each one. CompKey packs an int and a string into a
 * count-prefixed, tagged byte layout in native byte order, and its byte-array constructor reverses
 * that layout. The static helpers convert primitives to and from native-order byte arrays.
 */
package test;

import com.bt.platform.orientdb.storage.jni.DirectMemory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.fusesource.lmdbjni.Constants;
import org.fusesource.lmdbjni.Cursor;
import org.fusesource.lmdbjni.Database;
import org.fusesource.lmdbjni.Entry;
import org.fusesource.lmdbjni.EntryIterator;
import org.fusesource.lmdbjni.Env;
import org.fusesource.lmdbjni.JNI;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.SeekOp;
import org.fusesource.lmdbjni.Transaction;

public class TestLMDB {

	public static void main(String args[]) {
		try {
			long s1 = System.currentTimeMillis();
			Env env = new Env();
			env.setMaxDbs(2);
			// NOSUBDIR makes the given path the data file itself rather than a directory; NOSYNC
			// skips flushing on commit, which is why env.sync(true) runs before close.
			env.open(args[0] + "/lmdb2", Constants.CREATE | Constants.NOSYNC | Constants.NOSUBDIR | Constants.NORDAHEAD);

			System.out.println("Version:" + Env.version());

			env.setMapSize(2147483648L);

			System.out.println("Info:" + env.info());

			Database db = env.openDatabase("db1", Constants.CREATE);

			System.out.println("DB Info:" + db.stat());

			try (Transaction tx = env.createWriteTransaction()) {
				db.setKeyComparator(tx, 12);
			}

			long s2 = System.currentTimeMillis();

			System.out.println("Opened db...:" + (s2 - s1));

			System.out.println("intVal::" + 31);
			byte[] valArr = new byte[16];

			for (int i = 0; i < valArr.length; i++) {
				valArr[i] = 0;
			}

			System.out.println("Size:::" + DirectMemory.Factory.getInstance().getAddressSize());

			DirectMemory mem = DirectMemory.Factory.getInstance();

			try (Transaction tx = env.createWriteTransaction()) {

				CompKey k1 = new CompKey(1, "abc");
				CompKey k2 = new CompKey(2, "def");
				CompKey k3 = new CompKey(2, "ghi");

				// The database is opened with CREATE only, so repeated puts on one key replace its
				// value rather than adding duplicates, leaving the value 9 for k1.
				db.put(tx, k1.keyBytes, tobyteArr(1));
				db.put(tx, k1.keyBytes, tobyteArr(3));
				db.put(tx, k1.keyBytes, tobyteArr(5));

				db.put(tx, k1.keyBytes, tobyteArr(7));

				db.put(tx, k1.keyBytes, tobyteArr(9));
				db.put(tx, k2.keyBytes, "testValue2".getBytes());
				db.put(tx, k3.keyBytes, "testValue3".getBytes());

				CompKey k4 = new CompKey(4, "mno");

				long keyPtr = -1;
				long valPtr = -1;
				try {
					// Native MDB_val layout: size followed by data pointer, key data placed right after
					keyPtr = mem.allocate(k4.keyBytes.length + 2 * mem.getAddressSize());

					mem.putLong(keyPtr, k4.keyBytes.length);
					mem.putAddress(keyPtr + 8, keyPtr + 16);
					mem.putBytes(keyPtr + 16, k4.keyBytes, 0, k4.keyBytes.length);

					byte[] valBytes = "testValue4".getBytes();
					// Only 16 bytes are allocated, for the size and the data pointer; no room for
					// the data is needed because MDB_RESERVE makes LMDB provide it.
					valPtr = mem.allocate(16);
					mem.putLong(valPtr, valBytes.length);
					// With MDB_RESERVE, LMDB reserves valBytes.length bytes inside the database
					// and writes their address into the pointer word of valPtr; the caller must
					// copy the bytes in before the transaction ends, which the success branch
					// does.
					int retVal = JNI.mdb_put_address(tx.pointer(), db.pointer(), keyPtr, valPtr, JNI.MDB_RESERVE);
					if (retVal == 0) {
						long valDataPtr = mem.getAddress(valPtr + 8);
						mem.putBytes(valDataPtr, valBytes, 0, valBytes.length);
					} else {
						System.err.println("Error in put..." + retVal);
					}
				} finally {
					// Both pointers start at -1, so the checks free only blocks that allocate
					// actually returned.
					if (keyPtr > 0) {
						mem.free(keyPtr);
					}
					if (valPtr > 0) {
						mem.free(valPtr);
					}
				}

				try (Transaction readTx = env.createReadTransaction()) {

					// The lookup uses the write transaction tx, so it sees k4 even though nothing
					// has been committed yet.
					byte[] vals = db.get(tx, k4.keyBytes);
					System.out.println("Value lookup:" + new String(vals));

				}

				tx.commit();
			}

			try (Transaction tx = env.createReadTransaction()) {
				EntryIterator iter = db.iterate(tx);

				while (iter.hasNext()) {
					Entry e = iter.next();
					// Each key is decoded with the two-field CompKey layout, so every stored key
					// must have been written by the CompKey(int, String) constructor.
					System.out.println(new CompKey(e.getKey()));
				}
			}

			try (Transaction tx = env.createReadTransaction()) {
				Cursor c = db.openCursor(tx);
				c.seek(SeekOp.KEY, CompKey.partialKey(1));
			}

			System.out.println("Stats:" + db.stat());

			System.out.println("Stats:" + env.info());

			db.close();
			env.sync(true);
			env.close();

		} catch (Exception e) {
			e.printStackTrace();
			// LMDB failures also print their numeric error code after the stack trace.
			if (e instanceof LMDBException) {
				System.out.println("Error Code:" + ((LMDBException) e).getErrorCode());
			}
		}
	}

	/**
	 * Uses native byte order, so the value 1 on a little-endian machine becomes bytes 01 00 00 00,
	 * and the matching toInt reverses it only on the same byte order.
	 */
	private static byte[] tobyteArr(int val) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.nativeOrder());
		buf.putInt(val);
		return buf.array();
	}

	private static byte[] tobyteArr(float val) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.nativeOrder());
		buf.putFloat(val);
		return buf.array();
	}

	private static byte[] tobyteArr(double val) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.nativeOrder());
		buf.putDouble(val);
		return buf.array();
	}

	/**
	 * An input longer than 4 bytes overflows the buffer on put, and a shorter one underflows on
	 * getInt; both throw.
	 */
	private static int toInt(byte[] byteVal) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.nativeOrder());
		buf.put(byteVal);
		buf.flip();
		return buf.getInt();
	}

	private static float toFloat(byte[] byteVal) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.nativeOrder());
		buf.put(byteVal);
		buf.flip();
		return buf.getFloat();

	}

	private static double toDouble(byte[] byteVal) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.nativeOrder());
		buf.put(byteVal);
		buf.flip();
		return buf.getDouble();

	}

	private static byte[] tobyteArr(long val) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.nativeOrder());
		buf.putLong(val);
		return buf.array();
	}

	private static long toLong(byte[] byteVal) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.nativeOrder());
		buf.put(byteVal);
		buf.flip();
		return buf.getLong();
	}

	/**
	 * Lays out a 4-byte int followed by the string's default-charset bytes, the layout that
	 * KeyObject(byte[]) reads back.
	 */
	public static byte[] tobyteArray(int key, String keyVal) {
		ByteBuffer buf = ByteBuffer.allocate(4 + keyVal.getBytes().length);
		buf.order(ByteOrder.nativeOrder());
		buf.putInt(key);
		buf.put(keyVal.getBytes());
		return buf.array();
	}

	static class KeyObject {
		private int key;
		private String val;

		KeyObject(int key, String val) {
			this.key = key;
			this.val = val;
		}

		/**
		 * Takes the first 4 bytes as the int and decodes every remaining byte as the string, so
		 * "abc" becomes a 7-byte input.
		 */
		KeyObject(byte[] values) {
			ByteBuffer buf = ByteBuffer.allocate(values.length);
			buf.order(ByteOrder.nativeOrder());
			buf.put(values);
			buf.flip();
			key = buf.getInt();
			byte[] arr = buf.array();
			val = new String(arr, 4, arr.length - 4);
		}

		@Override
		public String toString() {
			return "Key:" + key + " Val:" + val;
		}
	}

	static class CompKey {
		private int key;
		private String val;
		byte[] keyBytes;

		/**
		 * Writes only the count (1) and the int field, 11 bytes in all, into a 12-byte buffer, so
		 * the final byte stays zero.
		 */
		public static byte[] partialKey(int key) {
			int capacity = 12;
			ByteBuffer buf = ByteBuffer.allocate(capacity);
			buf.order(ByteOrder.nativeOrder());
			buf.putShort((short) 1);

			buf.put((byte) 0);
			buf.putShort((short) 7);
			buf.putShort((short) 4);
			buf.putInt(key);
			return buf.array();
		}

		/**
		 * Reads fields in exactly the order the (int, String) constructor writes them; the tag and
		 * length fields are read only to advance the buffer, and strLen decides how many string
		 * bytes are taken.
		 */
		public CompKey(byte[] bytes) {
			keyBytes = bytes;
			ByteBuffer buf = ByteBuffer.allocate(bytes.length);
			buf.order(ByteOrder.nativeOrder());
			buf.put(bytes);
			buf.flip();

			short keyCount = buf.getShort();
			byte tlvT = buf.get();
			short tlvL = buf.getShort();
			short tlvF = buf.getShort();
			key = buf.getInt();
			tlvT = buf.get();
			tlvL = buf.getShort();
			short strLen = buf.getShort();
			byte[] strBytes = new byte[strLen];
			buf.get(strBytes, 0, strLen);
			val = new String(strBytes);

		}

		public CompKey(int key, String val) {
			this.key = key;
			this.val = val;
			byte[] strarr = val.getBytes();
			// Each term matches one write below; for "abc" this gives 2+1+2+2+4+1+2+2+3 = 19
			// bytes.
			int capacity = 2 + 1 + 2 + 2 + 4 + 1 + 2 + 2 + strarr.length;
			ByteBuffer buf = ByteBuffer.allocate(capacity);
			buf.order(ByteOrder.nativeOrder());
			buf.putShort((short) 2);

			buf.put((byte) 0);
			buf.putShort((short) 7);
			buf.putShort((short) 4);
			buf.putInt(key);

			buf.put((byte) 0);
			buf.putShort((short) 1);
			buf.putShort((short) strarr.length);
			buf.put(strarr);
			keyBytes = buf.array();
		}

		@Override
		public String toString() {
			return "CompKey:" + key + ":" + val;
		}
	}

}
