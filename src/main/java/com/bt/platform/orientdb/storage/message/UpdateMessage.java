/*
 * Carries one record update to a storage actor and applies it inside that actor's transaction. The
 * sender fills the fields with the full constructor. The receiver uses the no-arg constructor and
 * then readExternal, so writeExternal and readExternal must keep the same field order.
 * processMessage builds a record of the given type from the raw bytes and either merges it into
 * the stored document or uses it as is. It then stamps the requested version, saves the record,
 * and returns the resulting version in a success response tagged with txId.
 */
package com.bt.platform.orientdb.storage.message;

import com.bt.platform.orientdb.storage.actor.StorageActor;
import com.bt.platform.orientdb.storage.actor.TransactionActor;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class UpdateMessage extends TxMessage
{
    private ORecordId rid;
    private boolean updateContent;
    private byte[] content;
    private ORecordVersion version;
    private byte recordType;
    private int mode;
    /**
     * Not written by writeExternal, so a message rebuilt by readExternal keeps a null callback.
     */
    private ORecordCallback<ORecordVersion> callback;

    /**
     * Needed for externalization; readExternal assigns every field except callback afterwards.
     */
    public UpdateMessage() {}

    public UpdateMessage(final ORecordId iRid, final boolean updateContent, final byte[] iContent, 
            final ORecordVersion iVersion, final byte iRecordType, final int iMode, 
            final ORecordCallback<ORecordVersion> iCallback)
    {
        rid = iRid;
        this.updateContent = updateContent;
        content = iContent;
        version = iVersion;
        recordType = iRecordType;
        mode = iMode;
        callback = iCallback;
    }

    @Override
    protected ResponseMessage processMessage(StorageActor actor)
    {
        // Creates a detached record of the type given by recordType and fills it with rid, version
        // and the serialized bytes.
        final ORecord newRecord = Orient.instance().getRecordFactoryManager().newInstance(recordType);
        ORecordInternal.fill(newRecord, rid, version, content, true);
        // When updateContent is false, the record is flagged as having unchanged content even
        // though bytes were filled in.
        ORecordInternal.setContentChanged(newRecord, updateContent);
        // The actor must be a TransactionActor, or the cast throws ClassCastException.
        ODatabaseDocumentInternal conn = ((TransactionActor)actor).getTx().getDatabase();
        ORecord currentRecord;
        // Documents are merged into the stored copy, so fields absent from the update keep their
        // stored values; any other record type replaces the stored one whole.
        if (newRecord instanceof ODocument) {
        	currentRecord = conn.load(rid);
        	// A missing record fails the update instead of creating it.
        	if (currentRecord == null)
        		throw new ORecordNotFoundException(rid.toString());
        	((ODocument)currentRecord).merge((ODocument)newRecord, false, false);
        } else
        	currentRecord = newRecord;
        // update the version with the requested one
        currentRecord.getRecordVersion().copyFrom(version);
        conn.save(currentRecord);
        // Reads the version after save, so the response carries whatever version save left on the
        // record.
        OStorageOperationResult<ORecordVersion> res = new OStorageOperationResult(currentRecord.getRecordVersion());
        return new TxResponseMessage<>(ResponseMessage.ResponseStatus.SUCCESS, txId, res);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // The record id is sent as cluster id followed by position, and readExternal rebuilds the
        // ORecordId in that order.
        out.writeInt(rid.clusterId);
        out.writeLong(rid.clusterPosition);
        out.writeBoolean(updateContent);
        // The length prefix lets readExternal allocate an exact array and readFully it.
        out.writeInt(content.length);
        out.write(content, 0, content.length);
        out.writeObject(version);
        // write(int) sends only the low byte, which matches readByte on the other side.
        out.write(recordType);
        out.writeInt(mode);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        rid = new ORecordId(in.readInt(), in.readLong());
        updateContent = in.readBoolean();
        int contentSize = in.readInt();
        content = new byte[contentSize];
        in.readFully(content, 0, contentSize);
        version = (ORecordVersion)in.readObject();
        recordType = in.readByte();
        mode = in.readInt();
    }

    @Override
    public String toString()
    {
        return "UpdateMessage:" + rid;
    }
}
