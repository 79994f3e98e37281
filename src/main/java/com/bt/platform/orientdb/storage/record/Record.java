/*
 * Holds one record's raw bytes, version and type as an ORawBuffer and supplies the serializer the
 * key-value store uses to persist it. The stored form is a 4-byte version counter followed by the
 * content bytes, written either into a byte array or into DirectMemory. Only the counter and the
 * content survive a round trip: the record type always comes back as ODocument.RECORD_TYPE, and
 * the isNew flag is not stored.
 */
package com.bt.platform.orientdb.storage.record;

import com.bt.platform.orientdb.storage.jni.DirectMemory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueSerializable;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.version.ORecordVersion;
import com.orientechnologies.orient.core.version.OVersionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

/**
 * An unstructured record.
 * 
 */
public final class Record extends ORawBuffer implements KeyValueSerializable<ORawBuffer>, Externalizable {

  public static final Serializer<ORawBuffer> SERIALIZER = new RecordSerializer();

  /**
   * Set by KeyValueClusterStore.createRecord for freshly inserted records; it is not part of the
   * serialized form.
   */
  private boolean isNew;

  public Record() {

  }

  public Record(byte[] recordContent, ORecordVersion version, byte recordType) {
    super(recordContent, version, recordType);
  }

  /**
   * Uses a fresh version from OVersionFactory and the document record type.
   */
  public Record(byte[] recordContent) {
    super(recordContent, OVersionFactory.instance().createVersion(), ODocument.RECORD_TYPE);
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  /**
   * Returns the version counter, or -1 when no version is set.
   */
  public int getVersion() {
    return version != null ? version.getCounter() : -1;
  }

  public byte[] getRecordContent() {
    return getBuffer();
  }

  @Override
  public Serializer<ORawBuffer> getSerializer() {
    return SERIALIZER;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
  }

  static final class RecordSerializer implements Serializer<ORawBuffer> {

    /**
     * The size is the counter plus the content, so a 10-byte buffer needs 14 bytes.
     */
    @Override
    public long getObjectSize(ORawBuffer object) {
      return 4 + object.buffer.length;
    }

    @Override
    public boolean isFixedSize() {
      return false;
    }

    @Override
    public long getFixedSize() {
      return 0;
    }

    /**
     * The content length is taken as length - 4, so the caller must pass exactly the stored size;
     * ByteBuffer reads the counter big-endian.
     */
    @Override
    public ORawBuffer deserialize(byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      int version = buf.getInt();
      byte[] byteBuf = new byte[length - 4];
      buf.get(byteBuf);
      ORecordVersion ver = OVersionFactory.instance().createVersion();
      ver.setCounter(version);
      return new Record(byteBuf, ver, ODocument.RECORD_TYPE);
    }

    @Override
    public void serialize(ORawBuffer object, byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      buf.putInt(object.version.getCounter());
      buf.put(object.buffer);
    }

    /**
     * Uses the same layout as the byte-array form, with the content starting 4 bytes after the
     * pointer.
     */
    @Override
    public void serialize(ORawBuffer object, DirectMemory mem, long pointer, long size) {
      mem.putInt(pointer, object.version.getCounter());
      mem.putBytes(pointer + 4, object.buffer, 0, object.buffer.length);
    }

    /**
     * size must be the full entry size, counter included, since the content buffer gets size - 4
     * bytes.
     */
    @Override
    public ORawBuffer deserialize(DirectMemory mem, long pointer, long size) {
      int version = mem.getInt(pointer);
      byte[] buf = new byte[(int) size - 4];
      mem.getBytes(pointer + 4, buf, 0, buf.length);
      ORecordVersion ver = OVersionFactory.instance().createVersion();
      ver.setCounter(version);
      return new Record(buf, ver, ODocument.RECORD_TYPE);
    }
  }

}
