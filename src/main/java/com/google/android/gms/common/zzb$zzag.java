package com.google.android.gms.common;

final class zzb$zzag {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzag$1(zzb$zza.zzaU("")), new zzb$zzag$2(zzb$zza.zzaU("")) };
}
