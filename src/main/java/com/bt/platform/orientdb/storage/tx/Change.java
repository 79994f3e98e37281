/*
 * Represents one pending transactional change as an operation with an optional record and version,
 * and encodes it for the key-value store. ChangeSerializer writes a one-byte operation code first.
 * What follows depends on the operation: a summary, a 4-byte version for direct-memory updates, or
 * the record through a wrapped serializer. ChangeSummarySerializer stores a ChangeSummary as a
 * 4-byte count plus a 1-byte cleared flag. Every delete is represented by one shared instance,
 * which the factory and both deserializers return.
 */
package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.jni.DirectMemory;
import com.bt.platform.orientdb.storage.kvstore.Serializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

public final class Change<T> implements Externalizable {
  public enum Operation {
    CREATE, UPDATE, DELETE, SUMMARY
  }
  /**
   * One instance stands for every delete, with no record and version 0, so a delete keeps neither
   * after a round trip through the serializers.
   */
  private final static Change<?> DELETED = new Change(null, Operation.DELETE);
  public final static ChangeSummarySerializer SUMMARY_SERIALIZER = new ChangeSummarySerializer();
  /**
   * With no wrapped serializer, records other than summaries are skipped on write and come back as
   * null on read.
   */
  public final static ChangeSerializer EMPTY_CHANGE_SERIALIZER = new ChangeSerializer(null);

  /**
   * DELETE drops val and returns the shared instance; any other operation gets a fresh Change.
   */
  public static <T> Change<T> getChange(T val, Operation op) {
    if (op == Operation.DELETE) {
      return (Change<T>) DELETED;
    }
    return new Change<T>(val, op);
  }

  T record;
  Operation op;
  /**
   * Written only by the DirectMemory serializer for UPDATE changes with a record, and set only by
   * the DirectMemory deserializer; the constructor leaves it 0.
   */
  int version;

  public Change(T record, Operation op) {
    this.record = record;
    this.op = op;
  }

  public T getRecord() {
    return record;
  }


  public Operation getOperation() {
    return op;
  }

  public void setOperation(Operation op) {
    this.op = op;
  }

  public boolean isDeleted() {
    return op == Operation.DELETE;
  }

  /**
   * The codes 0 to 3 are the stored encoding of the operation, so getOp must stay its exact
   * inverse; reordering the enum does not change them.
   */
  private byte getOpByte() {
    switch (op) {
      case CREATE:
        return 0;
      case UPDATE:
        return 1;
      case DELETE:
        return 2;
      case SUMMARY:
        return 3;
      default:
        throw new IllegalArgumentException("Invalid op:" + op);
    }
  }

