package com.peltedor.lr.platform;

/**
 * Both transforms return the same array they receive and ignore the key.
 */
public class PassThroughTransform extends ByteTransform {
  @Override
  public byte[] decode(byte[] data, int key) {
    return data;
  }
  
  @Override
  public byte[] encode(byte[] data, int key) {
    return data;
  }
}
