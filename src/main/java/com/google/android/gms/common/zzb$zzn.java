package com.google.android.gms.common;

final class zzb$zzn {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzn$1(zzb$zza.zzaU("")), new zzb$zzn$2(zzb$zza.zzaU("")) };
}

final class zzb$zzn$1 extends zzb$zza {
  zzb$zzn$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzn$2 extends zzb$zza {
  zzb$zzn$2(byte[] bytes) {
    super(bytes);
  }
}
