package com.google.android.gms.common;

final class zzb$zzar {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzar$1(zzb$zza.zzaU("")), new zzb$zzar$2(zzb$zza.zzaU("")) };
}

final class zzb$zzar$1 extends zzb$zza {
  zzb$zzar$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzar$2 extends zzb$zza {
  zzb$zzar$2(byte[] bytes) {
    super(bytes);
  }
}
