/*
 * Holds two zzb$zza entries, each built from zzaU output by a bare subclass; zzb puts both in zzLv
 * and only entry 0 in zzLu.
 */
package com.google.android.gms.common;

final class zzb$zzae {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzae$1(zzb$zza.zzaU("")), new zzb$zzae$2(zzb$zza.zzaU("")) };
}

final class zzb$zzae$1 extends zzb$zza {
  zzb$zzae$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzae$2 extends zzb$zza {
  zzb$zzae$2(byte[] bytes) {
    super(bytes);
  }
}
