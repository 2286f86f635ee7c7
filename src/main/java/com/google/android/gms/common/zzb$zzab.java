package com.google.android.gms.common;

final class zzb$zzab {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzab$1(zzb$zza.zzaU("")), new zzb$zzab$2(zzb$zza.zzaU("")) };
}
