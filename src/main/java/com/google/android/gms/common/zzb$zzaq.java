package com.google.android.gms.common;

final class zzb$zzaq {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzaq$1(zzb$zza.zzaU("")), new zzb$zzaq$2(zzb$zza.zzaU("")) };
}

final class zzb$zzaq$1 extends zzb$zza {
  zzb$zzaq$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzaq$2 extends zzb$zza {
  zzb$zzaq$2(byte[] bytes) {
    super(bytes);
  }
}
