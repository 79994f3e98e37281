/*
 * Describes a prepared transaction: the log partition, start offset and count of its changes, and
 * a long value per cluster ORID, serialized to a fixed-layout byte array.
 */
package com.bt.platform.orientdb.storage.tx.log;

import com.orientechnologies.orient.core.id.ORID;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class PreparedTxLogMessage extends ControlTxLogMessage {
    int partition;
    long startOffset;
    int count;
    private Map<ORID,Long> clusterChangeIds = new HashMap<>();

    Map<ORID,Long> getClusterChangeIds() {
        return clusterChangeIds;
    }

    void clear(){
        startOffset = -1;
        count = 0;
        clusterChangeIds.clear();
    }

    @Override
    public byte[] toKey() {
        return null;
    }

    @Override
    public byte[] toValue() {
        // txId must be set first. The header is 24 bytes: branch id, partition, count and map size
        // at 4 each, plus the 8-byte start offset. Each entry adds 14 bytes (2 for the cluster id,
        // 4 for the position, 8 for the value), so three entries need 66 bytes.
        int len = 24 + clusterChangeIds.size()*14;
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.putInt(txId.getBranchId());
        buf.putInt(partition);
        buf.putLong(startOffset);
        buf.putInt(count);
        buf.putInt(clusterChangeIds.size());

        for (Map.Entry<ORID,Long> entry:clusterChangeIds.entrySet()){
            buf.putShort((short)(entry.getKey().getClusterId()));
            buf.putInt((int)(entry.getKey().getClusterPosition()));
            buf.putLong(entry.getValue());
        }

        return buf.array();
    }
}
