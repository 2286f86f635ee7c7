/*
 * Holds two certificate entries in zzLC, made from strings by zzaU when the class initializes, and
 * compared by their bytes only.
 */
package com.google.android.gms.common;

final class zzb$zzap {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzap$1(zzb$zza.zzaU("")), new zzb$zzap$2(zzb$zza.zzaU("")) };
}

final class zzb$zzap$1 extends zzb$zza {
  zzb$zzap$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzap$2 extends zzb$zza {
  zzb$zzap$2(byte[] bytes) {
    super(bytes);
  }
}
