/*
 * Base OrientDB OCluster for clusters reached through a DataGridStorageClient. Its only state is
 * the storage, numeric id and name captured by the varargs configure, which getId and getName
 * return afterward. The other configure overload, the lifecycle calls and the record operations do
 * nothing or return fixed defaults: null, zero, false, or true for exists. Subclasses can override
 * these defaults.
 */
package com.bt.platform.orientdb.storage.client;

import com.orientechnologies.common.concur.lock.OModificationLock;
import com.orientechnologies.orient.core.config.OStorageClusterConfiguration;
import com.orientechnologies.orient.core.conflict.ORecordConflictStrategy;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OClusterEntryIterator;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.io.IOException;

public abstract class AbstractRemoteCluster implements OCluster {

    /**
     * Assigned only by the varargs configure and protected so subclasses can reach the client. It
     * stays null until that call.
     */
    protected DataGridStorageClient storage;
    protected int clusterId;
    protected String name;


    /**
     * The cast makes any OStorage that is not a DataGridStorageClient throw ClassCastException
     * before clusterId and name are assigned. The iParameters are ignored. Until this runs, getId
     * returns 0 and getName returns null, the field defaults.
     */
    public void configure(OStorage iStorage, int iId, String iClusterName, Object... iParameters) throws IOException {
        this.storage = (DataGridStorageClient) iStorage;
        this.clusterId = iId;
        this.name = iClusterName;
    }

    /**
     * This overload leaves all three fields untouched, so a cluster configured only through it
     * reports id 0, a null name and a null storage.
     */
    public void configure(OStorage iStorage, OStorageClusterConfiguration iConfig) throws IOException {

    }

    public void create(int iStartSize) throws IOException {

    }

    public void open() throws IOException {

    }


    public void close() throws IOException {

    }

    public void close(boolean flush) throws IOException {

    }

    public void delete() throws IOException {

    }


    public OModificationLock getExternalModificationLock() {
        return null;
    }

    public Object set(ATTRIBUTES iAttribute, Object iValue) throws IOException {
        return null;
    }

    public void convertToTombstone(long iPosition) throws IOException {

    }

    /**
     * Reports zero tombstones, which matches hasTombstonesSupport returning false and
     * convertToTombstone doing nothing.
     */
    public long getTombstonesCount() {
        return 0;
    }

    public boolean hasTombstonesSupport() {
        return false;
    }

    public void truncate() throws IOException {

    }

    public OPhysicalPosition createRecord(byte[] content, ORecordVersion recordVersion, byte recordType) throws IOException {
        return null;
    }

    /**
     * Always reports that nothing was deleted, whatever position is given.
     */
    public boolean deleteRecord(long clusterPosition) throws IOException {
        return false;
    }

    public void updateRecord(long clusterPosition, byte[] content, ORecordVersion recordVersion, byte recordType) throws IOException {
    }

    public ORawBuffer readRecord(long clusterPosition) throws IOException {
        return null;
    }

    public ORawBuffer readRecordIfVersionIsNotLatest(long clusterPosition, ORecordVersion recordVersion) throws IOException, ORecordNotFoundException {
        return null;
    }

    /**
     * Returns true whether or not configure or create has been called.
     */
    public boolean exists() {
        return true;
    }

    public OPhysicalPosition getPhysicalPosition(OPhysicalPosition iPPosition) throws IOException {
        return null;
    }

    /**
     * Reports an empty cluster, consistent with getRecordsSize, getFirstPosition and
     * getLastPosition all returning 0.
     */
    public long getEntries() {
        return 0;
    }

    public long getFirstPosition() throws IOException {
        return 0;
    }

    public long getLastPosition() throws IOException {
        return 0;
    }

    /**
     * Returns the id captured by the varargs configure, or 0 if it has not run.
     */
    public int getId() {
        return clusterId;
    }

    public void synch() throws IOException {

    }

    public void setSoftlyClosed(boolean softlyClosed) throws IOException {

    }

    public boolean wasSoftlyClosed() throws IOException {
        return false;
    }

    public String getName() {
        return name;
    }

    public long getRecordsSize() throws IOException {
        return 0;
    }

    /**
     * Reports that no write-ahead log is used for this cluster.
     */
    public boolean useWal() {
        return false;
    }

    public float recordGrowFactor() {
        return 0;
    }

    public float recordOverflowGrowFactor() {
        return 0;
    }

    public String compression() {
        return null;
    }

    public boolean isHashBased() {
        return false;
    }

    public OClusterEntryIterator absoluteIterator() {
        return null;
    }

    public OPhysicalPosition[] higherPositions(OPhysicalPosition position) throws IOException {
        return null;
    }

    public OPhysicalPosition[] ceilingPositions(OPhysicalPosition position) throws IOException {
        return null;
    }

    public OPhysicalPosition[] lowerPositions(OPhysicalPosition position) throws IOException {
        return null;
    }

    public OPhysicalPosition[] floorPositions(OPhysicalPosition position) throws IOException {
        return null;
    }

    public boolean hideRecord(long position) throws IOException {
        return false;
    }

    public ORecordConflictStrategy getRecordConflictStrategy() {
        return null;
    }
}
