package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): an LMDB return code as an exception.
 */
public class LMDBException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final int NOTFOUND = -30798;
    public static final int KEYEXIST = -30799;
    static final int INCOMPATIBLE = -30784;
    static final int DBS_FULL = -30791;
    static final int ENOENT = 2;
    static final int EACCES = 13;
    /**
     * Linux value; LMDB reports the platform's own errno.
     */
    static final int EDEADLK = 35;
    static final int EINVAL = 22;

    private final int errorCode;

    public LMDBException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