  private static Operation getOp(byte val) {
    switch (val) {
      case 0:
        return Operation.CREATE;
      case 1:
        return Operation.UPDATE;
      case 2:
        return Operation.DELETE;
      case 3:
        return Operation.SUMMARY;
      default:
        throw new IllegalArgumentException("Invalid op:" + val);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {

  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Change[").append(op).append("]");
    if (record != null) {
      sb.append("(").append(record).append(")");
    }
    return sb.toString();
  }

  public final static class ChangeSummarySerializer implements Serializer<ChangeSummary> {

    /**
     * Reads the layout that serialize writes: a big-endian int count, then one flag byte where
     * only 1 means cleared.
     */
    @Override
    public ChangeSummary deserialize(byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      int count = buf.getInt();
      byte cleared = buf.get();
      return new ChangeSummary(count, cleared == 1);
    }

    @Override
    public void serialize(ChangeSummary object, byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      buf.putInt(object.count);
      buf.put(object.cleared ? (byte) 1 : (byte) 0);
    }

    @Override
    public long getObjectSize(ChangeSummary object) {
      return getFixedSize();
    }

    @Override
    public boolean isFixedSize() {
      return true;
    }

    @Override
    public long getFixedSize() {
      // 4 bytes of count plus 1 byte of cleared flag.
      return 5;
    }

    @Override
    public void serialize(ChangeSummary object, DirectMemory mem, long pointer, long size) {
      mem.putInt(pointer, object.count);
      pointer += 4;
      mem.putByte(pointer, object.cleared ? (byte) 1 : (byte) 0);
    }

    @Override
    public ChangeSummary deserialize(DirectMemory mem, long pointer, long size) {
      int count = mem.getInt(pointer);
      pointer += 4;
      byte val = mem.getByte(pointer);
      return new ChangeSummary(count, val == 1);
    }
  }

  public final static class ChangeSerializer implements Serializer<Change> {
    private Serializer serializer;

    public ChangeSerializer(Serializer serializer) {
      this.serializer = serializer;
    }

    /**
     * One operation byte, plus 5 summary bytes for SUMMARY (6 in all), plus 4 version bytes for
     * UPDATE, plus the wrapped serializer's record size when both exist. For example, an UPDATE
     * whose record sizes at 10 gives 1 + 4 + 10 = 15, and a CREATE with a null record gives 1.
     */
    @Override
    public long getObjectSize(Change object) {
      if (object.op == Operation.SUMMARY) {
        return 1 + SUMMARY_SERIALIZER.getFixedSize();
      }
      return 1 + (object.op == Operation.UPDATE ? 4 : 0) + (object.record != null ? (serializer != null ? serializer.getObjectSize(object.record) : 0) : 0);
    }

    @Override
    public boolean isFixedSize() {
      return false;
    }

    @Override
    public long getFixedSize() {
      return 0;
    }

    @Override
    public Change deserialize(byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      Operation op = getOp(buf.get());
      // Moves the window past the operation byte so the nested deserializers start at the payload,
      // which for every non-delete operation begins right after that byte.
      offset++;
      length--;
      Object val = null;
      if (op == Operation.DELETE) {
        // Deletes carry no payload and always come back as the shared instance.
        return DELETED;
      } else if (op == Operation.UPDATE) {
        val = serializer != null ? serializer.deserialize(bytes, offset, length) : null;
      } else {
        val = op == Operation.SUMMARY ? SUMMARY_SERIALIZER.deserialize(bytes, offset, length) : (serializer != null ? serializer.deserialize(bytes, offset, length) : null);
      }
      return new Change(val, op);
    }

    @Override
    public void serialize(Change object, byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      buf.put(object.getOpByte());
      offset++;
      length--;
      // A null record writes only the operation byte, and a SUMMARY record uses the summary layout
      // whatever serializer is wrapped.
      if (object.record != null) {
        if (object.op == Operation.SUMMARY) {
          SUMMARY_SERIALIZER.serialize((ChangeSummary) object.record, bytes, offset, length);
        } else if (serializer != null) {
          serializer.serialize(object.record, bytes, offset, length);
        }
      }
    }

    @Override
    public void serialize(Change object, DirectMemory mem, long pointer, long size) {
      // Post-increment writes the operation at the original pointer and leaves pointer on the
      // payload.
      mem.putByte(pointer++, object.getOpByte());
      size--;
      if (object.record != null) {
        // Updates get a 4-byte version ahead of the record and then fall to the record write
        // below, while summaries return early so the wrapped serializer never sees them.
        if (object.op == Operation.UPDATE) {
          mem.putInt(pointer, object.version);
          pointer += 4;
          size -= 4;
        } else if (object.op == Operation.SUMMARY) {
          SUMMARY_SERIALIZER.serialize((ChangeSummary) object.record, mem, pointer, size);
          return;
        }
        if (serializer != null) {
          serializer.serialize(object.record, mem, pointer, size);
        }
      }
    }

    @Override
    public Change deserialize(DirectMemory mem, long pointer, long size) {
      // Mirrors the DirectMemory serialize layout: the operation byte, then a 4-byte version for
      // UPDATE, then the record.
      Operation op = getOp(mem.getByte(pointer++));
      Object val = null;
      int version = 0;
      size--;
      switch (op) {
        case DELETE:
          return DELETED;
        case SUMMARY:
          val = SUMMARY_SERIALIZER.deserialize(mem, pointer, size);
          break;
        case UPDATE:
          version = mem.getInt(pointer);
          pointer += 4;
          size -= 4;
          // falls through to read the record after the version
        default:
          // CREATE reaches here directly and UPDATE after its version; with no wrapped serializer
          // the record is null.
          val = serializer != null ? serializer.deserialize(mem, pointer, size) : null;
          break;

      }
      Change c = new Change(val, op);
      c.version = version;
      return c;
    }
  }

  public final static class ChangeSummary {
    private int count;
    private boolean cleared;

    public ChangeSummary() {
    }

    public ChangeSummary(int count, boolean cleared) {
      this.count = count;
      this.cleared = cleared;
    }

    void init() {
      this.count = 0;
      this.cleared = false;
    }

    boolean cleared() {
      return cleared;
    }

    void setCleared() {
      cleared = true;
      count = 0;
    }

    int count() {
      return count;
    }

    void incrementCount() {
      // Any change after a clear drops the cleared flag, so count then holds the net changes since
      // the clear.
      cleared = false;
      count++;
    }

    void decrementCount() {
      cleared = false;
      count--;
    }

    @Override
    public String toString() {
      return "ChangeSummary[count:" + count + " cleared:" + cleared + "]";
    }
  }
}
