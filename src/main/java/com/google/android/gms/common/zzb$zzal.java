/*
 * Holds two zzb$zza entries, each built from zzaU output by a bare subclass; zzb puts both in zzLv
 * and only entry 0 in zzLu.
 */
package com.google.android.gms.common;

final class zzb$zzal {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzal$1(zzb$zza.zzaU("")), new zzb$zzal$2(zzb$zza.zzaU("")) };
}

final class zzb$zzal$1 extends zzb$zza {
  zzb$zzal$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzal$2 extends zzb$zza {
  zzb$zzal$2(byte[] bytes) {
    super(bytes);
  }
}
