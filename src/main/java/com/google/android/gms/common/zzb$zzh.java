package com.google.android.gms.common;

final class zzb$zzh {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzh$1(zzb$zza.zzaU("")), new zzb$zzh$2(zzb$zza.zzaU("")) };
}

final class zzb$zzh$1 extends zzb$zza {
  zzb$zzh$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzh$2 extends zzb$zza {
  zzb$zzh$2(byte[] bytes) {
    super(bytes);
  }
}
