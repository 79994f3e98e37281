/*
 * Represents a record id as a cluster id plus a cluster position and gives the key-value store a
 * fixed 12-byte encoding for it. RIDSerializer writes a 4-byte cluster id and then an 8-byte
 * position, to a byte array or to DirectMemory, and reads them back as a RecordGID. Java
 * serialization writes the same two fields in the same order.
 */
package com.bt.platform.orientdb.storage.record;

import com.bt.platform.orientdb.storage.jni.DirectMemory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueSerializable;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

/**
 * A global unique identifier for a record. It combines cluster id and cluster position.
 * 
 */
public final class RecordGID extends ORecordId implements Externalizable, KeyValueSerializable<OIdentifiable> {

  public static final Serializer<OIdentifiable> SERIALIZER = new RIDSerializer();

  static final class RIDSerializer implements Serializer<OIdentifiable> {

    @Override
    public long getObjectSize(OIdentifiable object) {
      // Every id takes 12 bytes: 4 for the int cluster id and 8 for the long position.
      return getFixedSize();
    }

    @Override
    public boolean isFixedSize() {
      return true;
    }

    @Override
    public long getFixedSize() {
      return 12;
    }

    /**
     * Reads the cluster id and then the position, big-endian through ByteBuffer; the length
     * argument only bounds the wrapped buffer.
     */
    @Override
    public ORID deserialize(byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      return new RecordGID(buf.getInt(), buf.getLong());
    }

    /**
     * Accepts any OIdentifiable and stores its identity, so a record object and its id encode to
     * the same bytes.
     */
    @Override
    public void serialize(OIdentifiable object, byte[] bytes, int offset, int length) {
      ByteBuffer buf = ByteBuffer.wrap(bytes, offset, length);
      ORID rid = object.getIdentity();
      buf.putInt(rid.getClusterId());
      buf.putLong(rid.getClusterPosition());
    }

    @Override
    public void serialize(OIdentifiable object, DirectMemory mem, long pointer, long size) {
      ORID rid = object.getIdentity();
      mem.putInt(pointer, rid.getClusterId());
      mem.putLong(pointer + 4, rid.getClusterPosition());
    }

    @Override
    public ORID deserialize(DirectMemory mem, long pointer, long size) {
      int clusterId = mem.getInt(pointer);
      long recId = mem.getLong(pointer + 4);
      return new RecordGID(clusterId, recId);
    }

  };

  public RecordGID() {

  }

  public RecordGID(int iClusterId, long iPosition) {
    this.clusterId = iClusterId;
    this.clusterPosition = iPosition;
  }

  public RecordGID(int iClusterId) {
    this.clusterId = iClusterId;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ORecord> T getRecord() {
    return super.getRecord();
  }

  /**
   * Writes the fields in the same order as RIDSerializer, cluster id first; readExternal must read
   * them back in that order.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(clusterId);
    out.writeLong(clusterPosition);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    clusterId = in.readInt();
    clusterPosition = in.readLong();
  }

  @Override
  public Serializer<OIdentifiable> getSerializer() {
    return SERIALIZER;
  }

}
