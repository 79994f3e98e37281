/*
 * Opens an LMDB environment at the directory given as the first argument, creates database "db1"
 * and prints version, environment and database stats with the setup time. It then checks
 * read-transaction isolation. A read transaction is opened first. A separate thread writes and
 * commits 100 keys while that transaction stays open. Then the key "test1" is read once through
 * the old transaction and once through a fresh one.
 */
package test;

import org.fusesource.lmdbjni.Constants;
import org.fusesource.lmdbjni.Database;
import org.fusesource.lmdbjni.Env;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.Transaction;

public class TestLMDBTx {

	public static void main(String args[]) {
		try {
			long s1 = System.currentTimeMillis();
			Env env = new Env();
			env.setMaxDbs(2);
			// A missing first argument throws ArrayIndexOutOfBoundsException, which the catch
			// below prints like any other failure.
			env.open(args[0], Constants.CREATE | Constants.NOSYNC| Constants.NOTLS);

			System.out.println("Version:" + Env.version());

			System.out.println("Info:" + env.info());

			env.setMapSize(21474836480L);

			Database db = env.openDatabase("db1", Constants.CREATE);

			System.out.println("DB Info:" + db.stat());

			long s2 = System.currentTimeMillis();

			System.out.println("Opened db...:" + (s2 - s1));

			byte[] valArr = new byte[4096];

			for (int i = 0; i < valArr.length; i++) {
				valArr[i] = 0;
			}
			
			try (Transaction readTx = env.createReadTransaction()) {
				
				Writer w = new Writer(db, env);
				Thread t = new Thread(w);
				// join makes the writer's commit finish before the old read transaction looks up
				// "test1".
				t.start();
				t.join();
				// the read transaction predates the write: on a new database it finds nothing
				byte[] val = db.get(readTx, "test1".getBytes());
				System.out.println("Size..1:" + (val != null ? new String(val) : null));
			}
			
			try (Transaction readTx = env.createReadTransaction()) {
				// This transaction begins after the commit, so it sees the writer's value: with i
				// = 1 the key is "test1" and the value is "value700" + 1 = "value7001".
				System.out.println("Size..2:" + new String(db.get(readTx, "test1".getBytes())));
			}
			
			

			db.close();
			env.close();

		} catch (Exception e) {
			e.printStackTrace();
			// The numeric LMDB error code is printed only for LMDB failures.
			if (e instanceof LMDBException) {
				System.out.println("Error Code:" + ((LMDBException) e).getErrorCode());
			}
		}
	}

	
	static class Writer implements Runnable{
		private Database db;
		private Env env;
		
		Writer(Database db, Env env){
			this.db = db;
			this.env = env;
		}
		
		@Override
		public void run() {
			try{
			try (Transaction writeTx = env.createWriteTransaction()) {
				for(int i=0;i<100;i++) {
					// Keys run from "test0" to "test99", and values from "value7000" to
					// "value70099".
					db.put(writeTx, ("test"+i).getBytes(), ("value700"+i).getBytes());
				}
				// If a put throws, try-with-resources closes the transaction without this commit,
				// so no key from the batch is stored.
				writeTx.commit();
			}
			System.out.println("Write done.");
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
