package com.google.android.gms.common;

final class zzb$zzak {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzak$1(zzb$zza.zzaU("")), new zzb$zzak$2(zzb$zza.zzaU("")) };
}
