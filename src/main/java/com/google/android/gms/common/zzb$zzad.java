/*
 * Holds two zzb$zza entries, each built from zzaU output by a bare subclass; zzb puts both in zzLv
 * and only entry 0 in zzLu.
 */
package com.google.android.gms.common;

final class zzb$zzad {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzad$1(zzb$zza.zzaU("")), new zzb$zzad$2(zzb$zza.zzaU("")) };
}

final class zzb$zzad$1 extends zzb$zza {
  zzb$zzad$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzad$2 extends zzb$zza {
  zzb$zzad$2(byte[] bytes) {
    super(bytes);
  }
}
