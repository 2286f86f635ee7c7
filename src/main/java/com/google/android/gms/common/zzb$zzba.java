package com.google.android.gms.common;

final class zzb$zzba {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzba$1(zzb$zza.zzaU("")), new zzb$zzba$2(zzb$zza.zzaU("")) };
}

final class zzb$zzba$1 extends zzb$zza {
  zzb$zzba$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzba$2 extends zzb$zza {
  zzb$zzba$2(byte[] bytes) {
    super(bytes);
  }
}
