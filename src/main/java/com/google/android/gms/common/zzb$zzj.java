package com.google.android.gms.common;

final class zzb$zzj {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzj$1(zzb$zza.zzaU("")), new zzb$zzj$2(zzb$zza.zzaU("")) };
}

final class zzb$zzj$1 extends zzb$zza {
  zzb$zzj$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzj$2 extends zzb$zza {
  zzb$zzj$2(byte[] bytes) {
    super(bytes);
  }
}
