package com.bt.platform.orientdb.storage.kvstore;

public final  class KeyDefinition {

    private Class[] keyTypes;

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

        return Serializer.Types.getSerializer(keyTypes);
    }


    public KeyComparator getComparator() {
        if(keyTypes.length == 1) {
            return KeyComparator.getComparator(keyTypes[0], keyOrders[0] == Order.DESC);
        } else {
            // Composite Key
            return KeyComparator.COMPOSITE_KEY_CMP;
        }
    }



}
