package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): the environment and database flags, LMDB's values.
 * NOSYNC, NORDAHEAD, NOTLS, NOMEMINIT and INTEGERKEY are accepted and have no effect on the stand-in.
 */
public class Constants {
    public static final int CREATE = 0x40000;
    public static final int NOSYNC = 0x10000;
    public static final int NOSUBDIR = 0x4000;
    public static final int NORDAHEAD = 0x800000;
    public static final int NOTLS = 0x200000;
    public static final int NOMEMINIT = 0x1000000;
    public static final int RDONLY = 0x20000;
    public static final int DUPSORT = 4;
    public static final int INTEGERKEY = 8;
}
