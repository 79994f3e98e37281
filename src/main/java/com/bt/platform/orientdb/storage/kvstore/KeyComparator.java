/*
 * Supplies the key ordering for the store: each KeyComparator carries an integer id taken from
 * NativeComparatorIndex, positive for ascending and negated for descending. The shared instances
 * are all ComparableComparator objects that order keys through Comparable.compareTo. Two static
 * maps link key classes, boxed and primitive, to the ascending and descending instances.
 * getComparator resolves a class through those maps, first by exact match and then by
 * assignability. Callers such as KeyDefinition pick a comparator per key type and order, and can
 * read its id through getNativeComparatorId.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OAlwaysGreaterKey;
import com.orientechnologies.orient.core.index.OAlwaysLessKey;
import com.orientechnologies.orient.core.index.OCompositeKey;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Comparator for keys, carrying the id of the matching native comparator.
 */
public abstract class KeyComparator<T> implements Comparator<T> {

    /**
     * Shared marker key instances; KeyDefinition's composite comparator keeps such markers at the
     * ends of a descending column instead of flipping them.
     */
    public static final OAlwaysLessKey ALWAYS_LESS_KEY = new OAlwaysLessKey();
    public static final OAlwaysGreaterKey ALWAYS_GREATER_KEY = new OAlwaysGreaterKey();


    /**
     * Each constant's ordinal is a comparator id, as the trailing numbers show, so inserting,
     * removing or reordering constants renumbers every later id. NO_CMP_INDX takes 0, which no
     * comparator here uses, and 0 could not carry a reverse sign anyway.
     */
    public enum NativeComparatorIndex {
        NO_CMP_INDX, // 0
        STRING_CMP_INDX, // 1
        CHAR_CMP, // 2
        BYTE_CMP, // 3
        UNSIGNED_SHORT_CMP_INDX, //4
        SHORT_CMP,  // 5
        UNSIGNED_INT_CMP_INDX, // 6
        INT_CMP_INDX,  //7
        UNSIGNED_LONG_CMP_INDX, // 8
        LONG_CMP_INDX, // 9
        FLOAT_CMP_INDX, // 10
        DOUBLE_CMP_INDX, // 11
        COMPOSITE_KEY_CMP_INDX, // 12
        RID_KEY_CMP_INDX, // 13
        ENTRY_CMP_INDX, //14
        MULTI_ENTITY_CMP_INDX// 15
    }


    /*
    *  Native Comparators
    */
    public static final KeyComparator STRING_CMP = new ComparableComparator(NativeComparatorIndex.STRING_CMP_INDX.ordinal());
    /**
     * Ascending comparators use the plain ordinal as id, e.g. INT_CMP gets 7. All of them share
     * the Comparable-based compare, so only the id differs between, say, INT_CMP and
     * INT_UNSIGNED_CMP.
     */
    public static final KeyComparator CHAR_CMP = new ComparableComparator(NativeComparatorIndex.CHAR_CMP.ordinal());
    public static final KeyComparator BYTE_CMP = new ComparableComparator(NativeComparatorIndex.BYTE_CMP.ordinal());
    public static final KeyComparator SHORT_UNSIGNED_CMP = new ComparableComparator(NativeComparatorIndex.UNSIGNED_SHORT_CMP_INDX.ordinal());
    public static final KeyComparator SHORT_CMP = new ComparableComparator(NativeComparatorIndex.SHORT_CMP.ordinal());
    public static final KeyComparator INT_UNSIGNED_CMP = new ComparableComparator(NativeComparatorIndex.UNSIGNED_INT_CMP_INDX.ordinal());
    public static final KeyComparator INT_CMP = new ComparableComparator(NativeComparatorIndex.INT_CMP_INDX.ordinal());
    public static final KeyComparator LONG_UNSIGNED_CMP = new ComparableComparator(NativeComparatorIndex.UNSIGNED_LONG_CMP_INDX.ordinal());
    public static final KeyComparator LONG_CMP = new ComparableComparator(NativeComparatorIndex.LONG_CMP_INDX.ordinal());
    public static final KeyComparator FLOAT_CMP = new ComparableComparator(NativeComparatorIndex.FLOAT_CMP_INDX.ordinal());
    public static final KeyComparator DOUBLE_CMP = new ComparableComparator(NativeComparatorIndex.DOUBLE_CMP_INDX.ordinal());
    public static final KeyComparator RID_CMP = new ComparableComparator(NativeComparatorIndex.RID_KEY_CMP_INDX.ordinal());
    public static final KeyComparator COMPOSITE_KEY_CMP = new ComparableComparator(NativeComparatorIndex.COMPOSITE_KEY_CMP_INDX.ordinal());
    public static final KeyComparator ENTRY_CMP = new ComparableComparator(NativeComparatorIndex.ENTRY_CMP_INDX.ordinal());
    public static final KeyComparator MULTI_ENTITY_CMP = new ComparableComparator(NativeComparatorIndex.MULTI_ENTITY_CMP_INDX.ordinal());


