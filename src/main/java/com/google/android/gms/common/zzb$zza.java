/*
 * Base class for certificate entries compared by content. Both equals and hashCode go through
 * Arrays on the byte array, so equal bytes always give equal hashes and entries can serve as keys
 * in hash sets and maps.
 */
package com.google.android.gms.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A certificate held as its bytes; two entries are equal when their bytes are.
 */
abstract class zzb$zza {
  private final byte[] bytes;

  zzb$zza(byte[] bytes) {
    // The given array is kept without copying, so changing it afterwards changes equality and the
    // hash.
    this.bytes = bytes;
  }

  // Each char of the string stands for one byte of the certificate.
  static byte[] zzaU(String certificate) {
    // ISO-8859-1 maps chars 0 to 255 one to one onto bytes, so a string of n such chars gives
    // exactly n bytes.
    return certificate.getBytes(StandardCharsets.ISO_8859_1);
  }

  @Override
  public boolean equals(Object other) {
    // Any subclass counts here: entries of two different subclasses with the same bytes are equal.
    return other instanceof zzb$zza && Arrays.equals(bytes, ((zzb$zza) other).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
