/*
 * Marker base for storage requests that are handled through an actor; it adds nothing to
 * ActorRequestMessage.
 */
package com.bt.platform.orientdb.storage.message;

public abstract class StorageMessage extends Message.ActorRequestMessage {

}