    /*
    *  Native Reverse Comparators
    */
    public static final KeyComparator STRING_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.STRING_CMP_INDX.ordinal());
    /**
     * Reverse comparators carry the negated ordinal, e.g. INT_REV_CMP gets -7;
     * ComparableComparator reads the negative id and flips the sign of its result, so the id
     * doubles as the direction flag.
     */
    public static final KeyComparator CHAR_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.CHAR_CMP.ordinal());
    public static final KeyComparator BYTE_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.BYTE_CMP.ordinal());
    public static final KeyComparator SHORT_UNSIGNED_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.UNSIGNED_SHORT_CMP_INDX.ordinal());
    public static final KeyComparator SHORT_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.SHORT_CMP.ordinal());
    public static final KeyComparator INT_UNSIGNED_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.UNSIGNED_INT_CMP_INDX.ordinal());
    public static final KeyComparator INT_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.INT_CMP_INDX.ordinal());
    public static final KeyComparator LONG_UNSIGNED_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.UNSIGNED_LONG_CMP_INDX.ordinal());
    public static final KeyComparator LONG_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.LONG_CMP_INDX.ordinal());
    public static final KeyComparator FLOAT_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.FLOAT_CMP_INDX.ordinal());
    public static final KeyComparator DOUBLE_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.DOUBLE_CMP_INDX.ordinal());
    public static final KeyComparator RID_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.RID_KEY_CMP_INDX.ordinal());
    public static final KeyComparator COMPOSITE_KEY_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.COMPOSITE_KEY_CMP_INDX.ordinal());
    public static final KeyComparator ENTRY_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.ENTRY_CMP_INDX.ordinal());
    public static final KeyComparator MULTI_ENTITY_REV_CMP = new ComparableComparator(-1 * NativeComparatorIndex.MULTI_ENTITY_CMP_INDX.ordinal());


    // Mapping between key class and comparator.
    private static Map<Class,KeyComparator<?>> classComparatorMap = new HashMap<>();
    /**
     * Holds the same classes as classComparatorMap, mapped to reverse comparators; getComparator
     * picks between the two maps by its reverseOrder flag, so a class registered in one map
     * belongs in the other too.
     */
    private static Map<Class,KeyComparator<?>> classRevComparatorMap = new HashMap<>();

    static {
        // Static initialisers run in textual order, so this block sees the constants above already
        // built; placed before them it would store nulls. Primitive and boxed classes are both
        // registered because a caller may pass either. Date gets the long comparators' id but is
        // still compared through Date.compareTo. The unsigned and MULTI_ENTITY comparators are not
        // registered, so getComparator never returns them.
        classComparatorMap.put(int.class, KeyComparator.INT_CMP);
        classComparatorMap.put(Integer.class, KeyComparator.INT_CMP);
        classComparatorMap.put(short.class, KeyComparator.SHORT_CMP);
        classComparatorMap.put(Short.class, KeyComparator.SHORT_CMP);
        classComparatorMap.put(char.class, KeyComparator.CHAR_CMP);
        classComparatorMap.put(Character.class, KeyComparator.CHAR_CMP);
        classComparatorMap.put(byte.class, KeyComparator.BYTE_CMP);
        classComparatorMap.put(Byte.class, KeyComparator.BYTE_CMP);
        classComparatorMap.put(long.class, KeyComparator.LONG_CMP);
        classComparatorMap.put(Long.class, KeyComparator.LONG_CMP);
        classComparatorMap.put(String.class, KeyComparator.STRING_CMP);
        classComparatorMap.put(float.class, KeyComparator.FLOAT_CMP);
        classComparatorMap.put(Float.class, KeyComparator.FLOAT_CMP);
        classComparatorMap.put(double.class, KeyComparator.DOUBLE_CMP);
        classComparatorMap.put(Double.class, KeyComparator.DOUBLE_CMP);
        classComparatorMap.put(Date.class, KeyComparator.LONG_CMP);
        classComparatorMap.put(ORID.class, KeyComparator.RID_CMP);
        classComparatorMap.put(OCompositeKey.class, KeyComparator.COMPOSITE_KEY_CMP);
        classComparatorMap.put(Map.Entry.class, KeyComparator.ENTRY_CMP);

        classRevComparatorMap.put(int.class, KeyComparator.INT_REV_CMP);
        classRevComparatorMap.put(Integer.class, KeyComparator.INT_REV_CMP);
        classRevComparatorMap.put(short.class, KeyComparator.SHORT_REV_CMP);
        classRevComparatorMap.put(Short.class, KeyComparator.SHORT_REV_CMP);
        classRevComparatorMap.put(char.class, KeyComparator.CHAR_REV_CMP);
        classRevComparatorMap.put(Character.class, KeyComparator.CHAR_REV_CMP);
        classRevComparatorMap.put(byte.class, KeyComparator.BYTE_REV_CMP);
        classRevComparatorMap.put(Byte.class, KeyComparator.BYTE_REV_CMP);
        classRevComparatorMap.put(long.class, KeyComparator.LONG_REV_CMP);
        classRevComparatorMap.put(Long.class, KeyComparator.LONG_REV_CMP);
        classRevComparatorMap.put(String.class, KeyComparator.STRING_REV_CMP);
        classRevComparatorMap.put(float.class, KeyComparator.FLOAT_REV_CMP);
        classRevComparatorMap.put(Float.class, KeyComparator.FLOAT_REV_CMP);
        classRevComparatorMap.put(double.class, KeyComparator.DOUBLE_REV_CMP);
        classRevComparatorMap.put(Double.class, KeyComparator.DOUBLE_REV_CMP);
        classRevComparatorMap.put(Date.class, KeyComparator.LONG_REV_CMP);
        classRevComparatorMap.put(ORID.class, KeyComparator.RID_REV_CMP);
        classRevComparatorMap.put(OCompositeKey.class, KeyComparator.COMPOSITE_KEY_REV_CMP);
        classRevComparatorMap.put(Map.Entry.class, KeyComparator.ENTRY_REV_CMP);
    }


    /**
     * Set once in the constructor; its sign selects the direction in ComparableComparator.
     */
    private int nativeComparatorId;

    public KeyComparator(int nativeCompId) {
        this.nativeComparatorId = nativeCompId;
    }

    public int getNativeComparatorId() {
        return nativeComparatorId;
    }

    /**
     * Ascending lookup, with the same resolution and failure rules as the two-argument form.
     */
    public static KeyComparator<?> getComparator(Class type) {
        return getComparator(type, false);
    }

    /**
     * Resolution order: exact class match, then the first registered class the type is assignable
     * to, else a RuntimeException naming the type. E.g. a Map.Entry implementation such as
     * AbstractMap.SimpleEntry has no exact entry and resolves through the Map.Entry registration
     * to ENTRY_CMP.
     */
    public static KeyComparator<?> getComparator(Class type, boolean reverseOrder) {
        Map<Class,KeyComparator<?>> comparatorMap = reverseOrder ? classRevComparatorMap : classComparatorMap;
        KeyComparator<?> comp = comparatorMap.get(type);
        if(comp == null) {
            // Check for assignment compatibility.
            for(Map.Entry<Class, KeyComparator<?>> entry : comparatorMap.entrySet()) {
                // HashMap iteration order is unspecified, so when a type is assignable to more
                // than one registered class, which comparator is chosen is not fixed by this code.
                if(entry.getKey().isAssignableFrom(type)) {
                    comp = entry.getValue();
                    break;
                }
            }
        }
        if(comp == null) {
            throw new RuntimeException("Comparator not defined for type:"+type);
        }
        return comp;
    }


    /**
     * Every shared comparator constant is an instance of this class, differing only in id.
     */
    public static final class ComparableComparator<T> extends KeyComparator<T> {

        public ComparableComparator(int nativeComparatorId) {
            super(nativeComparatorId);
        }

        /**
         * Compares map entries by their keys; a reverse comparator (negative id) orders descending.
         */
        @Override
        public final int compare(T o1, T o2) {
            // An entry is unwrapped to its key and compared by a recursive call, so the sign flip
            // is applied once, at the innermost level; o2 is cast as an entry whenever o1 is one.
            if (o1 instanceof Map.Entry) {
                return compare((T)((Map.Entry)o1).getKey(), (T)((Map.Entry)o2).getKey());
            }
            int c = ((Comparable)o1).compareTo((Comparable)o2);
            // Example: INT_REV_CMP (id -7) comparing 3 with 5 gets c < 0 from compareTo and
            // returns a positive value, placing 5 before 3.
            return getNativeComparatorId() < 0 ? -c : c;
        }
    }




}
