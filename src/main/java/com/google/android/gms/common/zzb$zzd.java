package com.google.android.gms.common;

final class zzb$zzd {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzd$1(zzb$zza.zzaU("")), new zzb$zzd$2(zzb$zza.zzaU("")) };
}

final class zzb$zzd$1 extends zzb$zza {
  zzb$zzd$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzd$2 extends zzb$zza {
  zzb$zzd$2(byte[] bytes) {
    super(bytes);
  }
}
