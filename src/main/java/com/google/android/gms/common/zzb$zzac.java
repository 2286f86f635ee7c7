package com.google.android.gms.common;

final class zzb$zzac {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzac$1(zzb$zza.zzaU("")), new zzb$zzac$2(zzb$zza.zzaU("")) };
}
