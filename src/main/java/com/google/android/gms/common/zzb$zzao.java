/*
 * Keeps two certificate entries in zzLC, created once through zzaU; the subclass wrapping each
 * plays no part in equality.
 */
package com.google.android.gms.common;

final class zzb$zzao {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzao$1(zzb$zza.zzaU("")), new zzb$zzao$2(zzb$zza.zzaU("")) };
}

final class zzb$zzao$1 extends zzb$zza {
  zzb$zzao$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzao$2 extends zzb$zza {
  zzb$zzao$2(byte[] bytes) {
    super(bytes);
  }
}
