package org.fusesource.lmdbjni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the project's LMDB fork (lmdbjni): an object known to JNI by a handle, the long that
 * pointer() returns and the JNI functions take.
 */
public class NativeObject {
    private static final AtomicLong NEXT = new AtomicLong();
    private static final Map<Long, NativeObject> HANDLES = new ConcurrentHashMap<>();

    private long pointer;

    NativeObject() {
        pointer = NEXT.incrementAndGet();
        HANDLES.put(pointer, this);
    }

    public long pointer() {
        return pointer;
    }

    public boolean isAllocated() {
        return pointer != 0;
    }

    void free() {
        HANDLES.remove(pointer);
        pointer = 0;
    }

    static <T extends NativeObject> T lookup(long pointer, Class<T> type) {
        NativeObject object = HANDLES.get(pointer);
        if (!type.isInstance(object))
            throw new LMDBException("Invalid " + type.getSimpleName() + " handle:" + pointer, LMDBException.EINVAL);
        return type.cast(object);
    }
}
