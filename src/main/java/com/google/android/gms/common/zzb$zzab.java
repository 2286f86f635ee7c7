/*
 * Holds two zzb$zza entries, each built from zzaU output by a bare subclass; zzb puts both in zzLv
 * and only entry 0 in zzLu.
 */
package com.google.android.gms.common;

final class zzb$zzab {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzab$1(zzb$zza.zzaU("")), new zzb$zzab$2(zzb$zza.zzaU("")) };
}

final class zzb$zzab$1 extends zzb$zza {
  zzb$zzab$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzab$2 extends zzb$zza {
  zzb$zzab$2(byte[] bytes) {
    super(bytes);
  }
}
