/*
 * Subclasses ODocument so the storage layer can set its protected state directly. populate turns a
 * stored Record into a loaded document in place, keeping the raw bytes for later field parsing.
 * getFieldNames forces loading and field parsing before exposing the keys, while reset returns the
 * document to an empty, dirty, loaded state.
 */
package com.bt.platform.orientdb.storage.record;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.ORecordElement;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

public final class Document  extends ODocument 
{
    public Document() { super(); }

    public Document(final String iClassName) { 
        super(iClassName); 
    }

    public Document(final ORID iRID) { 
        super(iRID);
    }

    /**
     * Ensures every new Document has a record id object, empty unless one was passed in, and uses
     * the database's default serializer.
     */
    protected void setup() {
        if (_recordId == null)
            _recordId = new ORecordId();

        _recordFormat = ODatabaseDocumentTx.getDefaultSerializer();
    }

    /**
     * Passes the flags false and true, unlike the false, false merge used when applying update
     * messages.
     */
    public void merge(Document doc) {
        super.merge(doc, false, true);
    }

    /**
     * Overwrites identity, version and source bytes without parsing fields. Clearing _schema drops
     * any cached schema, and a null buffer gives size 0. With mergeChanges true the document is
     * marked dirty and content-changed, so a later save writes it.
     */
    public void populate(int clusterId, long recordId, Record record, boolean mergeChanges) {
        _schema = null;
        _recordId.clusterId = clusterId;
        _recordId.clusterPosition = recordId;
        _recordVersion.copyFrom(record.version);
        _status = ORecordElement.STATUS.LOADED;
        _source = record.buffer;
        _size = record.buffer != null ? record.buffer.length : 0;
        _dirty = mergeChanges;
        _contentChanged = mergeChanges;
    }

    // Loads the document and its fields before returning the field names
    public Set<String> getFieldNames() {
        checkForLoading();
        checkForFields(null);
        // Returns the key set of the live field map rather than a copy.
        return _fields.keySet();
    }

    @Override
    public Document reset() {
        // Status stays LOADED while setDirty marks the document changed; the fields map is cleared
        // in place and the owners are dropped.
        _status = ORecordElement.STATUS.LOADED;

        _recordVersion.reset();

        _size = 0;
        _source = null;

        setDirty();
        if (_recordId != null)
            _recordId.reset();
        setClassName(null);
        if (_fields != null)
            _fields.clear();
        _fieldSize = 0;
        _owners = null;
        return this;
    }

    @Override
    public void writeExternal(final ObjectOutput stream) throws IOException {
        super.writeExternal(stream);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }
}
