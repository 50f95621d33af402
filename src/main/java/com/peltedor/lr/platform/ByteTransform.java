package com.peltedor.lr.platform;

/**
 * Keyed byte encode and decode hooks, and both defaults return the array they are given.
 */
public abstract class ByteTransform {
  public byte[] decode(byte[] data, int key) {
    return data;
  }
  
  public byte[] encode(byte[] data, int key) {
    return data;
  }
}
