package com.google.android.gms.common;

final class zzb$zzf {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzf$1(zzb$zza.zzaU("")), new zzb$zzf$2(zzb$zza.zzaU("")) };
}

final class zzb$zzf$1 extends zzb$zza {
  zzb$zzf$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzf$2 extends zzb$zza {
  zzb$zzf$2(byte[] bytes) {
    super(bytes);
  }
}
