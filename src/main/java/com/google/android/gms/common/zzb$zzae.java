package com.google.android.gms.common;

final class zzb$zzae {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzae$1(zzb$zza.zzaU("")), new zzb$zzae$2(zzb$zza.zzaU("")) };
}
