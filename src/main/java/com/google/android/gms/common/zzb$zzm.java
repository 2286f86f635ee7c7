package com.google.android.gms.common;

final class zzb$zzm {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzm$1(zzb$zza.zzaU("")), new zzb$zzm$2(zzb$zza.zzaU("")) };
}

final class zzb$zzm$1 extends zzb$zza {
  zzb$zzm$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzm$2 extends zzb$zza {
  zzb$zzm$2(byte[] bytes) {
    super(bytes);
  }
}
