package com.google.android.gms.common;

final class zzb$zzaa {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzaa$1(zzb$zza.zzaU("")), new zzb$zzaa$2(zzb$zza.zzaU("")) };
}
