package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): turns a return code into an exception.
 */
public class Util {
    public static void checkErrorCode(int rc) {
        if (rc != 0)
            throw new LMDBException(rc == LMDBException.NOTFOUND ? "MDB_NOTFOUND: No matching key/data pair found"
                    : rc == LMDBException.KEYEXIST ? "MDB_KEYEXIST: Key/data pair already exists" : "LMDB error " + rc, rc);
    }
}
