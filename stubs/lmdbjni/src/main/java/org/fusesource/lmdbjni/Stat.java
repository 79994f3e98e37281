package org.fusesource.lmdbjni;

/**
 * Stands in for the project's LMDB fork (lmdbjni): database statistics. The stand-in has no B-tree
 * pages of its own; an environment reports the live part of its file as leaf pages.
 */
public class Stat {
    public long ms_psize = 4096;
    public long ms_branch_pages;
    public long ms_leaf_pages;
    public long ms_overflow_pages;
    public long ms_entries;

    Stat(long entries, long leafPages) {
        this.ms_entries = entries;
        this.ms_leaf_pages = leafPages;
    }

    @Override
    public String toString() {
        return "Stat{psize=" + ms_psize + ", branchPages=" + ms_branch_pages + ", leafPages=" + ms_leaf_pages
                + ", overflowPages=" + ms_overflow_pages + ", entries=" + ms_entries + "}";
    }
}
