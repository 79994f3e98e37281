/*
 * Describes a store key as one or more classes, each position with an ascending or descending
 * order, and builds its serializer and comparator from Serializer.Types and KeyComparator. A
 * single class maps straight to a registered comparator; several classes form an OCompositeKey
 * compared position by position.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.orientechnologies.orient.core.index.OAlwaysGreaterKey;
import com.orientechnologies.orient.core.index.OAlwaysLessKey;
import com.orientechnologies.orient.core.index.OCompositeKey;

public final  class KeyDefinition {

    private Class[] keyTypes;

    /**
     * Varargs form: every position defaults to ASC.
     */
    public KeyDefinition(Class ...keyTypes) {
        this.keyTypes = keyTypes;
        this.keyOrders = new Order[keyTypes.length];
        for (int i=0; i < keyOrders.length; i++) {
            keyOrders[i] = Order.ASC;
        }
    }


    public KeyDefinition(Class keyType, Order order) {
        this(new Class[] {keyType}, new Order[] {order});
    }


    /**
     * Mismatched lengths are rejected before any field is set.
     */
    public KeyDefinition(Class[] keyTypes, Order[] orders) {
        if(keyTypes.length != orders.length) {
            throw new IllegalArgumentException("keyTypes and orders should be of same length");
        }
        this.keyTypes = keyTypes;
        this.keyOrders = orders;
    }


    private Order[] keyOrders;

    public enum Order {ASC, DESC};


    public Serializer<Object> getSerializer() {
        if(keyTypes.length == 1) {
            return Serializer.Types.getSerializer(keyTypes);
        }
        // Composite Key: each key carries the native comparator of its order
        Serializer.CompositeSerializer ser = new Serializer.CompositeSerializer();
        for (int i = 0; i < keyTypes.length; i++) {
            ser.addKeySerializer(Serializer.Types.getSerializer(keyTypes[i]), KeyComparator.getComparator(keyTypes[i], keyOrders[i] == Order.DESC));
        }
        return (Serializer) ser;
    }


    public KeyComparator getComparator() {
        if(keyTypes.length == 1) {
            return KeyComparator.getComparator(keyTypes[0], keyOrders[0] == Order.DESC);
        } else {
            // Composite Key: key by key, each in its order; always-less/greater keys stay at the ends, as natively
            return new KeyComparator<OCompositeKey>(KeyComparator.COMPOSITE_KEY_CMP.getNativeComparatorId()) {
                @Override
                public int compare(OCompositeKey o1, OCompositeKey o2) {
                    // Comparison stops at the shorter key; if all shared positions are equal the
                    // result is 0, so (1) and (1, 2) compare equal.
                    for (int i = 0; i < o1.getKeys().size() && i < o2.getKeys().size(); i++) {
                        Object k1 = o1.getKeys().get(i), k2 = o2.getKeys().get(i);
                        int c = new OCompositeKey(k1).compareTo(new OCompositeKey(k2));
                        boolean marker = k1 instanceof OAlwaysLessKey || k1 instanceof OAlwaysGreaterKey
                                || k2 instanceof OAlwaysLessKey || k2 instanceof OAlwaysGreaterKey;
                        if (c != 0) {
                            // DESC negates the result unless a marker is involved: for a DESC
                            // column, 5 vs 3 gives c = 1 and returns -1, but ALWAYS_LESS_KEY vs 3
                            // keeps its negative c, so the marker still sorts first.
                            return keyOrders[i] == Order.DESC && !marker ? -c : c;
                        }
                    }
                    return 0;
                }
            };
        }
    }



}
