package com.google.android.gms.common;

final class zzb$zzl {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzl$1(zzb$zza.zzaU("")), new zzb$zzl$2(zzb$zza.zzaU("")) };
}

final class zzb$zzl$1 extends zzb$zza {
  zzb$zzl$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzl$2 extends zzb$zza {
  zzb$zzl$2(byte[] bytes) {
    super(bytes);
  }
}
