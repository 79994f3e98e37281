/*
 * Base key that pairs a version with the id its subclass returns. Two keys are equal only when
 * they are of the same class and have an equal version and id; hashCode and toString (id:version)
 * use the same two parts.
 */
package com.bt.platform.orientdb.storage;

import java.io.Serializable;
import java.util.Objects;

/**
 * A versioned key of the data grid; subclasses give the id it stands for.
 */
public abstract class Key implements Serializable {

  protected int version;

  public Key() {

  }

  public Key(int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  public abstract Object getId();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    Key other = (Key) o;
    return version == other.version && Objects.equals(getId(), other.getId());
  }

  @Override
  public int hashCode() {
    return 31 * version + Objects.hashCode(getId());
  }

  @Override
  public String toString() {
    return getId() + ":" + version;
  }
}
